/*
 * Registers a MyBatis-Plus service over a mapper and entity of the test's own and checks writes
 * and paged queries against table mp_goods. GoodsMapper is built by a MapperFactoryBean on the
 * application's SqlSessionFactory, and GoodsService is a plain bean over it. The table is created
 * and emptied before each test, and the single test checks results both through the service's
 * response data and through direct SQL.
 */
package com.product.mybatisplus;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calnotor.CalnotorApplication;
import com.product.model.BaseQueryModel;
import com.product.mybatisplus.component.MybatisPlusServiceImpl;
import com.product.mybatisplus.mapper.CommonMapper;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * A MyBatis-Plus service over a mapper and entity of the test's own (C6).
 */
@SpringBootTest(classes = CalnotorApplication.class, properties = "mybatis-plus.enable=true")
@DirtiesContext
@Import(MybatisPlusServiceTest.Beans.class)
class MybatisPlusServiceTest {

    @Data
    @EqualsAndHashCode(callSuper = true)
    @TableName("mp_goods")
    public static class Goods extends BaseQueryModel {
        @TableId
        private Long id;
        private String code;
        private Integer price;
        /**
         * The property goodsName maps to column goods_name, which tables add with ALTER when it is
         * missing.
         */
        @TableField("goods_name")
        private String goodsName;
    }

    public interface GoodsMapper extends CommonMapper<Goods> {
    }

    public static class GoodsService extends MybatisPlusServiceImpl<GoodsMapper, Goods> {
    }

    static class Beans {
        @Bean
        MapperFactoryBean<GoodsMapper> goodsMapper(SqlSessionFactory sqlSessionFactory) {
            MapperFactoryBean<GoodsMapper> mapper = new MapperFactoryBean<>(GoodsMapper.class);
            mapper.setSqlSessionFactory(sqlSessionFactory);
            return mapper;
        }

        @Bean
        GoodsService goodsService() {
            return new GoodsService();
        }
    }

    @Autowired
    GoodsService goods;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @BeforeEach
    void table() {
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS mp_goods (id BIGINT PRIMARY KEY, code VARCHAR(20), price INT)");
        // ADD COLUMN IF NOT EXISTS lets older copies of the table gain goods_name without failing
        // on reruns.
        jdbcTemplate.execute("ALTER TABLE mp_goods ADD COLUMN IF NOT EXISTS goods_name VARCHAR(20)");
        jdbcTemplate.execute("DELETE FROM mp_goods");
    }

    private Goods of(Long id, String code, Integer price) {
        Goods g = new Goods();
        g.setId(id);
        g.setCode(code);
        g.setPrice(price);
        return g;
    }

    /**
     * Converts the response data to JSON, which holds total_results and the rows under mp_goods.
     */
    private JSONObject page(Goods condition) {
        return (JSONObject) JSON.toJSON(goods.onQuery(condition).getData());
    }

    @Test
    void writesAndPagedQueries() {
        goods.onBatchInsert(List.of(of(1L, "A", 10), of(2L, "B", 20), of(3L, "B", 30)));
        // The insert has no id, so the generated one is read back from the response for the delete
        // below.
        String id = ((JSONObject) JSON.toJSON(goods.onInsert(of(null, "C", 40)).getData())).getString("id");
        Goods byCode = of(null, "B", null);
        byCode.setOrder_field("price");
        byCode.setOrder_direction("desc");
        // Code B matches prices 20 and 30; ordered descending, page_no 1 with size 1 returns 30,
        // so paging starts at 1 here.
        byCode.setPage_no(1);
        byCode.setPage_size(1);
        JSONObject result = page(byCode);
        assertThat(result.getLongValue("total_results")).isEqualTo(2);
        assertThat(result.getJSONArray("mp_goods").getJSONObject(0).getIntValue("price")).isEqualTo(30);
        // An empty condition counts all four rows.
        assertThat(page(new Goods()).getLongValue("total_results")).isEqualTo(4);
        Goods byName = new Goods();
        // Ordering names the property goodsName rather than the column, and the query still
        // answers with returncode 0.
        byName.setOrder_field("goodsName");
        assertThat(goods.onQuery(byName).getReturncode()).isEqualTo("0");
        // Saving id 1 with a null code changes only the price, so the row reads A11.
        goods.onSave(of(1L, null, 11));
        goods.onUpdate(of(2L, "B2", 21));
        goods.onDelete(of(Long.valueOf(id), null, null));
        // Batch save updates row 3 to B3/31 and inserts row 5 as E/50.
        goods.onBatchSave(List.of(of(3L, "B3", 31), of(5L, "E", 50)));
        goods.onSave(of(6L, "F", 60));
        // The row inserted without an id is gone, and each value is code followed by price, as in
        // B2 plus 21 giving B221.
        assertThat(jdbcTemplate.queryForList("SELECT CONCAT(code, price) FROM mp_goods ORDER BY id", String.class))
                .containsExactly("A11", "B221", "B331", "E50", "F60");
        // An update with no id is refused with returncode 10000.
        assertThat(goods.onUpdate(of(null, "X", 1)).getReturncode()).isEqualTo("10000");
    }
}
