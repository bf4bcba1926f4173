package com.garralin.onemap.zbph.supoort;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.schedual.util.RestTemplateUtil;

import java.util.concurrent.Callable;

/**
 * The remote APIs that answer {code, msg, data}: a call returns data, or throws with msg when code
 * is not 200.
 */
public abstract class ApiClient {

    protected Object getData(String url) {
        return data(url, () -> RestTemplateUtil.get(url, null));
    }

    protected Object postData(String url, Object params) {
        return data(url, () -> RestTemplateUtil.postJson(url, params));
    }

    private Object data(String url, Callable<JSONObject> call) {
        JSONObject answer;
        try {
            answer = call.call();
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
