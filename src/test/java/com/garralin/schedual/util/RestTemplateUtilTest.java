/*
 * Calls RestTemplateUtil's static JSON methods directly, with no Spring context, against the stub
 * on port 18090, which must already be running.
 */
package com.garralin.schedual.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * J16, the JSON calls, against the stubs/ stand-in.
 */
class RestTemplateUtilTest {

    private static final String MINISTRY = "http://127.0.0.1:18090/ministry/";

    @Test
    void jsonCallsSendTheirParametersAndReadTheAnswer() throws Exception {
        JSONObject hooked = RestTemplateUtil.postJson(MINISTRY + "syncZbgx", Map.of("xmid", "x1", "xmmc", "项目"));
        assertEquals(200, hooked.getIntValue("code"));

        // Gives the content type explicitly and null as the last argument; the stub returns the
        // sent parameters under data.
        JSONObject typed = RestTemplateUtil.post(MINISTRY + "syncZbgx", Map.of("xmid", "x2"), "application/json", null);
        assertEquals("x2", typed.getJSONObject("data").getString("xmid"));

        JSONObject writeOff = RestTemplateUtil.postJson(MINISTRY + "hxZbgx", Map.of(), null);
        assertTrue(writeOff.toJSONString().contains("项目"));

        // The stub's error answer still comes back as a parsed body rather than an exception.
        JSONObject refused = RestTemplateUtil.get("http://127.0.0.1:18090/rule/task/status?taskId=none", null);
        assertEquals("task none not found", refused.getString("msg"));
    }

    @Test
    void synchronizedPostJsonRethrowsWithTheMessage() {
        // The unknown path answers 404, and the thrown exception keeps that status in its message.
        Exception e = assertThrows(Exception.class, () -> RestTemplateUtil.postJson(MINISTRY + "noSuchCall", Map.of()));
        assertTrue(e.getMessage().contains("404"));
    }
}
