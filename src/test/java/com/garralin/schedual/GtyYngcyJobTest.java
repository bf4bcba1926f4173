/*
 * Covers the GET /gty/syncTb endpoint and the gty-yngcy branch of the out-check poll. In the stub,
 * imp1 is at state 3 and imp4 at state 4 with a remark. Record B1 has a photo and a video, and B2
 * has no media. Unlike the gty branch, a failed import here leaves its records at state 1 with the
 * remark.
 */
package com.garralin.schedual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.garralin.schedual.scheduler.FruitScheduler;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

/**
 * J1, the REST sync, and J4, the gty-yngcy poll (business.verify.type=gty-yngcy in the settings).
 */
class GtyYngcyJobTest extends JobTestBase {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private FruitScheduler fruitScheduler;

    @BeforeEach
    void stand() {
        // Media type 1 is a photo with azimuth 90, type 2 a video; the endpoint takes bsm, dkid
        // and xmjd.
        stub("{files: {'m/a.jpg': 'photo A', 'm/b.mp4': 'video B'}, gw: {"
                + "imports: {imp1: {state: 3}, imp4: {state: 4, remark: 'rows rejected'}},"
                + "results: {B1: {medias: [{serverpath: 'm/a.jpg', type: 1, typetype: 1, azimuth: 90, lat: 25, lon: 102,"
                + " username: 'u', time: 1700000000000}, {serverpath: 'm/b.mp4', type: 2, typetype: 5}]},"
                + " B2: {medias: []}}}}");
    }

    @Test
    void syncTbStoresThePlotsMedia() throws Exception {
        // The answer carries success and message fields instead of an HTTP error.
        JSONObject answer = rest.getForObject("/gty/syncTb?bsm=B1&dkid=dk1&xmjd=fhk", JSONObject.class);

        assertTrue(answer.getBoolean("success"));
        assertEquals("photo A", Files.readString(new File(uploadDir, "fruit/dk1/a.jpg").toPath()));
        Map<String, Object> photo = rows("select * from tb_base_file where f_file_name = 'a.jpg'").get(0);
        assertEquals("dk1", photo.get("f_relation_id"));
        assertEquals("CCJZ", photo.get("f_relation_type"));
        assertEquals("ZP", photo.get("f_media_type"));
        // The photo's azimuth is kept as psjd in the f_meta_data JSON.
        assertEquals(90.0, JSONObject.parseObject((String) photo.get("f_meta_data")).getDouble("psjd"));
        // The video (type 2) is stored as FJ, not SP.
        assertEquals("FJ", rows("select f_media_type from tb_base_file where f_file_name = 'b.mp4'").get(0).get("f_media_type"));
    }

    @Test
    void syncTbAnswersFailuresAsResponses() {
        JSONObject unknown = rest.getForObject("/gty/syncTb?bsm=NONE&dkid=dk1&xmjd=fhk", JSONObject.class);
        assertFalse(unknown.getBoolean("success"));
        // An unknown bsm gives success false and names the bsm in the message.
        assertTrue(unknown.getString("message").contains("no result for bsm NONE"));

        // A dkid containing ../ would lead out of the upload directory, so the request is refused
        // and no file row is written.
        JSONObject escape = rest.getForObject("/gty/syncTb?bsm=B1&dkid=../../x&xmjd=fhk", JSONObject.class);
        assertFalse(escape.getBoolean("success"));
        assertTrue(escape.getString("message").contains("不在成果目录内"));
        assertEquals(0, rows("select * from tb_base_file").size());

        // Leaving out xmjd makes Spring answer 400.
        assertEquals(HttpStatus.BAD_REQUEST, rest.getForEntity("/gty/syncTb?bsm=B1&dkid=dk1", String.class).getStatusCode());
    }

    @Test
    void pollStoresResultsAndPassesTheProject() {
        process("ys", "proc1");
        sql("insert into tb_zbph_bcgdys_xmxx values ('ys1', '530100', 'proc1', 'p05', null, null)",
                "insert into tb_out_check_gty values ('o1', 'imp1', 'ys1', 'fhk', 'B1', 'dk1', 1, null, null)");

        fruitScheduler.getOutCheckGty();

        assertEquals(2, rows("select f_state from tb_out_check_gty").get(0).get("f_state"));
        // Both of B1's media, the photo and the video, are stored for dk1.
        assertEquals(2, rows("select * from tb_base_file where f_relation_id = 'dk1'").size());
        Map<String, Object> project = rows("select * from tb_zbph_bcgdys_xmxx").get(0);
        assertEquals("p06", project.get("f_check_state"));
        assertEquals(1.0, project.get("f_iswy"));
    }

    @Test
    void failedImportAndMissingMediaKeepRecordsWaiting() {
        process("ys", "proc1");
        sql("insert into tb_zbph_bcgdys_xmxx values ('ys1', '530100', 'proc1', 'p05', null, null)",
                "insert into tb_out_check_gty values ('o1', 'imp4', 'ys1', 'fhk', 'B1', 'dk1', 1, null, null)",
                "insert into tb_out_check_gty values ('o2', 'imp1', 'ys1', 'fhk', 'B2', 'dk2', 1, null, null)",
                "insert into tb_out_check_gty values ('o3', 'imp1', 'ys1', 'fhk', 'B1', 'dk3', 1, null, null)");

        fruitScheduler.getOutCheckGty();

        Map<String, Object> failed = rows("select * from tb_out_check_gty where f_id = 'o1'").get(0);
        // imp4 at state 4 leaves o1 at 1 and sets its remark to the platform's remark.
        assertEquals(1, failed.get("f_state"));
        assertEquals("rows rejected", failed.get("f_remark"));
        // B2 has an empty media list, so o2 keeps waiting.
        assertEquals(1, rows("select f_state from tb_out_check_gty where f_id = 'o2'").get(0).get("f_state"));
        assertEquals(2, rows("select f_state from tb_out_check_gty where f_id = 'o3'").get(0).get("f_state"));
        // With o1 and o2 still at 1, ys1 stays at p05.
        assertEquals("p05", rows("select f_check_state from tb_zbph_bcgdys_xmxx").get(0).get("f_check_state"));
    }
}
