/*
 * Holds a drawer row's title and icon resource id; the no-argument constructor leaves the title
 * null and the icon 0.
 */
package com.almelio.saxophonesongmaster;

public class DrawerItem {

    private int iconRes;
    private String title;

    public DrawerItem(String title, int iconRes){
        this.title = title;
        this.iconRes = iconRes;

    }

    public DrawerItem() {

    }

    public int getIconRes(){
        return iconRes;
    }

    public String getTitle(){
        return title;
    }
}
