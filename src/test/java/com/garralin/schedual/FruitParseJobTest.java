/*
 * Drives the package-parsing job end to end. Each test builds zip packages that hold a SQLite
 * metas.db and one photo per record, registers each package as a fruit record in state 0, and runs
 * FruitScheduler.parseFruit once. It then checks each package's state, where 2 means parsed and 3
 * means refused, along with the tb_base_file rows stored and the workflow progress. Open file
 * handles are counted through /proc/self/fd, so the handle checks need Linux.
 */
package com.garralin.schedual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garralin.schedual.scheduler.FruitScheduler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J15, field result packages, started by FruitScheduler.parseFruit.
 */
class FruitParseJobTest extends JobTestBase {

    @Autowired
    private FruitScheduler fruitScheduler;

    @BeforeEach
    void stand() {
        // The stub's workflow knows six process ids; the rollback test replaces this with an empty
        // list so the push fails.
        stub("{workflow: {processes: ['procJ', 'procF', 'procF2', 'procR', 'procD', 'procH']}}");
        // Dictionary rows map task codes such as T-JHK to short names. XMJ and XMJ2 map to plots
        // dkJ and dkJ2, and their jhk rows sit at states p21 and p05; the jhkWrongState case
        // relies on that difference.
        sql("insert into tb_sys_dict_value values ('1', 'cloud-task', 'T-JHK', 'jhk'), ('2', 'cloud-task', 'T-FHK', 'fhk'),"
                        + " ('3', 'cloud-task', 'T-RCJG', 'rcjg'), ('4', 'cloud-task', 'T-JD', 'jd'), ('5', 'cloud-task', 'T-HJ', 'hj')",
                "insert into tb_project_gdbh_cbbcgd_jhk_xzgdfw values ('dkJ', 'XMJ', '1'), ('dkJ2', 'XMJ2', '1')",
                "insert into tb_project_gdbh_cbbcgd_jhk values ('j1', 'XMJ', 'procJ', 'p21'), ('j2', 'XMJ2', 'procJ', 'p05')");
    }

