package com.garralin.onemap.zbph.supoort;

import com.alibaba.fastjson.JSONObject;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Client of the gty-yngcy (GW) field-check platform.
 */
@Component
public class GtyGWApiUtil extends ApiClient {

    @Value("${gty.gw.url}")
    private String url;

    /**
     * state (3 done, 4 failed) and remark of an import.
     */
    public JSONObject getImportResult(String importId) {
        return (JSONObject) getData(url + "/import/result?importId=" + importId);
    }

    /**
     * The check result of one record: its medias.
     */
    public JSONObject queryResult(String bsm) {
        return (JSONObject) getData(url + "/query/result?bsm=" + bsm);
    }
}
