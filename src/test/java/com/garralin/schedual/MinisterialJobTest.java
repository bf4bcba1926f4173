/*
 * Calls each ministerial scheduler method by hand against the stubbed ministry and checks what it
 * leaves behind. Before each test, the stub's answers are keyed by province 530000, its two
 * regions and the current year. The database gets three regions, two projects and three operate
 * details with sync flag '0'. Results are read from captured standard output, from the details'
 * f_sync_flag, or from the stub's record of hooked projects. cxggZbgx is expected to fail unless
 * syncZbgx ran first in the same test.
 */
package com.garralin.schedual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;

import com.garralin.onemap.zbph.domain.zgck.ZgckXmxx;
import com.garralin.onemap.zbph.service.zgck.ZgckXmxxService;
import com.garralin.schedual.scheduler.MinisterialScheduler;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * J6 to J13, the ministerial schedules (ministerial.pcode=530000).
 */
@ExtendWith(OutputCaptureExtension.class)
class MinisterialJobTest extends JobTestBase {

    @Autowired
    private MinisterialScheduler scheduler;

    @Autowired
    private ZgckXmxxService zgckXmxxService;

    @BeforeEach
    void stand() {
        // The stub keys zbsx by the current year, and getZbsx rebuilds the same string to find the
        // answer in the output.
        String year = DateUtil.format(new Date(), "yyyy");
        stub("{ministry: {zbsx: {'530000': {'" + year + "': {limit: 'zbsx-" + year + "'}}},"
                + " jczbk: {'530100': [{zbid: 'jczbk-530100'}], '530200': [{zbid: 'jczbk-530200'}]},"
                + " allzb: {'530100': {total: 'allzb-530100'}, '530200': {total: 'allzb-530200'}},"
                + " allzbczmx: {'530000': {rows: 'czmx-530000'}}, qdl: [{dlbm: '0101', dlmc: 'paddy'}, {dlbm: '0103', dlmc: 'dry'}]}}");
        // Region 430100 lies outside province 530000 and has no stub answer. Project x1 points at
        // detail D1 with type A, x2 at D2 with type B, and R1 is a detail linked back to D1.
        sql("insert into tb_sys_region values ('530100', 'A'), ('530200', 'B'), ('430100', 'C')",
                "insert into tb_zbph_zgck_xmxx values ('x1', 'P1', 'D1', 'A'), ('x2', 'P2', 'D2', 'B')",
                "insert into tb_zbph_zbk_operate_detail values ('D1', null, 'JSXMGGCK', '0'), ('D2', null, 'JSXMGGCK', '0')",
                "insert into tb_zbph_zbk_operate_detail values ('R1', 'D1', 'FNJSZYGDJGRK', '0')");
    }

    /**
     * Returns f_sync_flag of the detail with the given f_lsh; get(0) throws if no such row exists.
     */
    private String flag(String lsh) {
        return (String) rows("select f_sync_flag from tb_zbph_zbk_operate_detail where f_lsh = ?", lsh).get(0).get("f_sync_flag");
    }

    @Test
    void getZbsx(CapturedOutput output) {
        scheduler.getZbsx();
        assertTrue(output.getOut().contains("zbsx-" + DateUtil.format(new Date(), "yyyy")));
    }

    @Test
    void syncJczbkAsksForEachRegionOfTheProvince(CapturedOutput output) {
        scheduler.syncJczbk();
        assertTrue(output.getOut().contains("jczbk-530100") && output.getOut().contains("jczbk-530200"));
    }

    @Test
    void addZbkQdlInsertsOnlyNewLandClasses() {
        scheduler.addZbkQdl();
        // The second call finds both land classes already stored, so the count stays at 2 instead
        // of 4.
        scheduler.addZbkQdl();
        assertEquals(2, rows("select * from tb_zbph_zbk_qdl").size());
    }

    @Test
    void syncZbgxHooksAndMarksTheDetails() {
        scheduler.syncZbgx();
        assertEquals("D1", stubState().getJSONObject("hooked").getJSONObject("x1").getString("cksid"));
        assertEquals("1", flag("D1"));
        assertEquals("1", flag("D2"));
    }

    @Test
    void cxggZbgxUnhooksThroughTheLinkedDetail() {
        scheduler.syncZbgx();
        // R1 links to D1, which belongs to x1, so only x1 is unhooked while x2 stays, and R1
        // itself is then marked '1'.
        scheduler.cxggZbgx();
        assertTrue(stubState().getJSONObject("hooked").containsKey("x2"));
        assertEquals(1, stubState().getJSONObject("hooked").size());
        assertEquals("1", flag("R1"));
    }

    @Test
    void hxZbgxAsksForTheWriteOff() {
        // Passes as long as the call completes without an exception; nothing about the answer is
        // checked.
        scheduler.hxZbgx();
    }

    @Test
    void getAllzbAsksForEachRegionOfTheProvince(CapturedOutput output) {
        scheduler.getAllzb();
        assertTrue(output.getOut().contains("allzb-530100") && output.getOut().contains("allzb-530200"));
    }

    @Test
    void getAllzbczmx(CapturedOutput output) {
        scheduler.getAllzbczmx();
        assertTrue(output.getOut().contains("czmx-530000"));
    }

    @Test
    void findByFilterBindsValuesAndChecksColumns() {
        // Terms are split on ';'. A cksid of D1 or D2 matches both projects, and cklx not in B
        // then drops x2.
        List<ZgckXmxx> in = zgckXmxxService.findByFilter("Q_f_cksid_S_IN=D1,D2;Q_f_cklx_S_NOTIN=B");
        assertEquals(List.of("x1"), in.stream().map(ZgckXmxx::getXmid).collect(Collectors.toList()));
        // Everything after '=' is bound as one value, quotes included, so it equals no cksid and
        // nothing is returned.
        assertEquals(0, zgckXmxxService.findByFilter("Q_f_cksid_S_IN=D1' or '1'='1").size());
        assertThrows(IllegalArgumentException.class, () -> zgckXmxxService.findByFilter("Q_f_cksid or 1=1_S_IN=D1"));
    }

    @Test
    void nonSyncTypesAreNeitherHookedNorMarked() {
        // With type B marked as non-sync, x2 is skipped, so only x1 is hooked and D2 keeps '0'.
        ReflectionTestUtils.setField(scheduler, "zblxNonSync", "B");
        try {
            scheduler.syncZbgx();
        } finally {
            // The scheduler bean is shared with other tests in the same context, so both fields
            // are put back, the second to null, before any assertion can fail.
            ReflectionTestUtils.setField(scheduler, "zblxNonSync", "");
            ReflectionTestUtils.setField(scheduler, "nonSyncZblxs", null);
        }
        assertEquals(1, stubState().getJSONObject("hooked").size());
        assertEquals("0", flag("D2"));
    }

    @Test
    void nothingUnsyncedSendsNothing() {
        // With every detail already '1' there is nothing to send, and cxggZbgx completes even
        // though nothing was hooked.
        sql("update tb_zbph_zbk_operate_detail set f_sync_flag = '1'");
        scheduler.syncZbgx();
        scheduler.cxggZbgx();
        assertTrue(stubState().getJSONObject("hooked").isEmpty());
    }

    @Test
    void unhookingWhatWasNotHookedIsRefused() {
        // R1 is unsynced but D1 was never hooked, so the unhook is refused, the exception surfaces
        // and R1 keeps '0'.
        assertThrows(RuntimeException.class, () -> scheduler.cxggZbgx());
        assertEquals("0", flag("R1"));
    }
}
