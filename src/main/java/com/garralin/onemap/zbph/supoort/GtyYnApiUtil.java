package com.garralin.onemap.zbph.supoort;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Client of the gty-yn field-check platform.
 */
@Component
public class GtyYnApiUtil extends ApiClient {

    @Value("${gty.yn.url}")
    private String url;

    @Value("${gty.yn.download.url}")
    public String downloadUrl;

    @Value("${gty.yn.download.index}")
    public String downloadIndex;

    /**
     * "user:password" for the download's Basic auth.
     */
    @Value("${gty.yn.download.userKey}")
    public String downloadUserKey;

    /**
     * The import's uploadCount, succeedCount and failNote.
     */
    public JSONObject httpGetInfo(String importId) {
        return (JSONObject) getData(url + "/import/info?importId=" + importId);
    }

    /**
     * The bsm of the import's records that were stored.
     */
    public JSONArray httpGetSuccess(String importId, String xmjd) {
        return (JSONArray) getData(url + "/import/success?importId=" + importId + "&xmjd=" + xmjd);
    }

    /**
     * The attachments of one record: fileType, rowKey, fjmc, psjd, lat, lon, psry, pssj.
     */
    public JSONArray httpGetFj(String logId, String bsm, String xmjd) {
        return (JSONArray) getData(url + "/import/fj?logId=" + logId + "&bsm=" + bsm + "&xmjd=" + xmjd);
    }
}
