/*
 * Holds one route's target object, its reflective method, and whether it was registered as
 * asynchronous.
 */
package com.calledor.cps.bridge;

import java.lang.reflect.Method;

public class InterfaceMethod {
    public Object m_target;
    public Method m_method;
    public boolean m_isAsyncInterface;

    public InterfaceMethod(Object target, Method method, boolean isAsyncInterface) {
        m_target = target;
        m_method = method;
        m_isAsyncInterface = isAsyncInterface;
    }
}
