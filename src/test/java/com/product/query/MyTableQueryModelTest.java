/*
 * Checks that MyTableQueryModel turns the fields of a query object into SQL conditions on a small
 * tq_item table and returns the matching rows along with a total count. Each test starts from four
 * seeded rows, then fills ItemQuery objects whose annotations choose the form of each condition:
 * like, in-list, between, a greater-or-equal that reads its value from another field, or plain
 * equality. The ids helper runs a query and collects the ids in order. The static toUse...Value
 * helpers are checked directly against the SQL text they return.
 */
package com.product.query;

import static org.assertj.core.api.Assertions.assertThat;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calnotor.CalnotorApplication;
import com.product.storage.template.FMybatisTemplate;
import com.shiji.core.annotation.ModelProperty;
import com.shiji.core.enums.QueryUsed;
import com.shiji.core.sensor.query.builder.EntryImpl;

import java.util.List;

import lombok.Data;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * SQL built from a model of the test's own, run through mybatis.sql.select with its count (C8).
 */
@SpringBootTest(classes = CalnotorApplication.class)
@DirtiesContext
class MyTableQueryModelTest {

    /**
     * Results are mapped into Item, whose four fields match the four tq_item columns.
     */
    @Data
    public static class Item {
        private Long id;
        private String code;
        private String name;
        private Integer qty;
    }

    @Data
    @TableName("tq_item")
    public static class ItemQuery {
        /**
         * In the first test, the value "a" matches apple, apricot and avocado within the code
         * list.
         */
        @ModelProperty(queryType = QueryUsed.UseLike)
        private String name;
        /**
         * The template turns a comma list into an in-list, so "A,B,D" keeps rows 1, 2 and 4.
         */
        @TableField(condition = "code in [value]")
        private String code;
        /**
         * The condition goes to column qty, so "10,30" keeps qty 15 and 25, which are ids 2 and 3.
         */
        @TableField(value = "qty", condition = "qty between [value]")
        private String qtyRange;
        /**
         * The value for the comparison comes from minQty. The test leaves qty as an empty string
         * and sets minQty to 25, which returns ids 3 and 4.
         */
        @ModelProperty(queryType = QueryUsed.UseGreaterThanEqual, paramsField = "minQty")
        private String qty;
        /**
         * This field is the source named by paramsField above, not a column of its own.
         */
        private transient Integer minQty;
        /**
         * An id with no annotation becomes an equality match, so id 2 returns only row 2.
         */
        private Long id;
    }

    @Autowired
    FMybatisTemplate storageOperation;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @BeforeEach
    void rows() {
        // IF NOT EXISTS followed by DELETE gives every test the same four rows, even when earlier
        // tests ran in this context.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS tq_item (id BIGINT PRIMARY KEY, code VARCHAR(10), name VARCHAR(20), qty INT)");
        jdbcTemplate.execute("DELETE FROM tq_item");
        jdbcTemplate.execute("INSERT INTO tq_item VALUES (1, 'A', 'apple', 5), (2, 'B', 'apricot', 15), (3, 'C', 'banana', 25), (4, 'D', 'avocado', 35)");
    }

    private List<Long> ids(ItemQuery query) {
        // The ids keep the order of the returned rows, and the containsExactly checks depend on
        // that order.
        return new MyTableQueryModel().onQuery(storageOperation.getSqlSessionTemplate(), query, "id", "id", 0, 0, Item.class, null)
                .getValue().stream().map(Item::getId).toList();
    }

    @Test
    void aModelGivesRowsAndTotal() {
        ItemQuery query = new ItemQuery();
        query.setName("a");
        query.setCode("A,B,D");
        // Apple, apricot and avocado match. The key reports all 3, while paging leaves only
        // avocado in the value.
        EntryImpl<Long, List<Item>> page = new MyTableQueryModel().onQuery(storageOperation.getSqlSessionTemplate(), query, 2, 1, Item.class);
        assertThat(page.getKey()).isEqualTo(3);
        assertThat(page.getValue()).extracting(Item::getName).containsExactly("avocado");
    }

    @Test
    void eachFormMakesItsCondition() {
        ItemQuery between = new ItemQuery();
        between.setQtyRange("10,30");
        assertThat(ids(between)).containsExactly(2L, 3L);
        ItemQuery minimum = new ItemQuery();
        minimum.setQty("");
        minimum.setMinQty(25);
        assertThat(ids(minimum)).containsExactly(3L, 4L);
        ItemQuery exact = new ItemQuery();
        exact.setId(2L);
        assertThat(ids(exact)).containsExactly(2L);
        ItemQuery dollar = new ItemQuery();
        // "$1" goes into the in-list as a plain item and matches no code, so only id 1 comes back.
        dollar.setCode("A,$1");
        assertThat(ids(dollar)).containsExactly(1L);
        // Every value is quoted as a string, even a number: 3 becomes '3'. With the last flag set
        // to true, the like helper adds only a trailing %.
        assertThat(MyTableQueryModel.toUseInValue("qty", "1,2", false, false)).isEqualTo("qty in ('1','2')");
        assertThat(MyTableQueryModel.toUseBeetweenValue("qty", "1,2", false, false)).isEqualTo("qty between '1' AND '2'");
        assertThat(MyTableQueryModel.toUseLikeValue("name", "ap", false, true)).isEqualTo("name like 'ap%'");
        assertThat(MyTableQueryModel.toUseIsNullValue("name", null, false, true)).isEqualTo("name is null");
        assertThat(MyTableQueryModel.toUseNotNullValue("name", null, false, true)).isEqualTo("name is not null");
        assertThat(MyTableQueryModel.toUseGreaterThanValue("qty", 3, false, false)).isEqualTo("qty > '3'");
        assertThat(MyTableQueryModel.toUseLessThanValue("qty", 3, false, false)).isEqualTo("qty < '3'");
        // This helper produces a less-than-or-equal comparison.
        assertThat(MyTableQueryModel.toUseThanEqualValue("qty", 3, false, false)).isEqualTo("qty <= '3'");
    }
}
