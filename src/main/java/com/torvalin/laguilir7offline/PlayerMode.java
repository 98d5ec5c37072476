package com.torvalin.laguilir7offline;

/** How the player gets a remote track. */
enum PlayerMode {
    /**
     * STREAM is the only value.
     */
    STREAM
}
