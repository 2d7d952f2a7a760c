package com.calledor.cps.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Keeps the caller's map and sends it unchanged as the event body.
 */
public class TopMessageEvent extends Event {

    public static String EVENT_NAME = "topMessage";
    private WritableMap mData;

    public TopMessageEvent(int viewId, WritableMap eventData) {
        super(viewId);
        this.mData = eventData;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), EVENT_NAME, mData);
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
