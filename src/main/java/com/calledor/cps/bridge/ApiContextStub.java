/*
 * Adapts a bridge call so that its reply goes to a FinishListener instead of to JavaScript.
 */
package com.calledor.cps.bridge;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.calledor.cps.util.FinishListener;

public class ApiContextStub extends ApiContext {
    private FinishListener<Dynamic> m_callback;

    public ApiContextStub(ReadableMap argv, FinishListener<Dynamic> callback) {
        super(argv);
        m_callback = callback;
    }

    @Override
    public void setReturn(WritableMap value) {
        // Unpacks the reply map into code, message and data. Any read failure is only printed, so
        // the listener is then not called.
        try {
            int code = value.getInt("code");
            String msg = value.getString("msg");
            Dynamic data = value.getDynamic("data");
            m_callback.onFinish(code, msg, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
