/*
 * Wraps the argument map of one bridge call and shapes every reply into a map with "code", "msg"
 * and "data" keys. Handlers read arguments through the getters, and every setReturn overload
 * builds that map and passes it to the abstract setReturn(WritableMap), which each subclass
 * delivers back to its caller. Before the handler runs, the dispatcher sets the async flag so that
 * a subclass can report it with the reply.
 */
package com.calledor.cps.bridge;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ApiContext {
    /**
     * Holds the call's arguments as received; every getter reads from this map.
     */
    private ReadableMap m_argv;
    /**
     * Set by BaseJsBridge.invokeInnerBridge before the handler runs, so it is already correct by
     * the time any reply is sent.
     */
    public boolean m_isAsyncInterface;

    public ApiContext(ReadableMap argv){
        m_argv = argv;
    }

    public void setIsAsync(boolean isAsync){
        m_isAsyncInterface = isAsync;
    }

    public HashMap<String, Object> getDatas() {
        return m_argv.toHashMap();
    }

    /**
     * If the value under key is an array, its non-null elements are returned; any other value
     * becomes a one-element list. For example, {"ids":[1,2]} gives two items and {"ids":3} gives
     * one.
     */
    public List<Dynamic> getParameters(String key) {
        try {
            List<Dynamic> v = new ArrayList<>();
            Dynamic value = m_argv.getDynamic(key);
            if(value.getType() == ReadableType.Array) {
                ReadableArray array = value.asArray();
                for(int i = 0; i != array.size(); i++) {
                    Dynamic item = array.getDynamic(i);
                    if(item != null) v.add(item);
                }
            }else
                v.add(value);
            return v;
        } catch (Exception e){
            return new ArrayList<>();
        }
    }

    /**
     * Works the same way as getParameters but converts each item to a String; one failed
     * conversion makes the whole result empty.
     */
    public List<String> getStringParameters(String key){
        try {
            List<String> v = new ArrayList<>();
            Dynamic value = m_argv.getDynamic(key);
            if(value.getType() == ReadableType.Array) {
                ReadableArray array = value.asArray();
                for(int i = 0; i != array.size(); i++) {
                    String item = array.getDynamic(i).asString();
                    if(item != null) v.add(item);
                }
            }else
                v.add(value.asString());
            return v;
        } catch (Exception e){
            return new ArrayList<>();
        }
    }

    /**
     * Returns only the first item, or null when there is nothing to read.
     */
    public Dynamic getParameter(String key) {
        List<Dynamic> v = getParameters(key);
        if(v == null || v.size() == 0)
            return null;
        return v.get(0);
    }

    /**
     * Returns "" both when the key is missing and when the value is an empty string; the /meta/has
     * handlers rely on this to detect a missing "api" argument.
     */
    public String getStringParameter(String key) {
        List<String> v = getStringParameters(key);
        if(v == null || v.size() == 0)
            return "";
        return v.get(0);
    }

    /**
     * Every overload in this group turns a null message into "" and wraps the result as {code,
     * msg, data}. Here data is an explicit null.
     */
    public void setReturn(final int result, String message) {
        if(message == null)
            message = "";
        WritableMap value = Arguments.createMap();
        value.putInt("code", result);
        value.putString("msg", message);
        value.putNull("data");
        setReturn(value);
    }

    public void setReturn(final int result, String message, Boolean b) {
        if(message == null)
            message = "";
        WritableMap value = Arguments.createMap();
        value.putInt("code", result);
        value.putString("msg", message);
        value.putBoolean("data", b);
        setReturn(value);
    }

    public void setReturn(final int result, String message, Integer i) {
        if(message == null)
            message = "";
        WritableMap value = Arguments.createMap();
        value.putInt("code", result);
        value.putString("msg", message);
        value.putInt("data", i);
        setReturn(value);
    }

    /**
     * Any Number is sent as a double, so a Long 5 is delivered as 5.0.
     */
    public void setReturn(final int result, String message, Number value) {
        if(message == null)
            message = "";
        WritableMap map = Arguments.createMap();
        map.putInt("code", result);
        map.putString("msg", message);
        map.putDouble("data", value.doubleValue());
        setReturn(map);
    }

    public void setReturn(final int result, String message, String value) {
        if(message == null)
            message = "";
        WritableMap map = Arguments.createMap();
        map.putInt("code", result);
        map.putString("msg", message);
        map.putString("data", value);
        setReturn(map);
    }

    public void setReturn(final int result, String message, WritableMap value) {
        if(message == null)
            message = "";
        WritableMap map = Arguments.createMap();
        map.putInt("code", result);
        map.putString("msg", message);
        map.putMap("data", value);
        setReturn(map);
    }

    public void setReturn(final int result, String message, WritableArray value) {
        if(message == null)
            message = "";
        WritableMap map = Arguments.createMap();
        map.putInt("code", result);
        map.putString("msg", message);
        map.putArray("data", value);
        setReturn(map);
    }

    /**
     * Subclasses decide where the finished reply map goes: a React Native callback, a listener, or
     * a script in a web view.
     */
    protected abstract void setReturn(WritableMap value);

    /**
     * 设置数据以及缺省失败时候的进入方式
     **/
    public void setReturn(FinishData data, ErrorData.Builder error){
        // Unlike the other overloads, this one does not replace a null message. When an error
        // builder is given, it receives this context and its result is added to the reply as Gson
        // JSON under ApiCommon.ERROR_DATA.
        WritableMap map = Arguments.createMap();
        map.putInt("code", data.getCode());
        map.putString("msg", data.getMessage());
        if(error != null){
            ErrorData errorData = error.setParameter(this).create();
            map.putString(ApiCommon.ERROR_DATA,new Gson().toJson(errorData));
        }
        Object dataObject = data.getData();
        if(dataObject instanceof String) {
            map.putString("data", (String) dataObject);
        } else if(dataObject instanceof WritableArray) {
            map.putArray("data", (WritableArray) dataObject);
        } else if(dataObject instanceof WritableMap) {
            map.putMap("data", (WritableMap) dataObject);
        }else if(dataObject instanceof Double) {
            map.putDouble("data", (Double) dataObject);
        }else if(dataObject instanceof Integer) {
            map.putInt("data", (Integer) dataObject);
        }else if(dataObject instanceof Boolean) {
            map.putBoolean("data", (Boolean) dataObject);
        }else if(dataObject instanceof Number) {
            map.putDouble("data", ((Number) dataObject).doubleValue());
        }else if(dataObject == null) {
            map.putNull("data");
        }
        setReturn(map);
    }

}
