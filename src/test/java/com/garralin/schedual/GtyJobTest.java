/*
 * Runs the gty branch (business.verify.type=gty) of the out-check poll and the GtyService behind
 * FruitParseJob2. Each poll test inserts tb_out_check_gty rows in state 1 for project lx1, calls
 * FruitScheduler.getOutCheckGty once, and checks record states, downloaded media, file rows and
 * whether the project moves from p05 to p06. The platform token is cached in Redis under gty_token
 * as JSON holding accessToken and expireTime.
 */
package com.garralin.schedual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.garralin.onemap.core.domain.system.SimpleRole;
import com.garralin.onemap.core.domain.system.SysUser;
import com.garralin.onemap.zbph.service.xfsbcgdlx.XfsbcgdLxXmxxService;
import com.garralin.schedual.job.FruitParseJob2;
import com.garralin.schedual.scheduler.FruitScheduler;
import com.garralin.zhgd.domain.OutCheckGty;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.test.context.TestPropertySource;

/**
 * J2, the gty poll, and GtyService through FruitParseJob2.
 */
@TestPropertySource(properties = "business.verify.type=gty")
class GtyJobTest extends JobTestBase {

    @Autowired
    private FruitScheduler fruitScheduler;

    @Autowired
    private RedisTemplate redisTemplate;

    @Autowired
    private XfsbcgdLxXmxxService lxXmxxService;

    @Autowired
    private FruitParseJob2 fruitParseJob2;

    @BeforeEach
    void stand() {
        // Clearing the cached token forces the first poll to fetch a new one.
        redisTemplate.delete("gty_token");
        // In the stub, imp1 is at state 2 and finishes, imp2 at 1 stays waiting, and imp3 at 3
        // fails with a detailError. Record B1 has one photo, m/a.jpg, whose content is 'photo A'.
        stub("{files: {'m/a.jpg': 'photo A'}, gty: {keys: {'app-demo': {secret: 'secret-demo', ttlSeconds: 60}},"
                + " bizId: 'biz-1', imports: {imp1: {state: 2}, imp2: {state: 1},"
                + " imp3: {state: 3, result: {detailError: 'geometry missing'}}},"
                + " results: {B1: {feature: {bsm: 'B1'}, medias: [{serverpath: 'm/a.jpg', type: 1, azimuth: 45,"
                + " lat: 25, lon: 102, username: 'u', time: 1700000000000}]}}}}");
        // Sets up the lx process instance proc1 that project lx1 points at.
        process("lx", "proc1");
        // Project lx1 starts at check state p05, with its last two columns null.
        sql("insert into tb_zbph_bcgdlx_xmxx values ('lx1', '530100', 'proc1', 'p05', null, null)");
    }

    @Test
    void pollStoresResultsAndPassesTheProject() throws Exception {
        // Columns follow the entity order: id, importId, projectId, xmjd, bsm, dkId, state,
        // remark, updateTime.
        sql("insert into tb_out_check_gty values ('o1', 'imp1', 'lx1', 'jhk', 'B1', 'dk1', 1, null, null)");

        fruitScheduler.getOutCheckGty();

        assertEquals(2, rows("select f_state from tb_out_check_gty").get(0).get("f_state"));
        // Media are saved under uploadDir/fruit/<dkId>/ with the file name taken from serverpath.
        assertEquals("photo A", Files.readString(new File(uploadDir, "fruit/dk1/a.jpg").toPath()));
        Map<String, Object> file = rows("select * from tb_base_file").get(0);
        assertEquals("JHJZ", file.get("f_relation_type"));
        assertEquals("/fruit/dk1/a.jpg", file.get("f_create_path"));
        Map<String, Object> project = rows("select * from tb_zbph_bcgdlx_xmxx").get(0);
        // The project passes from p05 to p06, and f_iswy reads back as 1.0.
        assertEquals("p06", project.get("f_check_state"));
        assertEquals(1.0, project.get("f_iswy"));
        // The cached token's expireTime must lie in the future.
        assertTrue(JSON.parseObject(redisTemplate.opsForValue().get("gty_token").toString()).getLongValue("expireTime")
                > System.currentTimeMillis());
    }

    /**
     * An import at state 3 fails every record of that import, and each record gets the platform's
     * detailError as its remark.
     */
    @Test
    void failedImportMarksEveryRecord() {
        sql("insert into tb_out_check_gty values ('o1', 'imp3', 'lx1', 'jhk', 'B1', 'dk1', 1, null, null)",
                "insert into tb_out_check_gty values ('o2', 'imp3', 'lx1', 'jhk', 'B2', 'dk2', 1, null, null)");

        fruitScheduler.getOutCheckGty();

        for (Map<String, Object> record : rows("select * from tb_out_check_gty")) {
            assertEquals(3, record.get("f_state"));
            assertEquals("geometry missing", record.get("f_remark"));
        }
    }

