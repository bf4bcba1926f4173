/*
 * Serializes any object to a JSON string using fastjson's default settings.
 */
package com.garralin.schedual.util;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    public static String objectToJson(Object object) {
        return JSON.toJSONString(object);
    }
}
