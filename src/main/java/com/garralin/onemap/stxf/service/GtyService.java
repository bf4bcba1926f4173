/*
 * Calls the gty platform through form POSTs to gtyUrl plus a configured path, each with a sysToken
 * header. getToken reads the cached token record as JSON text from Redis. It asks the token
 * endpoint only when nothing is cached or the record's expireTime has passed, sending appKey and
 * appSecret as headers. The fresh record is written back under the same key with no Redis expiry.
 */
package com.garralin.onemap.stxf.service;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Client of the gty field-check platform: each call returns the platform's whole answer
 * (status, msg, data). The token is shared with the gty poll through Redis key gty_token.
 */
@Service
public class GtyService {
    private static final String GTY_TOKEN = "gty_token";

    @Value("${gty.base.url}")
    private String gtyUrl;

    @Value("${gty.token.url}")
    private String gtyTokenUrl;

    @Value("${gty.queryresult.url}")
    private String queryResult;

    @Value("${gty.sign.url}")
    private String signUrl;

    @Value("${gty.ak}")
    private String appKey;

    @Value("${gty.sk}")
    private String appSecret;

    @Value("${gty.bizId}")
    private String bizId;

    @Autowired
    private RedisTemplate redisTemplate;

    public JSONObject queryResult(String bsm) {
        // bizId is always sent along with the project's bsm; the answer body is parsed without
        // checking its status.
        return JSON.parseObject(request(queryResult).form("bizId", bizId).form("bsm", bsm).execute().body());
    }

    public JSONObject getSignUrl(String path) {
        return JSON.parseObject(request(signUrl).form("url", path).execute().body());
    }

    private HttpRequest request(String path) {
        return HttpUtil.createPost(gtyUrl + path).header("sysToken", getToken());
    }

    private String getToken() {
        Object cached = redisTemplate.opsForValue().get(GTY_TOKEN);
        // The cached value is stored as JSON text, so it is parsed back here.
        JSONObject tokenInfo = cached == null ? null : JSON.parseObject(cached.toString());
        // expireTime is compared as epoch milliseconds; a missing field reads as 0, so such a
        // record is always refreshed.
        if (tokenInfo == null || System.currentTimeMillis() > tokenInfo.getLongValue("expireTime")) {
            JSONObject answer = JSON.parseObject(HttpUtil.createPost(gtyUrl + gtyTokenUrl)
                    .header("appKey", appKey).header("appSecret", appSecret).execute().body());
            // getString turns a boolean true into "true", so both a string and a boolean status
            // are accepted.
            if (!"true".equalsIgnoreCase(answer.getString("status"))) {
                throw new RuntimeException("gty接口【" + gtyTokenUrl + "】请求异常，" + answer.getString("msg"));
            }
            tokenInfo = answer.getJSONObject("data");
            // The whole data object is cached, including its expireTime, so later calls reuse the
            // token until it expires.
            redisTemplate.opsForValue().set(GTY_TOKEN, tokenInfo.toJSONString());
        }
        return tokenInfo.getString("accessToken");
    }
}
