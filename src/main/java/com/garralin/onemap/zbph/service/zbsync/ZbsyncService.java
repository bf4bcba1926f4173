/*
 * Every public method passes its arguments to call, which builds a flat string map and posts it as
 * JSON to the ministerial URL plus the call name. ApiClient returns the data part of the answer
 * and throws when its code is not 200. Three methods also write local tables after a successful
 * call: insertZbkQdl adds land types, and syncZbgx and cxggZbgx mark operate details synced. A
 * failed remote call throws before any local write.
 */
package com.garralin.onemap.zbph.service.zbsync;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.onemap.zbph.constant.zbkmanager.EnumZBKInputType;
import com.garralin.onemap.zbph.constant.zbkmanager.EnumZBKOutputType;
import com.garralin.onemap.zbph.domain.zgck.ZgckXmxx;
import com.garralin.onemap.zbph.supoort.ApiClient;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Client of the ministry's indicator API: each method sends its arguments to the call of its name
 * and returns the answer's data.
 */
@Service
public class ZbsyncService extends ApiClient {

    @Value("${ministerial.url}")
    private String url;

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * 获取指标上限
     */
    public JSONObject getZbsx(String pcode, String year) {
        // The cast requires data to be a JSON object; a JSON array would throw ClassCastException
        // here.
        return (JSONObject) call("getZbsx", "pcode", pcode, "year", year);
    }

    /**
     * 基础指标库信息同步
     */
    public JSONArray syncJczbk(String regionCode) {
        return (JSONArray) call("syncJczbk", "regionCode", regionCode);
    }

    /**
     * 获取指标前地类，未入库的插入指标前地类表
     */
    public void insertZbkQdl() {
        JSONArray qdls = (JSONArray) call("getZbkQdl");
        // Each element is expected to carry dlbm and dlmc.
        for (int i = 0; i < qdls.size(); i++) {
            JSONObject qdl = qdls.getJSONObject(i);
            // on conflict (f_dlbm) do nothing skips codes that are already present, so a rerun
            // inserts only the new ones.
            jdbcTemplate.update("insert into tb_zbph_zbk_qdl (f_dlbm, f_dlmc) values (?, ?) on conflict (f_dlbm) do nothing",
                    qdl.getString("dlbm"), qdl.getString("dlmc"));
        }
    }

    /**
     * 挂钩：sends the project's indicator relation, then marks its outgoing details synced.
     */
    public JSONObject syncZbgx(String xmid) {
        // find returns null for an unknown xmid, which then fails at getXmmc before any remote
        // call is made.
        ZgckXmxx xmxx = entityManager.find(ZgckXmxx.class, xmid);
        JSONObject result = (JSONObject) call("syncZbgx", "xmid", xmid, "xmmc", xmxx.getXmmc(),
                "cksid", xmxx.getCksid(), "cklx", xmxx.getCklx());
        // This runs only after the remote call succeeded; it marks the outgoing JSXMGGCK detail
        // whose own lsh equals the project's cksid.
        jdbcTemplate.update("update tb_zbph_zbk_operate_detail set f_sync_flag = '1' where f_lsh = ? and f_czlx = ?",
                xmxx.getCksid(), EnumZBKOutputType.JSXMGGCK.toValue());
        return result;
    }

    /**
     * 解挂：unhooks the project's relation, then marks the input details that came from it synced.
     */
    public JSONObject cxggZbgx(String xmid) {
        // An unknown xmid gives null here and fails at getCksid before any remote call is made.
        ZgckXmxx xmxx = entityManager.find(ZgckXmxx.class, xmid);
        JSONObject result = (JSONObject) call("cxggZbgx", "xmid", xmid, "cksid", xmxx.getCksid());
        // This matches on gllsh, not lsh, so it marks the FNJSZYGDJGRK input details that are
        // linked to the project's outgoing detail; when no row matches, nothing is updated and no
        // error is raised.
        jdbcTemplate.update("update tb_zbph_zbk_operate_detail set f_sync_flag = '1' where f_gllsh = ? and f_czlx = ?",
                xmxx.getCksid(), EnumZBKInputType.FNJSZYGDJGRK.toValue());
        return result;
    }

    /**
     * 核销（省级获取）
     */
    public JSONObject hxZbgx(String xzqdm) {
        return (JSONObject) call("hxZbgx", "xzqdm", xzqdm);
    }

    /**
     * 获取基础指标库数据(含各类指标)
     */
    public JSONObject getAllzb(String regionCode, String zblx) {
        return (JSONObject) call("getAllzb", "regionCode", regionCode, "zblx", zblx);
    }

    /**
     * 获取部级操作指标操作明细
     */
    public JSONObject getAllzbczmx(String pcode, String date) {
        return (JSONObject) call("getAllzbczmx", "pcode", pcode, "date", date);
    }

    /**
     * Posts the name-value pairs as JSON to the named call and returns the answer's data.
     */
    private Object call(String name, String... nameValues) {
        Map<String, String> params = new HashMap<>();
        // Arguments alternate name and value, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name. For example, call("getZbsx", "pcode",
        // "p", "year", "y") posts {"pcode":"p","year":"y"} to url + "/getZbsx".
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(nameValues[i], nameValues[i + 1]);
        }
        // Null values are put into the map as given; a repeated name keeps its last value.
        return postData(url + "/" + name, params);
    }
}
