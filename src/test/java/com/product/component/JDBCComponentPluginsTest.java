/*
 * Starts the application on fixed port 18089 and drives two JDBC component services, over tables
 * plg_member and plg_dept, through its HTTP endpoints. The Member model's annotations attach the
 * write and query plugins: a unique key on code, null, phone and size checks, a default status,
 * two ReferService lookups that copy a department head into depthead on insert, and a ReferQuery
 * that fills deptname after a query. Before each test the tables are emptied and department D1
 * (name Sales, head Ann) is seeded, so the refer plugins always have one row to find. Tests post
 * JSON through call and read returncode and data from the parsed reply.
 */
package com.product.component;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.CalnotorApplication;
import com.product.annotation.DefaultValue;
import com.product.annotation.NotEmpty;
import com.product.annotation.NotNull;
import com.product.annotation.Phone;
import com.product.annotation.ReferQuery;
import com.product.annotation.ReferService;
import com.product.annotation.Size;
import com.product.annotation.UniqueKey;
import com.product.service.OperationFlag;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.SpringContext;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;

import lombok.Data;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The write plugins of a JDBC component over a model of the test's own (V1-V4).
 */
@DirtiesContext
@SpringBootTest(classes = CalnotorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = "server.port=18089")
@Import(JDBCComponentPluginsTest.Beans.class)
class JDBCComponentPluginsTest {

    /**
     * The unique key on code is checked on insert and update, with seqno as the primary key; the
     * unique-key test shows an update that keeps its own code passes. The first ReferService calls
     * this application's own plgDept.onQuery with the member's deptcode and copies the found head
     * into depthead. The second points at port 18092 with a 300 ms read timeout and is exercised
     * by the timeout test.
     */
    @UniqueKey(table = "plg_member", keys = {"code"}, primaryKey = "seqno", operationFlags = {OperationFlag.Insert, OperationFlag.Update})
    @ReferService(template = "http://127.0.0.1:18089/rest?method=plgDept.onQuery&ent_id=1", table = "plg_dept",
            query = "{'deptcode':'$deptcode'}", set = "{'depthead':'head'}", operationFlags = {OperationFlag.Insert})
    @ReferService(template = "http://127.0.0.1:18092/silent", table = "plg_dept", query = "{'deptcode':'$deptcode'}",
            set = "{'depthead':'head'}", readTimeout = "300", operationFlags = {OperationFlag.Insert})
    @Data
    public static class Member {
        private Long seqno;
        private Long entId;
        // Checked only on insert, so an update may leave code out.
        @NotNull(operationFlags = {OperationFlag.Insert})
        private String code;
        @Phone(operationFlags = {OperationFlag.All})
        private String phone;
        // Min and max are given as strings; an age of 200 is refused with the range 1 to 120 in
        // the message.
        @Size(min = "1", max = "120", operationFlags = {OperationFlag.All})
        private Integer age;
        // Fills status with new on insert when the body leaves it out.
        @DefaultValue(value = "new", operationFlags = {OperationFlag.Insert})
        private String status;
        private String deptcode;
        private String depthead;
        // plg_member has no deptname column, so this value exists only in query results, copied
        // from plg_dept.name after the query runs.
        @ReferQuery(table = "plg_dept", query = "{'deptcode':'$deptcode','entId':1}", set = "{'deptname':'name'}", operationFlags = {OperationFlag.afterQuery})
        private String deptname;
    }

    @Data
    public static class Dept {
        private Long seqno;
        private Long entId;
        private String deptcode;
        @NotEmpty(operationFlags = {OperationFlag.Insert})
        private String name;
        private String head;
    }

    /**
     * The table name and the primary-key column seqno passed to the base class match the columns
     * created in tables.
     */
    public static class MemberService extends JDBCCompomentServiceImpl<Member> {
        public MemberService() {
            // The template is looked up by bean name when the service is constructed, so a bean
            // named StorageOperation must already exist when the Beans methods run.
            super(SpringContext.getBean("StorageOperation", FMybatisTemplate.class), "plg_member", "seqno");
        }