    @Test
    void expiredTokenIsFetchedAgain() {
        // An expireTime of 1 ms after the epoch is long past, so the poll must replace the token
        // and still finish the record.
        redisTemplate.opsForValue().set("gty_token", "{\"accessToken\": \"old\", \"expireTime\": 1}");
        sql("insert into tb_out_check_gty values ('o1', 'imp1', 'lx1', 'jhk', 'B1', 'dk1', 1, null, null)");

        fruitScheduler.getOutCheckGty();

        assertNotEquals("old", JSON.parseObject(redisTemplate.opsForValue().get("gty_token").toString()).getString("accessToken"));
        assertEquals(2, rows("select f_state from tb_out_check_gty").get(0).get("f_state"));
    }

    /**
     * o1 finishes but o2 still waits on imp2, so lx1 stays at p05.
     */
    @Test
    void projectWithRecordStillWaitingDoesNotAdvance() {
        sql("insert into tb_out_check_gty values ('o1', 'imp1', 'lx1', 'jhk', 'B1', 'dk1', 1, null, null)",
                "insert into tb_out_check_gty values ('o2', 'imp2', 'lx1', 'jhk', 'B2', 'dk2', 1, null, null)");

        fruitScheduler.getOutCheckGty();

        assertEquals(2, rows("select f_state from tb_out_check_gty where f_id = 'o1'").get(0).get("f_state"));
        assertEquals("p05", rows("select f_check_state from tb_zbph_bcgdlx_xmxx").get(0).get("f_check_state"));
    }

    /**
     * All three records end at 2 with three files, yet only lx1 advances; lx2 stays at p05.
     */
    @Test
    void projectsThatCannotAdvanceLeaveTheOthersDone() {
        // lx2's step has no roles; lx3 stands on the last step, so pass refuses it
        sql("insert into tb_zbph_process_step values ('nr-1', 'nr', 1, 'p05', null)",
                "insert into tb_zbph_process_instance values ('proc2', 'nr', 1), ('proc3', 'lx', 2)",
                "insert into tb_zbph_bcgdlx_xmxx values ('lx2', '530100', 'proc2', 'p05', null, null), ('lx3', '530100', 'proc3', 'p06', null, null)",
                "insert into tb_out_check_gty values ('o1', 'imp1', 'lx1', 'jhk', 'B1', 'dk1', 1, null, null)",
                "insert into tb_out_check_gty values ('o2', 'imp1', 'lx2', 'jhk', 'B1', 'dk2', 1, null, null)",
                "insert into tb_out_check_gty values ('o3', 'imp1', 'lx3', 'jhk', 'B1', 'dk3', 1, null, null)");

        fruitScheduler.getOutCheckGty();

        assertEquals(0, rows("select * from tb_out_check_gty where f_state <> 2").size());
        assertEquals(3, rows("select * from tb_base_file").size());
        assertEquals("p06", rows("select f_check_state from tb_zbph_bcgdlx_xmxx where f_id = 'lx1'").get(0).get("f_check_state"));
        assertEquals("p05", rows("select f_check_state from tb_zbph_bcgdlx_xmxx where f_id = 'lx2'").get(0).get("f_check_state"));
    }

    /**
     * The user's only role is xmsh, which the test expects does not match proc1's step.
     */
    @Test
    void passRefusesAUserWithoutTheStepsRole() {
        SysUser user = new SysUser();
        SimpleRole role = new SimpleRole();
        role.setRolename("xmsh");
        user.setRoles(Collections.singleton(role));

        // pass throws and leaves the project at p05.
        assertThrows(IllegalStateException.class,
                () -> lxXmxxService.pass(Collections.singletonList("lx1"), user, "", "", "", null));
        assertEquals("p05", rows("select f_check_state from tb_zbph_bcgdlx_xmxx").get(0).get("f_check_state"));
    }

    @Test
    void gtyServiceServesFruitParseJob2() throws Exception {
        // A record built with no id or state is enough for parseOutResult.
        OutCheckGty record = OutCheckGty.builder().bsm("B1").dkId("dk3").xmjd("jhk").projectId("lx1").build();

        // The call returns true and stores B1's photo for dk3 as JHJZ.
        assertTrue(fruitParseJob2.parseOutResult(record));

        assertEquals("JHJZ", rows("select f_relation_type from tb_base_file where f_relation_id = 'dk3'").get(0).get("f_relation_type"));
        assertTrue(new File(uploadDir, "fruit/dk3/a.jpg").exists());
    }
}
