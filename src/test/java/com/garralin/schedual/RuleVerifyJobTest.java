/*
 * Runs one rule-check poll over seeded verify tasks and checks how each task row and its project
 * row end up. The stub reports a status for each task id. Each task row names a handler class and
 * a project id. Both seeded projects start with a null f_rule_status, so any value found
 * afterwards was written by the poll.
 */
package com.garralin.schedual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garralin.schedual.scheduler.RuleVerifyScheduler;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J5, the rule-check poll.
 */
class RuleVerifyJobTest extends JobTestBase {

    /**
     * Stored in a task row's handler column; the poll looks up a bean of this class to update the
     * matching project table.
     */
    private static final String LX = "com.garralin.onemap.zbph.service.xfsbcgdlx.XfsbcgdLxXmxxService";

    private static final String YS = "com.garralin.onemap.zbph.service.xfsbcgdys.XfsbcgdYsXmxxService";

    @Autowired
    private RuleVerifyScheduler ruleVerifyScheduler;

    @BeforeEach
    void stand() {
        // Status 200 is finished, 100 still running and 500 failed, while passed decides between
        // rule status 1 and 2.
        stub("{rule: {tasks: {done: {status: 200, passed: true}, running: {status: 100},"
                + " failed: {status: 500, passed: false}}}}");
        sql("insert into tb_zbph_bcgdlx_xmxx values ('lx1', '530100', 'proc1', 'p05', null, null)",
                "insert into tb_zbph_bcgdys_xmxx values ('ys1', '530100', 'proc2', 'p05', null, null)");
    }

    /**
     * Reads the task row anew on each call, so the asserts see what the poll wrote; get(0) throws
     * if the id is absent.
     */
    private Map<String, Object> task(String id) {
        return rows("select * from tb_verify_task where f_id = ?", id).get(0);
    }

    @Test
    void finishedTaskReachesItsProject() throws Exception {
        sql("insert into tb_verify_task values ('t1', 'done', '" + LX + "', 0, null, null, 'lx1')");

        ruleVerifyScheduler.pollingTask();

        assertEquals(200, task("t1").get("f_status"));
        assertEquals(1, task("t1").get("f_rule_status"));
        assertEquals(1, rows("select f_rule_status from tb_zbph_bcgdlx_xmxx").get(0).get("f_rule_status"));
    }

    @Test
    void eachOutcomeOfATask() throws Exception {
        sql("insert into tb_verify_task values ('t1', 'running', '" + LX + "', 0, null, null, 'lx1')",
                "insert into tb_verify_task values ('t2', 'failed', '" + YS + "', 0, null, null, 'ys1')",
                "insert into tb_verify_task values ('t3', 'done', '" + YS + "', 0, null, null, 'nowhere')",
                "insert into tb_verify_task values ('t4', 'done', 'com.garralin.NoSuchService', 0, null, null, 'lx1')");

        // A single poll covers all four tasks, so a handler that throws for t3 does not keep t1,
        // t2 or t4 from being handled.
        ruleVerifyScheduler.pollingTask();

        // still running: left alone
        assertEquals(0, task("t1").get("f_status"));
        assertNull(task("t1").get("f_rule_status"));
        // failed with the rules not passed
        assertEquals(500, task("t2").get("f_status"));
        assertEquals(2, task("t2").get("f_rule_status"));
        assertEquals(2, rows("select f_rule_status from tb_zbph_bcgdys_xmxx").get(0).get("f_rule_status"));
        // the handler threw: back to status 0 with its message
        assertEquals(0, task("t3").get("f_status"));
        assertNull(task("t3").get("f_rule_status"));
        // The handler's exception message, which names the missing project id, is stored on the
        // task.
        assertEquals("项目【nowhere】不存在", task("t3").get("f_message"));
        // no handler bean: untouched
        assertEquals(0, task("t4").get("f_status"));
        assertNull(task("t4").get("f_message"));
        // Although t4 is done and points at lx1, with no handler bean nothing reaches the project.
        assertNull(rows("select f_rule_status from tb_zbph_bcgdlx_xmxx").get(0).get("f_rule_status"));
    }
}
