// Stand-in for MobileAppTracker's MATEventItem: it holds the item name.
package com.mobileapptracker;

public class MATEventItem {
    private final String mItem;

    public MATEventItem(String item) {
        mItem = item;
    }
}
