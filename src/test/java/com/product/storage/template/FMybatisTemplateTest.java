/*
 * Checks that the template turns Spring Data MongoDB Query, Criteria and Update objects into SQL
 * on a five-row fmt_item table. rows() inserts through template.insert itself, so every test also
 * depends on insert returning 1 for each row. ids collects the id column of a select as longs. The
 * tests cover criteria operators, sort, skip, limit, field selection, mapping one row into Item,
 * count, a SUM aggregate, and the row counts that update and delete return.
 */
package com.product.storage.template;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.shiji.core.enums.AggregateFunc;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The translation of Query and Update into SQL, run on MariaDB.
 */
@DirtiesContext
@SpringBootTest(classes = com.calnotor.CalnotorApplication.class)
class FMybatisTemplateTest {
    private static final String TABLE = "fmt_item";

    @Autowired
    @Qualifier("StorageOperation")
    FMybatisTemplate template;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @BeforeEach
    void rows() {
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (id BIGINT PRIMARY KEY, code VARCHAR(20), qty INT, note VARCHAR(20))");
        jdbcTemplate.execute("DELETE FROM " + TABLE);
        // The seeded rows are ids 1 to 5, codes C1 to C5 and qty 10 to 50. Even ids get a null
        // note; odd ids get a note containing an apostrophe, which exercises quote handling on
        // insert and on match.
        for (int i = 1; i <= 5; i++) {
            JSONObject row = new JSONObject();
            row.put("id", i);
            row.put("code", "C" + i);
            row.put("qty", i * 10);
            row.put("note", i % 2 == 0 ? null : "odd'" + i);
            assertThat(template.insert(row, TABLE, 0)).isEqualTo(1);
        }
    }

    private List<Long> ids(Query query) {
        // The id is read through Number so the check does not depend on which numeric class the
        // map holds.
        return template.select(query, Map.class, TABLE, 0).stream().map(r -> ((Number) r.get("id")).longValue()).toList();
    }

    @Test
    void criteriaBecomeConditions() {
        assertThat(ids(new Query(Criteria.where("code").is("C2")))).containsExactly(2L);
        // Id 9 does not exist, so only 1 and 3 match.
        assertThat(ids(new Query(Criteria.where("id").in(1, 3, 9)))).containsExactlyInAnyOrder(1L, 3L);
        assertThat(ids(new Query(Criteria.where("id").nin(1, 3)))).containsExactlyInAnyOrder(2L, 4L, 5L);
        // Both bounds on one field apply together: qty 30 and 40, which are ids 3 and 4.
        assertThat(ids(new Query(Criteria.where("qty").gt(20).lte(40)))).containsExactlyInAnyOrder(3L, 4L);
        // The pattern uses %, and all three odd notes match it.
        assertThat(ids(new Query(Criteria.where("note").regex("odd'%")))).containsExactlyInAnyOrder(1L, 3L, 5L);
        // exists(false) matches the null notes of ids 2 and 4.
        assertThat(ids(new Query(Criteria.where("note").exists(false)))).containsExactlyInAnyOrder(2L, 4L);
        // This keeps ids 2 to 5 and qty 10 or 20, which leaves only id 2.
        assertThat(ids(new Query(Criteria.where("code").ne("C1").and("qty").lt(30)))).containsExactly(2L);
        // The OR gives ids 1 and 5, and the added qty > 10 removes id 1, whose qty is 10.
        assertThat(ids(new Query(new Criteria().orOperator(Criteria.where("id").is(1), Criteria.where("code").is("C5")))
                .addCriteria(Criteria.where("qty").gt(10)))).containsExactly(5L);
    }

    @Test
    void sortFieldsAndPaging() {
        // Sorting by qty descending gives C5, C4, C3, C2, C1. Skipping one and taking two leaves
        // C4 and C3.
        Query query = new Query().with(Sort.by(Sort.Direction.DESC, "qty")).skip(1).limit(2);
        query.fields().include("id").include("code");
        List<Map> rows = template.select(query, Map.class, TABLE, 0);
        assertThat(rows).extracting(r -> r.get("code")).containsExactly("C4", "C3");
        // With fields included, a row carries only id and code.
        assertThat(rows.get(0)).containsOnlyKeys("id", "code");
        Item item = template.selectOne(new Query(Criteria.where("id").is(3)), Item.class, TABLE, 0);
        assertThat(item.getCode()).isEqualTo("C3");
        // Qty 30, 40 and 50 give a count of 3.
        assertThat(template.count(new Query(Criteria.where("qty").gte(30)), TABLE, 0, Item.class)).isEqualTo(3);
        // The sum is 10 + 20 + 30 + 40 + 50 = 150.
        assertThat(((Number) template.aggregateCalc(new Query(), TABLE, 0, Item.class, "qty", AggregateFunc.SUM)).intValue()).isEqualTo(150);
    }

    @Test
    void updatesAndDeletesCountTheirRows() {
        // The update sets note and increments qty by 1 in the same statement.
        Update update = new Update().set("note", "x").inc("qty", 1);
        assertThat(template.update(new Query(Criteria.where("id").lte(2)), update, TABLE, 0)).isEqualTo(2);
        // Id 2 goes from qty 20 to 21.
        assertThat(template.selectOne(new Query(Criteria.where("id").is(2)), Item.class, TABLE, 0).getQty()).isEqualTo(21);
        assertThat(template.update(new Query(Criteria.where("id").is(99)), update, TABLE, 0)).isZero();
        // Ids 4 and 5 are deleted, which leaves 3 rows.
        assertThat(template.delete(new Query(Criteria.where("id").gt(3)), TABLE, 0)).isEqualTo(2);
        assertThat(template.count(new Query(), TABLE, 0, Item.class)).isEqualTo(3);
    }

    /**
     * Item has only id, code and qty, with primitive types. selectOne and count map rows into it.
     */
    public static class Item {
        private long id;
        private String code;
        private int qty;

        public long getId() { return id; }
        public void setId(long id) { this.id = id; }
        public String getCode() { return code; }
        public void setCode(String code) { this.code = code; }
        public int getQty() { return qty; }
        public void setQty(int qty) { this.qty = qty; }
    }
}
