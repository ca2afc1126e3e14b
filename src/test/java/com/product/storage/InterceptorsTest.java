/*
 * Runs the MyBatis interceptors end to end on three tables that are identical except for their
 * names. The range and slice rules come from Redis keys that each test writes and removeKeys
 * deletes. Each ItemService bean queries one table through the StorageOperation template, and the
 * shops helper runs a query for a ServiceSession and returns the sorted shopid values. The tests
 * cover data ranges keyed by the session's range id, station ranges, slice codes applied to reads,
 * inserts and deletes, and the organization-map reload through the action endpoint along with its
 * cron schedules.
 */
package com.product.storage;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.CalnotorApplication;
import com.product.component.JDBCCompomentServiceImpl;
import com.product.model.ServiceSession;
import com.product.storage.filter.DataRangeExecutorWrapper;
import com.product.storage.slice.filter.SliceBase;
import com.product.storage.slice.filter.standard.SliceBaseNew;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.SpringContext;

import java.util.Map;

import lombok.Data;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The MyBatis interceptors on a component of the test's own: data ranges (S1), station and module
 * ranges (S2), rule-based slicing (S3), the slice maps (S4) and their scheduled reloads (W4).
 */
@SpringBootTest(classes = CalnotorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"calnotor.auth=true", "defaultDataRangeExecutorType=2"})
@DirtiesContext
@Import(InterceptorsTest.Beans.class)
class InterceptorsTest {

    // Item mirrors the four columns that rows() creates in every table.
    @Data
    public static class Item {
        private Long seqno;
        private Long entId;
        private String shopid;
        private String slicecode;
    }

    // Each instance is bound to one table, with seqno passed as the key column name.
    public static class ItemService extends JDBCCompomentServiceImpl<Item> {
        public ItemService(String table) {
            // The template is fetched by bean name because this constructor runs inside a @Bean
            // method, not through field injection.
            super(SpringContext.getBean("StorageOperation", FMybatisTemplate.class), table, "seqno");
        }

        @Override
        protected Document onBeforeRowInsert(Query query, Update update) {
            return onDefaultRowInsert(query, update);
        }
    }

    // Three beans share the ItemService type, so Spring tells the autowired fields apart by
    // matching each field name to a bean name.
    static class Beans {
        @Bean
        ItemService rangeItems() {
            return new ItemService("rg_item");
        }

        @Bean
        ItemService shopItems() {
            return new ItemService("shop_item");
        }

        @Bean
        ItemService sliceItems() {
            return new ItemService("sl_item");
        }
    }

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    StringRedisTemplate redis;

    @Autowired
    ItemService rangeItems;

    @Autowired
    ItemService shopItems;

    @Autowired
    ItemService sliceItems;

    @Autowired
    SliceBaseNew sliceBaseNew;

    @Autowired
    @Qualifier("StorageOperation")
    FMybatisTemplate template;

    @Autowired
    ScheduledTaskHolder scheduled;

    @Autowired
    TestRestTemplate rest;

    @BeforeEach
    void rows() {
        // Every table gets the same rows: seqno 1 to 3 for ent 81, shops S1 to S3, and slice codes
        // P1, P1 and P2.
        for (String table : new String[] {"rg_item", "shop_item", "sl_item"}) {
            jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS " + table + " (seqno BIGINT PRIMARY KEY, entId BIGINT, shopid VARCHAR(10), slicecode VARCHAR(10))");
            jdbcTemplate.execute("DELETE FROM " + table);
            jdbcTemplate.execute("INSERT INTO " + table + " VALUES (1, 81, 'S1', 'P1'), (2, 81, 'S2', 'P1'), (3, 81, 'S3', 'P2')");
        }
        // Keys are also cleared before each test, so leftovers from an interrupted run cannot
        // change its results.
        removeKeys();
    }

    @AfterEach
    void removeKeys() {
        // Only the members and keys these tests add are removed; the rest of Redis is left alone.
        redis.opsForZSet().remove("datarangetableref", "r1");
        redis.opsForZSet().remove("posshop:log:update", "ORGR");
        redis.opsForSet().remove("DataRange:table:Ent81", "shop_item");
        redis.delete(java.util.List.of("datarangetableref:r1", "datarangeshopref:5", "DataRange:table:ent81:shop_item", "DataRange:Ent81:3:SHOP",
                "dbslice:tableconfig:sl_item", "dbslice:splitcodeconfig:ent_id:81", "posshop:log:ORGR"));
    }

    // The ent id 81, range id "5" and station 3 line up with the Redis keys the tests write, such
    // as datarangeshopref:5 and DataRange:Ent81:3:SHOP. The session is also stored in
    // SpringContext.
    private ServiceSession session(Boolean admin) {
        ServiceSession session = new ServiceSession();
        session.setEnt_id(81);
        session.setDataRangeId("5");
        session.setStationId(3L);
        session.setModuleCode("M1");
        session.setRoleAdmin(admin);
        SpringContext.putSession(session);
        return session;
    }

    private Object shops(ItemService service, ServiceSession session, String params) {
        // Reads the rows array stored under the service's collection name in the response data.
        JSONObject data = (JSONObject) service.onQuery(session, JSONObject.parseObject(params)).getData();
        return ((JSONArray) com.alibaba.fastjson.JSON.toJSON(data.get(service.getCollectionName()))).stream()
                .map(row -> ((JSONObject) row).getString("shopid")).sorted().toList();
    }

