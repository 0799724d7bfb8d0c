// Stand-in for MobileAppTracker's MATEvent: it holds the event name and items.
package com.mobileapptracker;

import java.util.List;

public class MATEvent {
    private final String mName;
    private List<MATEventItem> mEventItems;

    public MATEvent(String name) {
        mName = name;
    }

    public MATEvent withEventItems(List<MATEventItem> eventItems) {
        mEventItems = eventItems;
        return this;
    }
}
