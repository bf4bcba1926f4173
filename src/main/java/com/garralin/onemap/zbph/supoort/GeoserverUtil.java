package com.garralin.onemap.zbph.supoort;

import com.alibaba.fastjson.JSONObject;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Client of the rule-check server.
 */
@Component
public class GeoserverUtil extends ApiClient {

    @Value("${geoserver.url}")
    private String url;

    /**
     * 200 done, 500 failed, anything else still running.
     */
    public int httpFindTaskStatus(String taskId) {
        return ((JSONObject) getData(url + "/task/status?taskId=" + taskId)).getIntValue("status");
    }

    /**
     * Whether the task's rules passed.
     */
    public Boolean httpFindStatus(String taskId) {
        return ((JSONObject) getData(url + "/task/result?taskId=" + taskId)).getBoolean("passed");
    }
}
