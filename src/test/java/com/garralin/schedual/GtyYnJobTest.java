/*
 * Runs the gty-yn branch of the out-check poll, with the download Basic-auth key set to yn:pw. In
 * the stub, imp1's upload and success counts match and imp2's do not. The tests check where
 * attachments are stored, how their media types are chosen, and how a count mismatch fails a whole
 * import.
 */
package com.garralin.schedual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garralin.schedual.scheduler.FruitScheduler;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

/**
 * J3, the gty-yn poll.
 */
@TestPropertySource(properties = {"business.verify.type=gty-yn", "gty.yn.download.userKey=yn:pw"})
class GtyYnJobTest extends JobTestBase {

    @Autowired
    private FruitScheduler fruitScheduler;

    @BeforeEach
    void stand() {
        // The stub accepts the user yn:pw. rowKey rk1 serves the photo and rk2 the report, while
        // 'gone' has no stream, so its download is refused. imp2 uploads 2 records but only 1
        // succeeds.
        stub("{files: {'m/a.jpg': 'photo A', 'm/r.pdf': 'report'}, yn: {users: ['yn:pw'], index: 'idx-yn',"
                + " streams: {rk1: 'm/a.jpg', rk2: 'm/r.pdf'}, imports: {"
                + " imp1: {uploadCount: 1, succeedCount: 1, xmjd: 'fhk', success: ['B1'], attachments: {B1: ["
                + " {fileType: 1, rowKey: 'rk1', fjmc: 'dir/a.jpg', psjd: 1.5, lat: 25, lon: 102, psry: 'u', pssj: '2024-01-01'},"
                + " {fileType: 3, rowKey: 'gone', fjmc: 'x.pdf'}, {fileType: 3, rowKey: 'rk2', fjmc: 'r.pdf'}]}},"
                + " imp2: {uploadCount: 2, succeedCount: 1, failNote: 'B9 bad geometry'}}}}");
        process("ys", "proc1");
        // Project ys1 starts at p05 on process proc1.
        sql("insert into tb_zbph_bcgdys_xmxx values ('ys1', '530100', 'proc1', 'p05', null, null)");
    }

    @Test
    void pollStoresAttachmentsAndPassesTheProject() throws Exception {
        sql("insert into tb_out_check_gty values ('o1', 'imp1', 'ys1', 'fhk', 'B1', 'dk1', 1, null, null)");

        fruitScheduler.getOutCheckGty();

        assertEquals(2, rows("select f_state from tb_out_check_gty").get(0).get("f_state"));
        // gty-yn files are stored under fruit/yn/<dkId>/, keeping only the last segment of fjmc,
        // so dir/a.jpg becomes a.jpg.
        assertEquals("photo A", Files.readString(new File(uploadDir, "fruit/yn/dk1/a.jpg").toPath()));
        Map<String, Object> photo = rows("select * from tb_base_file where f_file_name = 'a.jpg'").get(0);
        // fileType 1 is stored as ZP, and the fhk stage as CCJZ.
        assertEquals("ZP", photo.get("f_media_type"));
        assertEquals("CCJZ", photo.get("f_relation_type"));
        assertEquals("/fruit/yn/dk1/a.jpg", photo.get("f_create_path"));
        // the attachment whose download is refused is skipped, the others are kept
        assertEquals(0, rows("select * from tb_base_file where f_file_name = 'x.pdf'").size());
        // fileType 3 is stored as FJ.
        assertEquals("FJ", rows("select f_media_type from tb_base_file where f_file_name = 'r.pdf'").get(0).get("f_media_type"));
        Map<String, Object> project = rows("select * from tb_zbph_bcgdys_xmxx").get(0);
        assertEquals("p06", project.get("f_check_state"));
        assertEquals(1.0, project.get("f_iswy"));
    }

    @Test
    void countMismatchFailsEveryRecordOfTheImport() {
        // Both records share imp2, whose counts differ (2 uploaded, 1 succeeded).
        sql("insert into tb_out_check_gty values ('o1', 'imp2', 'ys1', 'fhk', 'B1', 'dk1', 1, null, null)",
                "insert into tb_out_check_gty values ('o2', 'imp2', 'ys1', 'fhk', 'B9', 'dk2', 1, null, null)");

        fruitScheduler.getOutCheckGty();

        for (Map<String, Object> record : rows("select * from tb_out_check_gty")) {
            assertEquals(3, record.get("f_state"));
            assertEquals("B9 bad geometry", record.get("f_remark"));
        }
        // Each record ends at 3 with imp2's failNote as its remark, and nothing is stored.
        assertEquals(0, rows("select * from tb_base_file").size());
    }
}