    /**
     * Builds uploadDir/fruit/<name>-uuid/<name>.zip holding <name>/metas.db and, per record
     * "taskId,tbId,xmbh,tbbh,klx", one photo in the folder "tbbh(tbId)"; and its fruit record row.
     */
    private void pack(String name, String... records) throws Exception {
        // The zip is placed under uploadDir/fruit/<name>-uuid, the layout the fruit record's path
        // expects.
        File dir = new File(uploadDir, "fruit/" + name + "-uuid");
        // Content sits under src/<name>, so zip4j adds <name> as the zip's root folder, which is
        // why stored paths read /fruit/p1-uuid/p1/...
        File content = new File(dir, "src/" + name);
        content.mkdirs();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(content, "metas.db"));
             Statement statement = db.createStatement()) {
            // SQLite accepts untyped columns, and the column order matches the field order of a
            // record string.
            statement.execute("create table records (taskId, id, ys_xmbh, tbbh, klx)");
            statement.execute("create table medias (id, tbid, fjlx, psjd, lat, lon, username, pssj, metarecord)");
            for (String record : records) {
                // The -1 limit keeps trailing empty fields, so "T-JHK,t1,XMJ\t,1," yields five
                // values with an empty klx; without it there would be four values and the insert
                // would fail.
                String[] r = record.split(",", -1);
                // Every field becomes a quoted text literal, for example ('T-JHK', 't1', 'XMJ\t',
                // '1', '').
                statement.execute("insert into records values ('" + String.join("', '", r) + "')");
                // One media row per record, with id m<tbId>, tbid linking it to the record, fjlx
                // 1, fixed angle, position, user and time, and a null metarecord.
                statement.execute("insert into medias values ('m" + r[1] + "', '" + r[1] + "', 1, 10, 25, 102, 'u', '2024-01-01', null)");
                // The photo goes to "<tbbh>(<tbId>)/m<tbId>.jpg", for example 1(t1)/mt1.jpg.
                File media = new File(content, r[3] + "(" + r[1] + ")/m" + r[1] + ".jpg");
                media.getParentFile().mkdirs();
                // Each photo's content differs, so every file is distinct.
                Files.writeString(media.toPath(), "photo " + r[1]);
            }
        }
        File zip = new File(dir, name + ".zip");
        // Zipping happens only after try-with-resources has closed the SQLite connection, so
        // metas.db is complete on disk.
        new ZipFile(zip).addFolder(content);
        // The record starts in state 0, the state parseFruit is expected to pick up.
        sql("insert into tb_project_gdbh_cbbcgd_fruit_record values ('" + name + "', '" + zip.getPath() + "', '" + name + ".zip', 0)");
    }

    /** The package databases (metas.db) this process still holds open. */
    private long openPackageDatabases() throws IOException {
        // Each entry in /proc/self/fd is a symbolic link to a file this JVM holds open.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    // Path.endsWith compares whole name elements, so only files named exactly
                    // metas.db count.
                    return Files.readSymbolicLink(fd).endsWith("metas.db");
                } catch (IOException e) {
                    // A descriptor closed between listing and reading throws, and is not counted.
                    return false;
                }
            }).count();
        }
    }

    /**
     * Assumes the record exists; get(0) throws on an empty result.
     */
    private Object state(String fruitRecord) {
        return rows("select f_state from tb_project_gdbh_cbbcgd_fruit_record where f_id = ?", fruitRecord).get(0).get("f_state");
    }

    /**
     * Returns only the first file row stored for the plot.
     */
    private Object relationType(String dkId) {
        return rows("select f_relation_type from tb_base_file where f_relation_id = ?", dkId).get(0).get("f_relation_type");
    }

    @Test
    void packageMediaAreStoredAndTheFlowPushed() throws Exception {
        // The trailing tab in "XMJ\t" must still match dkJ, whose project code is XMJ.
        pack("p1", "T-JHK,t1,XMJ\t,1,");

        fruitScheduler.parseFruit();

        assertEquals(2, state("p1"));
        Map<String, Object> file = rows("select * from tb_base_file").get(0);
        assertEquals("dkJ", file.get("f_relation_id"));
        // A jhk task stores its files as JHJZ.
        assertEquals("JHJZ", file.get("f_relation_type"));
        assertEquals("/fruit/p1-uuid/p1/1(t1)/mt1.jpg", file.get("f_create_path"));
        // A value of 1 means procJ was pushed once in the stub's progress.
        assertEquals(1, stubState().getJSONObject("progress").getIntValue("procJ"));
        // Every metas.db handle must be released once parsing is done.
        assertEquals(0, openPackageDatabases());
    }

    @Test
    void eachTaskCodesStateRule() throws Exception {
        // fhk and lsk plot tables, fhk rows at p1 and at p4 with '3', maintenance records r1 to
        // r4, jd rows at p1 and p4, and an hj row with its plot dkH give each task code a passing
        // case and, for jhk and jd, a refused one.
        sql("insert into tb_project_gdbh_cbbcgd_fhk_xzgdfw values ('dkF', 'XMF', '1'), ('dkF2', 'XMF2', '1'), ('dkR', 'XMR', '1'), ('dkH0', 'XMH', '2')",
                "insert into tb_project_gdbh_cbbcgd_lsk_xzgdfw values ('dkD', 'XMD', '1'), ('dkD2', 'XMD2', '1')",
                "insert into tb_project_gdbh_cbbcgd_fhk values ('f1', 'XMF', 'procF', 'p1', null), ('f2', 'XMF2', 'procF2', 'p4', '3')",
                "insert into tb_project_rcjg_record values ('r1', 'prjR', 'XMR', 'procR', 2, now()),"
                        + " ('r2', 'prjD', 'XMD', 'x', 6, now()), ('r3', 'prjH', 'XMH', 'x', 6, now()), ('r4', 'prjD2', 'XMD2', 'x', 6, now())",
                "insert into tb_project_gdbh_cbbcgd_zbk_jd values ('jd1', 'prjD', 'procD', 'p1'), ('jd2', 'prjD2', 'procD', 'p4')",
                "insert into tb_project_gdbh_cbbcgd_zbk_hj values ('hj1', 'prjH', 'procH', 'p4', '3')",
                "insert into tb_project_gdbh_cbbcgd_hjsq_hjdk values ('dkH', 'hj1', '2')");
        // One package per case; the fifth field, klx, names the plot table (fhk or lsk) that the
        // rcjg, jd and hj cases resolve through.
        pack("jhkWrongState", "T-JHK,a,XMJ2,1,");
        pack("fhkChecked", "T-FHK,b,XMF,1,");
        pack("fhkRectified", "T-FHK,c,XMF2,1,");
        pack("rcjg", "T-RCJG,d,XMR,1,fhk");
        pack("jd", "T-JD,e,XMD,1,lsk");
        pack("jdWrongState", "T-JD,f,XMD2,1,lsk");
        pack("hj", "T-HJ,g,XMH,2,fhk");

        fruitScheduler.parseFruit();

        // XMJ2's jhk row is at p05 rather than p21, so the whole package is refused and no file is
        // stored for dkJ2.
        assertEquals(3, state("jhkWrongState"));
        assertEquals(0, rows("select * from tb_base_file where f_relation_id = 'dkJ2'").size());
        assertEquals(2, state("fhkChecked"));
        assertEquals("CCJZ", relationType("dkF"));
        // An fhk row at p4 with '3' yields ZGJZ, where the row at p1 yields CCJZ.
        assertEquals("ZGJZ", relationType("dkF2"));
        assertEquals(2, state("rcjg"));
        // For rcjg the relation type is the id of the new process row created for r1.
        assertEquals(rows("select f_id from tb_project_rcjg_process where f_record_id = 'r1'").get(0).get("f_id"), relationType("dkR"));
        // Read through the view v_project_rcjg_record: r1's result state has moved from 2 to 4.
        assertEquals(4, rows("select f_result_state from v_project_rcjg_record where f_id = 'r1'").get(0).get("f_result_state"));
        assertEquals("jd1", relationType("dkD"));
        // jd2 is at p4 while jd1 is at p1, so the jdWrongState package is refused.
        assertEquals(3, state("jdWrongState"));
        assertEquals(2, state("hj"));
        // The file is stored for plot dkH, taken from the hjdk row, with hj1 as its relation type.
        assertEquals("hj1", relationType("dkH"));
    }

    @Test
    void unresolvedRecordsAreSkipped() throws Exception {
        // The unknown task code T-NONE and the record with klx zzz and project XMX cannot be
        // resolved, and only the T-JHK record is stored.
        pack("p1", "T-NONE,t0,XMJ,1,", "T-JHK,t1,XMJ,1,", "T-RCJG,t2,XMX,1,zzz");

        fruitScheduler.parseFruit();

        // Skipped records do not fail the package.
        assertEquals(2, state("p1"));
        assertEquals(1, rows("select * from tb_base_file").size());
        assertEquals(1, stubState().getJSONObject("progress").getIntValue("procJ"));
    }

    @Test
    void workflowErrorRollsTheFilesBack() throws Exception {
        // An empty process list makes the workflow push fail.
        stub("{workflow: {processes: []}}");
        pack("p1", "T-JHK,t1,XMJ,1,");

        fruitScheduler.parseFruit();

        // The failure leaves the package at 3, removes the file rows already written, and still
        // closes metas.db.
        assertEquals(3, state("p1"));
        assertEquals(0, rows("select * from tb_base_file").size());
        assertEquals(0, openPackageDatabases());
    }
}