        /**
         * Both services send the pre-insert hook to onDefaultRowInsert with the same query and
         * update.
         */
        @Override
        protected Document onBeforeRowInsert(Query query, Update update) {
            return onDefaultRowInsert(query, update);
        }
    }

    public static class DeptService extends JDBCCompomentServiceImpl<Dept> {
        public DeptService() {
            super(SpringContext.getBean("StorageOperation", FMybatisTemplate.class), "plg_dept", "seqno");
        }

        @Override
        protected Document onBeforeRowInsert(Query query, Update update) {
            return onDefaultRowInsert(query, update);
        }
    }

    /**
     * The bean names plgMember and plgDept match the prefixes in the method parameter of the test
     * URLs and in the ReferService template.
     */
    static class Beans {
        @Bean
        MemberService plgMember() {
            return new MemberService();
        }

        @Bean
        DeptService plgDept() {
            return new DeptService();
        }
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * CREATE IF NOT EXISTS lets reruns reuse the tables, and the deletes give every test empty
     * tables, so unique-key checks and counts start from nothing.
     */
    @BeforeEach
    void tables() {
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS plg_member (seqno BIGINT PRIMARY KEY, entId BIGINT, code VARCHAR(20),"
                + " phone VARCHAR(20), age INT, status VARCHAR(10), deptcode VARCHAR(10), depthead VARCHAR(20))");
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS plg_dept (seqno BIGINT PRIMARY KEY, entId BIGINT, deptcode VARCHAR(10), name VARCHAR(20), head VARCHAR(20))");
        jdbcTemplate.execute("DELETE FROM plg_member");
        jdbcTemplate.execute("DELETE FROM plg_dept");
        // Seeds D1 with head Ann and name Sales, the values the refer plugins are expected to
        // copy.
        jdbcTemplate.execute("INSERT INTO plg_dept VALUES (1, 1, 'D1', 'Sales', 'Ann')");
    }

    /**
     * Posts the raw JSON body to plgMember.<method> with ent_id=1 and locale=en, matching the
     * English messages the tests look for, and parses the reply as a JSON object.
     */
    private JSONObject call(String method, String body) {
        return JSON.parseObject(rest.postForObject(URI.create("http://127.0.0.1:18089/rest?ent_id=1&locale=en&method=plgMember." + method), body, String.class));
    }

    @Test
    void verificationRefusesBrokenRulesAndFillsDefaults() {
        // No code is sent, so the insert-only null check on code refuses the row.
        assertThat(call("onInsert", "{\"phone\":\"13800000000\"}").getString("data")).contains("code fails its null check");
        assertThat(call("onInsert", "{\"code\":\"M1\",\"phone\":\"123\"}").getString("data")).contains("phone is not a valid phone number");
        assertThat(call("onInsert", "{\"code\":\"M1\",\"age\":200}").getString("data")).contains("The size of age must be between 1 and 120");
        // A valid row returns returncode 0; status was not sent, so the next check proves the
        // default was filled.
        assertThat(call("onInsert", "{\"code\":\"M1\",\"age\":30}").getString("returncode")).isEqualTo("0");
        assertThat(jdbcTemplate.queryForObject("SELECT status FROM plg_member WHERE code = 'M1'", String.class)).isEqualTo("new");
        URI dept = URI.create("http://127.0.0.1:18089/rest?ent_id=1&locale=en&method=plgDept.onInsert");
        // An empty string fails NotEmpty on Dept.name, through the plgDept service rather than
        // plgMember.
        assertThat(rest.postForObject(dept, "{\"deptcode\":\"D2\",\"name\":\"\"}", String.class)).contains("name must not be empty");
    }

