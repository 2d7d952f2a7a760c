// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.uimanager.events;

/** An event of the view with the given tag; dispatch hands it to an RCTEventEmitter. */
public abstract class Event<T extends Event> {
  private final int mViewTag;

  protected Event(int viewTag) {
    mViewTag = viewTag;
  }

  public final int getViewTag() {
    return mViewTag;
  }

  /** Whether React Native's event queue may merge this with a queued event of the same name, view and key; nothing queues events here. */
  public boolean canCoalesce() {
    return true;
  }

  public short getCoalescingKey() {
    return 0;
  }

  public abstract String getEventName();

  public abstract void dispatch(RCTEventEmitter rctEventEmitter);
}
