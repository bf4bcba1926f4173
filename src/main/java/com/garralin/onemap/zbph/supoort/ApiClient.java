package com.garralin.onemap.zbph.supoort;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.schedual.util.RestTemplateUtil;

/**
 * The remote APIs that answer {code, msg, data}: a GET returns data, or throws with msg when code
 * is not 200.
 */
public abstract class ApiClient {

    protected Object getData(String url) {
        JSONObject answer;
        try {
            answer = RestTemplateUtil.get(url, null);
        } catch (Exception e) {
            throw new RuntimeException("接口【" + url + "】请求异常，" + e.getMessage(), e);
        }
        if (answer.getIntValue("code") != 200) {
            throw new RuntimeException("接口【" + url + "】请求异常，" + answer.getString("msg"));
        }
        // Jackson reads nested objects as plain maps and lists: turn them into fastjson types
        return JSON.toJSON(answer.get("data"));
    }
}