    @Test
    void uniqueKeyRefusesRepeatsOnInsertAndUpdate() {
        // A successful insert returns the generated seqno inside data; both ids are kept for the
        // updates below.
        String first = call("onInsert", "{\"code\":\"U1\"}").getJSONObject("data").getString("seqno");
        String second = call("onInsert", "{\"code\":\"U2\"}").getJSONObject("data").getString("seqno");
        assertThat(call("onInsert", "{\"code\":\"U1\"}").getString("data")).contains("its unique key is repeated");
        // Moving the second row onto code U1 collides with the first row and is refused.
        assertThat(call("onUpdate", "{\"seqno\":" + second + ",\"code\":\"U1\"}").getString("data")).contains("its unique key is repeated");
        // The first row keeping its own code U1 is allowed, so the unique check leaves out the row
        // being updated.
        assertThat(call("onUpdate", "{\"seqno\":" + first + ",\"code\":\"U1\",\"age\":5}").getString("returncode")).isEqualTo("0");
        // An update that sends no code still passes the unique-key plugin.
        assertThat(call("onUpdate", "{\"seqno\":" + first + ",\"age\":6}").getString("returncode")).isEqualTo("0");
    }

    @Test
    void referPluginsFillFieldsFromTablesAndServices() {
        // Inserting with deptcode D1 sends D1 to plgDept.onQuery, and the found head Ann is stored
        // in depthead.
        call("onInsert", "{\"code\":\"R1\",\"deptcode\":\"D1\"}");
        assertThat(jdbcTemplate.queryForObject("SELECT depthead FROM plg_member WHERE code = 'R1'", String.class)).isEqualTo("Ann");
        // Query results come back under the table name plg_member; deptname is filled from
        // plg_dept.name although it has no column.
        JSONObject row = call("onQuery", "{\"code\":\"R1\"}").getJSONObject("data").getJSONArray("plg_member").getJSONObject(0);
        assertThat(row.getString("deptname")).isEqualTo("Sales");
    }

    @Test
    void aReferServiceCallEndsAtItsReadTimeout() throws Exception {
        // The socket listens on 18092 but never accepts or answers, so the second ReferService
        // connects and then waits; only its 300 ms read timeout can end the call within the 5 s
        // limit.
        try (ServerSocket silent = new ServerSocket(18092, 50, InetAddress.getLoopbackAddress())) {
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> call("onInsert", "{\"code\":\"T1\",\"deptcode\":\"D1\"}"));
        }
        // After the timed-out call the row is still stored with depthead Ann.
        assertThat(jdbcTemplate.queryForObject("SELECT depthead FROM plg_member WHERE code = 'T1'", String.class)).isEqualTo("Ann");
    }

    @Test
    void byUniqueKeyCallsFindTheRowByItsKeys() {
        call("onInsert", "{\"code\":\"K1\",\"age\":1}");
        // The /action endpoint takes entId rather than ent_id; the row is found by its code K1,
        // and its age changes from 1 to 7.
        rest.postForObject("/action?entId=1&method=plgMember.onUpdateByUniqueKeySingle", "{\"code\":\"K1\",\"age\":7}", String.class);
        assertThat(jdbcTemplate.queryForObject("SELECT age FROM plg_member WHERE code = 'K1'", Integer.class)).isEqualTo(7);
        // No row has code K2, so the update-insert call inserts one with age 3.
        rest.postForObject("/action?entId=1&method=plgMember.onUpdateInsertByUniqueKeySingle", "{\"code\":\"K2\",\"age\":3}", String.class);
        assertThat(jdbcTemplate.queryForObject("SELECT age FROM plg_member WHERE code = 'K2'", Integer.class)).isEqualTo(3);
        // Deletes by code alone, leaving a count of 0 for K1.
        rest.postForObject("/action?entId=1&method=plgMember.onDeleteByUniqueKeySingle", "{\"code\":\"K1\"}", String.class);
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM plg_member WHERE code = 'K1'", Integer.class)).isZero();
    }
}
