package com.torvalin.laguilir7offline;

import android.content.Context;

/** The titles of the screens listed in activity_000_classes, by the same index. */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * An index outside the titles array, a negative one included, gives the app name.
     */
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
