/*
 * Carries a React Native view event named topBackToEnd with a caller-built payload map. When the
 * event dispatcher runs it, dispatch hands the view tag, event name and map to the JS emitter.
 * Coalescing is off, so each posted instance is delivered.
 */
package com.calledor.cps.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopBackToEndEvent extends Event {

    public static String EVENT_NAME = "topBackToEnd";
    private WritableMap mEventData;

    public TopBackToEndEvent(int viewId, WritableMap eventData) {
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
