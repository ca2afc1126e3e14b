/*
 * Runs with elasticsearch.enable=true and checks the index and document services against a Goods
 * entity mapped to index es_goods. Goods inherits paging and ordering fields from BaseQueryModel
 * and maps code as keyword, name as text and price as integer, which decides how findOne matches.
 * Before each test the index is dropped and created again, so every test starts with an empty
 * index. codes turns a ServiceResponse into JSON and collects the code of each hit listed under
 * the index name.
 */
package com.product.component.essearch;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.CalnotorApplication;
import com.product.model.BaseQueryModel;
import com.product.service.EsDataService;
import com.product.service.EsIndexService;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.annotation.Id;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.annotations.Field;
import org.springframework.data.elasticsearch.annotations.FieldType;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The index (E1) and document (E2) services against the Elasticsearch stand-in, with an entity of
 * the test's own.
 */
@SpringBootTest(classes = CalnotorApplication.class, properties = "elasticsearch.enable=true")
@DirtiesContext
class ElasticsearchTest {

    @Data
    @EqualsAndHashCode(callSuper = true)
    @Document(indexName = "es_goods")
    public static class Goods extends BaseQueryModel {
        @Id
        private String id;
        /**
         * Keyword values match exactly, so a search for lowercase a or c finds nothing for stored
         * A or C.
         */
        @Field(type = FieldType.Keyword)
        private String code;
        /**
         * Text is analysed into words, so a search for pear finds yellow pear.
         */
        @Field(type = FieldType.Text)
        private String name;
        @Field(type = FieldType.Integer)
        private Integer price;
    }

    @Autowired
    EsIndexService indexes;

    @Autowired
    EsDataService documents;

    private static Goods goods(String id, String code, String name, Integer price) {
        Goods goods = new Goods();
        goods.setId(id);
        goods.setCode(code);
        goods.setName(name);
        goods.setPrice(price);
        return goods;
    }

    @BeforeEach
    void freshIndex() {
        // The delete result is ignored because the index may not exist yet; creation must then
        // succeed.
        indexes.deleteIndex(Goods.class);
        assertThat(indexes.createIndex(Goods.class)).isTrue();
    }

    /**
     * Hits sit in the response data under the key es_goods, the index name.
     */
    private List<String> codes(Object response) {
        JSONObject data = (JSONObject) JSON.toJSON(((com.product.model.ServiceResponse) response).getData());
        return data.getJSONArray("es_goods").stream().map(g -> ((JSONObject) JSON.toJSON(g)).getString("code")).toList();
    }

    @Test
    void indexesAreCreatedDroppedAndRecreated() {
        assertThat(indexes.indexExists(Goods.class)).isTrue();
        documents.onSave(goods("1", "A", "red apple", 3));
        // reCreate leaves an empty index, so total_results is 0 although a document was saved just
        // before.
        assertThat(indexes.reCreate(Goods.class)).isTrue();
        assertThat(documents.findAll(new Goods()).getData()).extracting("total_results").isEqualTo(0L);
        documents.onSave(goods("1", "A", "red apple", 3));
        assertThat(documents.findOne(goods(null, "a", null, null))).isNull();
        assertThat(indexes.deleteIndex(Goods.class)).isTrue();
        assertThat(indexes.indexExists(Goods.class)).isFalse();
        // Deleting an index that is already gone returns false instead of throwing.
        assertThat(indexes.deleteIndex(Goods.class)).isFalse();
        // With no index, findAll and findById return null rather than throwing.
        assertThat(documents.findAll(new Goods())).isNull();
        assertThat(documents.findById(new Goods(), "1")).isNull();
    }

    @Test
    void documentsAreSavedFoundUpdatedAndDeleted() {
        assertThat(documents.onSave(goods("1", "A", "red apple", 3))).isTrue();
        assertThat(documents.onBatchSave(List.of(goods("2", "B", "green apple", 5), goods("3", "C", "yellow pear", 4)))).isTrue();
        assertThat(documents.findById(new Goods(), "2").getName()).isEqualTo("green apple");
        assertThat(documents.findOne(goods(null, null, "pear", null)).getCode()).isEqualTo("C");
        assertThat(documents.findOne(goods(null, "c", null, null))).isNull();
        // Every set criterion must match: code A with the word pear matches no document.
        assertThat(documents.findOne(goods(null, "A", "pear", null))).isNull();
        assertThat(codes(documents.findAll(new Goods()))).containsExactlyInAnyOrder("A", "B", "C");
        // The word apple matches A (price 3) and B (price 5); ordered by price descending, the
        // first page of size 1 holds B, so page_no starts at 0 here.
        Goods page = goods(null, null, "apple", null);
        page.setOrder_field("price");
        page.setOrder_direction("desc");
        page.setPage_no(0);
        page.setPage_size(1);
        assertThat(codes(documents.findByPage(page))).containsExactly("B");
        // total_results counts both matches, not just the one returned on the page.
        assertThat(documents.findByPage(page).getData()).extracting("total_results").isEqualTo(2L);
        assertThat(documents.onUpdate(goods("1", "A", "red apple", 9))).isTrue();
        assertThat(documents.onBatchUpdate(List.of(goods("3", "C", "ripe pear", 1)))).isTrue();
        // A document with no id makes the batch update return false.
        assertThat(documents.onBatchUpdate(List.of(goods(null, "D", "plum", 1)))).isFalse();
        assertThat(documents.findById(new Goods(), "1").getPrice()).isEqualTo(9);
        assertThat(documents.findOne(goods(null, null, "ripe", null)).getId()).isEqualTo("3");
        // Deletes take the index name and the id rather than an entity.
        assertThat(documents.onDelete("es_goods", "1")).isTrue();
        assertThat(documents.onBatchDelete("es_goods", List.of("2", "3"))).isTrue();
        assertThat(codes(documents.findAll(new Goods()))).isEmpty();
    }
}
