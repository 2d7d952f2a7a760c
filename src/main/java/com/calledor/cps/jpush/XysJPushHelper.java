package com.calledor.cps.jpush;

/**
 * JPush's alias and tag requests each take a new sequence number, shared by all of them, so that a
 * result can be matched to its request.
 */
public class XysJPushHelper {
    public static int sequence = 0;
}
