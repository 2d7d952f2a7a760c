/*
 * Wraps a caller-built map as a React Native event named topReceivedTitle for one view. The
 * dispatcher calls dispatch, which emits the tag, name and map to JS. Because canCoalesce returns
 * false, instances are never merged and each title update arrives.
 */
package com.calledor.cps.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopReceivedTitleEvent extends Event {

    public static String EVENT_NAME = "topReceivedTitle";
    private WritableMap mEventData;

    public TopReceivedTitleEvent(int viewId, WritableMap eventData) {
        super(viewId);
        this.mEventData = eventData;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), EVENT_NAME, mEventData);
    }

    @Override
    public boolean canCoalesce() {
        return false;
    }

    @Override
    public short getCoalescingKey() {
        return 0;
    }

}
