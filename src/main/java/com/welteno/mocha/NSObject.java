package com.welteno.mocha;

import org.json.JSONObject;

public class NSObject {

    /**
     * getLogPrefix
     *
     * the tag this object logs under: its class name
     */
    public String getLogPrefix() {
        return getClass().getSimpleName();
    }

    /**
     * JSONStringFromValue
     *
     * transforms a single value to its JSON string, null when it has none
     */
    public static String JSONStringFromValue(Object val) {
        if (val == null) {
            return null;
        } else if (val instanceof NSDictionary) {
            return NSDictionary.JSONStringFromDictionary((NSDictionary)val);
        } else if (val instanceof NSArray) {
            return NSArray.JSONStringFromArray((NSArray)val);
        } else if (val instanceof Number || val instanceof Boolean) {
            return val.toString();
        } else {
            return JSONObject.quote(val.toString());
        }
    }
}
