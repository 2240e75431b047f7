/*
 * Plain data for one MenuAdapter row: title and icon resource ids, a header flag and a counter
 * shown as a badge when above 0.
 */
package com.selrania.gpstrackergatefree;

public class MenuItem {
    public int titleResId;
    public int iconResId;
    public boolean isHeader;
    public int counter;

    /**
     * Defaults to a non-header row with counter 0.
     */
    public MenuItem(int titleResId, int iconResId) {
        this(titleResId, iconResId, false);
    }

    public MenuItem(int titleResId, int iconResId, boolean isHeader) {
        this(titleResId, iconResId, isHeader,0);
    }

    public MenuItem(int titleResId, int iconResId, boolean isHeader, int counter) {
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.isHeader = isHeader;
        this.counter = counter;
    }
}