    @Test
    void dataRangesNarrowQueriesKeepingTheirOr() {
        // These keys register rg_item for range filtering on column shopid and let range 5 see S1
        // and S3.
        redis.opsForZSet().add("datarangetableref", "r1", 1);
        redis.opsForHash().putAll("datarangetableref:r1", Map.of("tableName", "rg_item", "type", "1", "columnName", "shopid"));
        redis.opsForSet().add("datarangeshopref:5", "S1", "S3");
        ServiceSession session = session(true);
        assertThat(shops(rangeItems, session, "{}")).isEqualTo(java.util.List.of("S1", "S3"));
        // S2 or S3 gives only S3. The range condition wraps the whole $or, not just its last
        // branch.
        assertThat(shops(rangeItems, session, "{\"$or\":[{\"shopid\":\"S2\"},{\"shopid\":\"S3\"}]}")).isEqualTo(java.util.List.of("S3"));
        // shop_item has no range entry, so all three rows come back.
        assertThat(shops(shopItems, session, "{}")).isEqualTo(java.util.List.of("S1", "S2", "S3"));
        // The context is set before calling the template directly. The aliased "rg_item b" is
        // still filtered.
        template.onSetContext(session);
        assertThat(template.select(new Query().with(Sort.by("b.shopid")), Map.class, "rg_item b", 0)).extracting(row -> row.get("shopid")).containsExactly("S1", "S3");
        DataRangeExecutorWrapper wrapper = new DataRangeExecutorWrapper();
        // The subquery in the select list also gets the IN filter. The set's order is not fixed,
        // so either order is accepted.
        assertThat(wrapper.onMySQLAnalyzeRequest("SELECT (SELECT MAX(shopid) FROM rg_item) AS s", session)).containsAnyOf("IN ('S1', 'S3')", "IN ('S3', 'S1')");
        // A statement that ends at WHERE cannot be analysed and raises IllegalStateException.
        assertThatThrownBy(() -> wrapper.onMySQLAnalyzeRequest("SELECT shopid FROM rg_item WHERE", session)).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void stationRangesNarrowOnlyNonAdminSessions() {
        // Station 3 may see only S2 through column shopid of shop_item.
        redis.opsForSet().add("DataRange:table:Ent81", "shop_item");
        redis.opsForHash().put("DataRange:table:ent81:shop_item", "SHOP", "shopid");
        redis.opsForSet().add("DataRange:Ent81:3:SHOP", "S2");
        assertThat(shops(shopItems, session(false), "{}")).isEqualTo(java.util.List.of("S2"));
        // The same query from an admin session returns all three rows unfiltered.
        assertThat(shops(shopItems, session(true), "{}")).isEqualTo(java.util.List.of("S1", "S2", "S3"));
    }

    @Test
    void slicingKeepsEachStatementToTheSessionsSplitCode() {
        // sl_item is sliced on column slicecode by the ent_id rule, and ent 81 maps to split code
        // P2.
        redis.opsForHash().putAll("dbslice:tableconfig:sl_item", Map.of("collection", "sl_item", "fieldname", "slicecode", "rule", "ent_id"));
        redis.opsForHash().putAll("dbslice:splitcodeconfig:ent_id:81", Map.of("ent_id", "81", "splitCode", "P2"));
        // The refresh has to run after the hashes are written, because the reads below expect the
        // new rule.
        sliceBaseNew.onRefreshSliceRedis();
        ServiceSession session = session(true);
        // Only row 3 has P2.
        assertThat(shops(sliceItems, session, "{}")).isEqualTo(java.util.List.of("S3"));
        sliceItems.onInsert(session, JSONObject.parseObject("{\"seqno\":4,\"shopid\":\"S4\"}"));
        sliceItems.onInsert(session, JSONObject.parseObject("{\"seqno\":5,\"shopid\":\"S5\",\"slicecode\":\"P9\"}"));
        // One insert has no slicecode and the other gives P9, but both rows are stored with the
        // session's P2.
        assertThat(jdbcTemplate.queryForList("SELECT slicecode FROM sl_item WHERE seqno IN (4, 5)", String.class)).containsExactly("P2", "P2");
        // A raw statement is filtered too. Only the sl_item subquery is narrowed to S3, S4 and S5,
        // so the join with shop_item leaves S3.
        assertThat(template.getSqlSessionTemplate().<Map<String, Object>>selectList("mybatis.sql.select", "SELECT shopid FROM shop_item WHERE shopid IN (SELECT shopid FROM sl_item)"))
                .extracting(row -> row.get("shopid")).containsExactly("S3");
        sliceItems.onDelete(session, JSONObject.parseObject("{\"seqno\":1}"));
        // Row 1 has P1, so the delete misses it and the count stays at 3 seeded plus 2 inserted.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM sl_item", Integer.class)).isEqualTo(5);
        // rg_item has neither a slice rule nor range keys, so all three rows come back.
        assertThat(shops(rangeItems, session, "{}")).isEqualTo(java.util.List.of("S1", "S2", "S3"));
    }

    @Test
    void refreshSplitconfigReloadsTheOrganizationMapAndReloadsAreScheduled() {
        redis.opsForZSet().add("posshop:log:update", "ORGR", 1);
        redis.opsForHash().putAll("posshop:log:ORGR", Map.of("organizationCode", "ORGR", "splitCode", "R1"));
        // The first refresh loads R1. After the hash changes to R2, the second refresh must
        // replace that value.
        rest.getForObject("/action?method=refresh.splitconfig", String.class);
        redis.opsForHash().put("posshop:log:ORGR", "splitCode", "R2");
        rest.getForObject("/action?method=refresh.splitconfig", String.class);
        assertThat(SliceBase.ORGANIZATION_MAP).containsEntry("ORGR", "R2");
        // Both cron schedules are registered: one daily at 01:01:00 and one hourly at minute 2.
        assertThat(scheduled.getScheduledTasks()).map(task -> task.getTask()).filteredOn(CronTask.class::isInstance)
                .map(task -> ((CronTask) task).getExpression()).contains("0 01 01 * * ?", "0 02 * * * ?");
    }
}
