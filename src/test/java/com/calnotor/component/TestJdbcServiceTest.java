/*
 * Checks testJdbc1 on mydata.myuser in two ways: through the /rest endpoint as tenant 7 with user
 * 3 and English messages, and through direct Java calls with the session put in SpringContext.
 * Before each test, rows() resets tenants 7 and 8 to five known rows so results can be traced
 * exactly. Rows 1 to 4, with codes C1, C2, C3 and X4, belong to tenant 7, and row 5 belongs to
 * tenant 8. codes() runs a query and returns each row's code in the order answered.
 */
package com.calnotor.component;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.CalnotorApplication;
import com.calnotor.model.TestModel;
import com.product.model.ServiceSession;
import com.product.util.SpringContext;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * testJdbc1 on mydata.myuser (C1): over HTTP as a client calls it, and its Java calls as a
 * service author makes them.
 */
@SpringBootTest(classes = CalnotorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class TestJdbcServiceTest {

    @Autowired
    TestRestTemplate rest;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    TestJdbcServiceImpl testJdbc1;

    @BeforeEach
    void rows() {
        jdbcTemplate.execute("DELETE FROM mydata.myuser WHERE entId IN (7, 8)");
        jdbcTemplate.execute("INSERT INTO mydata.myuser (seqno, entId, code, name) VALUES (1, 7, 'C1', 'ann'), (2, 7, 'C2', 'bob'),"
                + " (3, 7, 'C3', 'cid'), (4, 7, 'X4', 'dan'), (5, 8, 'C5', 'eve')");
    }

    private JSONObject call(String method, String body) {
        // Tenant, user id and user name travel as URL parameters; creator and editor later show
        // the user id 3.
        return JSON.parseObject(rest.postForObject(URI.create(rest.getRootUri() + "/rest?ent_id=7&user_id=3&user_name=u3&locale=en&method=testJdbc1." + method), body, String.class));
    }

    private List<String> codes(String body) {
        JSONArray rows = call("onQuery", body).getJSONObject("data").getJSONArray("mydata.myuser");
        return rows.stream().map(r -> ((JSONObject) r).getString("code")).toList();
    }

    @Test
    void queryFollowsTheCriteriaGrammarOrderAndPaging() {
        // Query keys are column names and their values are criteria; tenant 8's row C5 never
        // appears, since the session is tenant 7.
        assertThat(codes("{\"name\":\"bob\"}")).containsExactly("C2");
        // A comma list for name matches either name, while the same form for code below matches
        // nothing; an array matches each listed code.
        assertThat(codes("{\"name\":\"ann,cid\",\"order_field\":\"seqno\"}")).containsExactly("C1", "C3");
        assertThat(codes("{\"code\":\"C1,C2\"}")).isEmpty();
        assertThat(codes("{\"code\":[\"C1\",\"C2\"],\"order_field\":\"seqno\"}")).containsExactly("C1", "C2");
        // seqno above 1 and at most 3, with code like C, leaves rows 2 and 3.
        assertThat(codes("{\"seqno\":{\">\":1,\"<=\":3},\"code\":{\"like\":\"C\"},\"order_field\":\"seqno\"}")).containsExactly("C2", "C3");
        // $or takes a list of criteria objects and matches rows that meet any one of them.
        assertThat(codes("{\"$or\":[{\"code\":\"C1\"},{\"name\":\"dan\"}],\"order_field\":\"seqno\"}")).containsExactly("C1", "X4");
        // Tenant 7's codes in descending order are X4, C3, C2, C1; with three per page, page 2
        // starts with C1, and fields limits each row to seqno and code.
        JSONObject page = call("onQuery", "{\"order_field\":\"code\",\"order_direction\":\"desc\",\"page_no\":2,\"page_size\":3,\"fields\":\"seqno,code\"}").getJSONObject("data");
        // total_results counts all matching rows, not just the page.
        assertThat(page.getLongValue("total_results")).isEqualTo(4);
        assertThat(page.getJSONArray("mydata.myuser").getJSONObject(0)).containsOnlyKeys("seqno", "code").containsEntry("code", "C1");
        // A request for another tenant is refused, with the message in data.
        assertThat(call("onQuery", "{\"entId\":8}").getString("data")).contains("The tenant 8 of the request is not the tenant 7 of the session");
    }

    @Test
    void queryTakesOnlyColumnNamesAndAnswersEmptyRows() {
        jdbcTemplate.update("UPDATE mydata.myuser SET name = NULL WHERE seqno = 1");
        // Asking only for a column that is NULL still answers the row.
        assertThat(call("onQuery", "{\"code\":\"C1\",\"fields\":\"name\"}").getJSONObject("data").getJSONArray("mydata.myuser")).hasSize(1);
        // Only column names are accepted as keys and as order_field, so a key holding SQL text and
        // a subquery given as the order are both refused.
        assertThat(call("onQuery", "{\"$or\":{\"code\":\"x\",\"1=1)))) OR ((((1\":\"1\"}}").getString("returncode")).isNotEqualTo("0");
        assertThat(call("onQuery", "{\"order_field\":\"(SELECT 1)\"}").getString("returncode")).isNotEqualTo("0");
        // Every unknown name in fields is listed in the message.
        assertThat(call("onQuery", "{\"fields\":\"bad,nosuch\"}").getString("data")).endsWith("fields names fields that do not exist: bad,nosuch");
    }

    @Test
    void writesSetKeysTenantAndAuditFields() {
        String seqno = call("onInsert", "{\"code\":\"N1\"}").getJSONObject("data").getString("seqno");
        // entId comes from the session's tenant, creator and editor come from user_id 3, and
        // createdate is filled.
        assertThat(jdbcTemplate.queryForMap("SELECT entId, creator, editor, createdate FROM mydata.myuser WHERE seqno = " + seqno))
                .containsEntry("entId", 7L).containsEntry("creator", "3").containsEntry("editor", "3").doesNotContainEntry("createdate", null);
        // An array under the table name inserts several rows and answers their keys, including the
        // given 33.
        assertThat(call("onInsert", "{\"mydata.myuser\":[{\"code\":\"N2\"},{\"code\":\"N3\",\"seqno\":33}]}").getJSONArray("data")).hasSize(2).contains(33);
        call("onUpdate", "{\"seqno\":1,\"name\":\"ann2\"}");
        // An update without seqno is refused with this message.
        assertThat(call("onUpdate", "{\"name\":\"nokey\"}").getString("data")).isEqualTo("The key seqno is missing for the update");
        // seqno 99 does not exist, so this update inserts it with code UP.
        call("onUpdate", "{\"seqno\":99,\"code\":\"UP\"}");
        call("onDelete", "{\"seqno\":2}");
        // One onSave call inserts S1, updates row 3 and deletes row 4.
        call("onSave", "{\"mydata.myuser\":[{\"_flag\":\"I\",\"code\":\"S1\"},{\"_flag\":\"U\",\"seqno\":3,\"name\":\"cid2\"},{\"_flag\":\"D\",\"seqno\":4}]}");
        // Of C1, C2, C3 and X4, the delete removed C2 and onSave removed X4, leaving C1 and C3
        // plus N1, N2, N3, S1 and UP from the inserts.
        assertThat(jdbcTemplate.queryForList("SELECT code FROM mydata.myuser WHERE entId = 7 ORDER BY code", String.class))
                .containsExactly("C1", "C3", "N1", "N2", "N3", "S1", "UP");
        assertThat(jdbcTemplate.queryForList("SELECT name FROM mydata.myuser WHERE seqno IN (1, 3) ORDER BY seqno", String.class)).containsExactly("ann2", "cid2");
        // view reads row 99 back by its key.
        assertThat(call("view", "{\"seqno\":99}").getJSONObject("data").getJSONObject("mydata.myuser").getString("code")).isEqualTo("UP");
    }

    @Test
    void javaCallsCountAggregateAndBatch() throws Exception {
        ServiceSession session = new ServiceSession();
        session.setEnt_id(7);
        // Java calls take no URL parameters, so the tenant comes from this session.
        SpringContext.putSession(session);
        JSONObject ent7 = JSONObject.parseObject("{\"entId\":7}");
        // Rows 2 and 3 get name a and rows 1 and 4 get name b, to test a two-field sort.
        jdbcTemplate.update("UPDATE mydata.myuser SET name = IF(seqno IN (2, 3), 'a', 'b') WHERE entId = 7");
        // order_field and order_direction pair by position, name ascending then seqno descending,
        // which gives 3, 2 under a and 4, 1 under b.
        JSONObject hinted = (JSONObject) JSON.toJSON(testJdbc1.onQueryWithHint(session,
                JSONObject.parseObject("{\"order_field\":\"name,seqno\",\"order_direction\":\"asc,desc\"}"), true).getData());
        assertThat(hinted.getJSONArray("mydata.myuser").stream().map(r -> (String) ((Map<?, ?>) r).get("code"))).containsExactly("C3", "C2", "X4", "C1");
        assertThat(testJdbc1.count(ent7)).isEqualTo(4);
        // Rows 2 to 4 are C2, C3 and X4; only C2 and C3 lie from C up to D, so the count is 2.
        assertThat(testJdbc1.count(JSONObject.parseObject("{\"seqno\":{\">\":1,\"<=\":4},\"code\":{\">=\":\"C\",\"<\":\"D\"}}"))).isEqualTo(2);
        // Over seqno 1 to 4, max is 4, min is 1, sum is 10 and the average is 10 / 4 = 2.5.
        assertThat(((Number) testJdbc1.max(ent7, "seqno")).intValue()).isEqualTo(4);
        assertThat(((Number) testJdbc1.min(ent7, "seqno")).intValue()).isEqualTo(1);
        assertThat(((Number) testJdbc1.sum(ent7, "seqno")).intValue()).isEqualTo(10);
        assertThat(((Number) testJdbc1.avg(ent7, "seqno")).doubleValue()).isEqualTo(2.5);
        TestModel a = new TestModel();
        a.setSeqno(71L);
        a.setEntId(7L);
        a.setCode("B1");
        TestModel b = new TestModel();
        b.setEntId(7L);
        b.setCode("B2");
        // a comes with seqno 71 and b without one; both are inserted, which takes tenant 7 from 4
        // rows to 6.
        testJdbc1.batchInsert(List.of(a, b));
        a.setName("batched");
        // batchUpdateByIds updates by key and answers the number of rows changed, here 1.
        assertThat(testJdbc1.batchUpdateByIds(List.of(a))).isEqualTo(1);
        assertThat(testJdbc1.dataQueryById(71L).getName()).isEqualTo("batched");
        assertThat(testJdbc1.count(ent7)).isEqualTo(6);
    }
}
