package com.garralin.schedual;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;

/**
 * The running program against PostgreSQL (database schedual_test), Redis (database 1) and the
 * stubs/ stand-in, whose data each test replaces (scripts/services.sh starts them).
 * No schedule fires by itself: each test calls the scheduled method it needs.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestPropertySource(properties = {"scheduler.outcheckgty.initialDelay=86400000", "verifyTask.cron=-",
        "ministerial.scheduler.enabled=true", "ministerial.getZbsx.cron=-", "ministerial.syncJczbk.cron=-",
        "ministerial.addZbkQdl.cron=-", "ministerial.syncZbgx.cron=-", "ministerial.cxggZbgx.cron=-",
        "ministerial.hxZbgx.cron=-", "ministerial.getAllzb.cron=-", "ministerial.getAllzbczmx.cron=-",
        "project.uploadDir=${user.dir}/target/upload", "spring.redis.database=1",
        "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/schedual_test"})
public abstract class JobTestBase {

    protected static final String STUB = "http://127.0.0.1:18090";

    @Autowired
    protected JdbcTemplate jdbc;

    @Value("${project.uploadDir}")
    protected String uploadDir;

    @BeforeEach
    void emptyTablesAndFiles() {
        FileUtil.del(uploadDir);
        List<String> tables = jdbc.queryForList("select tablename from pg_tables where schemaname = 'public'", String.class);
        jdbc.execute("truncate " + String.join(", ", tables));
    }

    /**
     * Gives the stand-in its data (JSON, single quotes allowed) and clears what it was sent before.
     */
    protected static void stub(String json) {
        HttpRequest.put(STUB + "/data").body(JSON.parse(json).toString()).execute();
    }

    protected static JSONObject stubState() {
        return JSON.parseObject(HttpRequest.get(STUB + "/state").execute().body());
    }

    protected void sql(String... statements) {
        jdbc.batchUpdate(statements);
    }

    protected List<Map<String, Object>> rows(String sql, Object... args) {
        return jdbc.queryForList(sql, args);
    }

    /**
     * A process of the given key standing on p05 (role wyhc), whose next step p06 needs role xmsh.
     */
    protected void process(String key, String processId) {
        sql("insert into tb_zbph_process_step values ('" + key + "-1', '" + key + "', 1, 'p05', 'wyhc')"
                        + " on conflict do nothing",
                "insert into tb_zbph_process_step values ('" + key + "-2', '" + key + "', 2, 'p06', 'xmsh')"
                        + " on conflict do nothing",
                "insert into tb_zbph_process_instance values ('" + processId + "', '" + key + "', 1)");
    }
}
