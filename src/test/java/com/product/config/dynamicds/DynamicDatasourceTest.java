/*
 * Checks a dynamic JDBC component on the routing data source, where the routing key picks between
 * the default database and a second one registered from a dbconfig row. The static block runs the
 * program once before the test context starts, creates database calnotor2 and a dyn_note table in
 * both databases, and writes the dbconfig row under code dyntest, so the test context starts with
 * dyntest among its routing keys. Tests set the key on DynamicDataSourceContextHolder before
 * calling the service, and the key is cleared after each test. The second test adds a
 * PageInterceptor to the more session factory and checks that a row-bounded select comes back
 * paged.
 */
package com.product.config.dynamicds;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.CalnotorApplication;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageInterceptor;
import com.product.datasource.DynamicDataSourceContextHolder;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;

import java.util.List;

import lombok.Data;

import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * A dynamic component on the routing data source: the default database and a second one named by
 * a dbconfig row, both on the local MariaDB (C7).
 */
@SpringBootTest(classes = CalnotorApplication.class, properties = {"dynamicsds.enabled=true", "dynamicsds.diffdb=true"})
@DirtiesContext
@Import(DynamicDatasourceTest.Beans.class)
class DynamicDatasourceTest {

    // The dbconfig sid of the test's own row, used both to write it and to clean it up.
    private static final long SID = 9071;

    // The program creates its table dbconfig as it starts; the test's own row goes into it before
    // the test's context starts and reads it.
    static {
        // The first context is closed by try-with-resources before the test context starts; port 0
        // picks a free port so the two runs never clash.
        try (ConfigurableApplicationContext program = SpringApplication.run(CalnotorApplication.class, "--dynamicsds.enabled=true", "--server.port=0")) {
            JdbcTemplate jdbc = program.getBean(JdbcTemplate.class);
            jdbc.execute("CREATE DATABASE IF NOT EXISTS calnotor2");
            for (String db : new String[] {"calnotor", "calnotor2"}) {
                jdbc.execute("CREATE TABLE IF NOT EXISTS " + db + ".dyn_note (seqno BIGINT PRIMARY KEY, entId BIGINT, note VARCHAR(20))");
            }
            // Deleting the row first keeps reruns from inserting the same sid twice.
            jdbc.update("DELETE FROM dbconfig WHERE sid = ?", SID);
            jdbc.update("INSERT INTO dbconfig (sid, ip, port, username, password, code, db, dbtype) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    SID, "127.0.0.1", "3306", "calnotor", "calnotor", "dyntest", "calnotor2", "MYSQL");
        }
    }

    @Data
    public static class Note {
        private Long seqno;
        private Long entId;
        private String note;
    }

    public static class NoteService extends DynamicJDBCCompomentServiceImpl<Note> {
        public NoteService() {
            // No template is passed; the tests show the rows written follow the routing key
            // instead.
            super(null, "dyn_note", "seqno");
        }
    }

    static class Beans {
        @Bean
        NoteService noteService() {
            return new NoteService();
        }
    }

    @Autowired
    NoteService notes;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    @Qualifier("moreStorageOperation")
    FMybatisTemplate moreStorageOperation;

    @Autowired
    @Qualifier("moreSqlSessionFactory")
    SqlSessionFactory moreSqlSessionFactory;

    @BeforeEach
    void clean() {
        // The dbconfig row is removed after the context has read it at startup, so dyntest still
        // shows in the data source keys during the test.
        jdbcTemplate.update("DELETE FROM dbconfig WHERE sid = ?", SID);
        jdbcTemplate.execute("DELETE FROM calnotor.dyn_note");
        jdbcTemplate.execute("DELETE FROM calnotor2.dyn_note");
    }

    @AfterEach
    void defaultKey() {
        // Clears the routing key so a key set in one test does not route the next test's calls.
        DynamicDataSourceContextHolder.clearRouterKey();
    }

    private List<Note> rows(ServiceSession session) {
        return notes.dataQuery(session, JSONObject.parseObject("{}"));
    }

    @Test
    void theRoutingKeyPicksTheDatabase() {
        ServiceSession session = new ServiceSession();
        session.setEnt_id(1);
        assertThat(DynamicDataSourceContextHolder.dataSourceKeys).contains("defaultDs", "dyntest");
        // No key has been set yet, so this row goes to the default database.
        notes.onInsert(session, JSONObject.parseObject("{\"seqno\":1,\"note\":\"default\"}"));
        DynamicDataSourceContextHolder.setRouterKey("dyntest");
        notes.onInsert(session, JSONObject.parseObject("{\"seqno\":2,\"note\":\"second\"}"));
        // Under dyntest the query sees only the row written there.
        assertThat(rows(session)).extracting(Note::getNote).containsExactly("second");
        DynamicDataSourceContextHolder.setRouterKey("defaultDs");
        assertThat(rows(session)).extracting(Note::getNote).containsExactly("default");
        // A direct SQL read confirms the second row really landed in calnotor2.
        assertThat(jdbcTemplate.queryForObject("SELECT note FROM calnotor2.dyn_note", String.class)).isEqualTo("second");
    }

    @Test
    void theDialectAspectConfiguresPagingOfTheDynamicTemplate() {
        // Paging needs the interceptor on this factory, which serves moreStorageOperation.
        moreSqlSessionFactory.getConfiguration().addInterceptor(new PageInterceptor());
        jdbcTemplate.execute("INSERT INTO dyn_note (seqno, note) VALUES (11, 'a'), (12, 'b'), (13, 'c')");
        // Three rows read with RowBounds(0, 2) return two rows as a Page whose total still counts
        // all three.
        List<Object> page = moreStorageOperation.getSqlSessionTemplate().selectList("mybatis.sql.select", "select * from dyn_note", new RowBounds(0, 2));
        assertThat(page).hasSize(2).isInstanceOf(Page.class);
        assertThat(((Page<?>) page).getTotal()).isEqualTo(3);
    }
}
