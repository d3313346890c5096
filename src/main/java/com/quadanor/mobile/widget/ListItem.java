package com.quadanor.mobile.widget;

/**
 * A row of the utilities lists (utilties_row_small): a title and its icon. The lists read them
 * under two names each.
 */
public class ListItem {
    private final String title;
    private final int iconRes;

    public ListItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Same value as getTitle, under the second name the lists use.
     */
    public String getName() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * Same value as getIconRes, under the second name the lists use.
     */
    public int getImageResource() {
        return iconRes;
    }
}
