/*
 * Drives testMongo1 over HTTP as tenant 53 through the /rest endpoint on a random port. It also
 * checks mgoMember, a Mongo component local to the test whose Member type carries a unique key on
 * code. call() posts a JSON body for a method name and returns the raw answer, and rows() reads
 * the myuser array from a query's data. clean() runs before and after each test and removes only
 * this test's documents: tenant 53 in myuser, the whole mgo_member collection, and the CARDFLAG
 * documents tagged with this test's name.
 */
package com.calnotor.component;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.CalnotorApplication;
import com.product.annotation.UniqueKey;
import com.product.component.MongoCompomentServiceImpl;
import com.product.service.OperationFlag;

import java.net.URI;

import lombok.Data;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.test.annotation.DirtiesContext;

/**
 * testMongo1 over HTTP on the MongoDB stand-in (C2), and the unique key of a Mongo component (V2).
 */
@SpringBootTest(classes = CalnotorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
@Import(MongoComponentTest.Beans.class)
class MongoComponentTest {

    /**
     * Within mgo_member, code may not repeat on insert or update, and seqno is the primary key.
     */
    @UniqueKey(table = "mgo_member", keys = {"code"}, primaryKey = "seqno", operationFlags = {OperationFlag.Insert, OperationFlag.Update})
    @Data
    public static class Member {
        private Long seqno;
        private Long entId;
        private String code;
        private String name;
    }

    public static class MemberService extends MongoCompomentServiceImpl<Member> {
        public MemberService() {
            super(null, "mgo_member", "seqno");
        }
    }

    /**
     * The bean name mgoMember is the prefix used in the method parameter of the requests below.
     */
    static class Beans {
        @Bean
        MemberService mgoMember() {
            return new MemberService();
        }
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    MongoTemplate mongoTemplate;

    @BeforeEach
    @AfterEach
    void clean() {
        mongoTemplate.remove(new Query(Criteria.where("entId").is(53)), "myuser");
        mongoTemplate.dropCollection("mgo_member");
        mongoTemplate.remove(new Query(Criteria.where("test").is("MongoComponentTest")), "CARDFLAG");
    }

    private String call(String method, String body) {
        return rest.postForObject(URI.create(rest.getRootUri() + "/rest?ent_id=53&user_id=5&method=" + method), body, String.class);
    }

    private JSONArray rows(String body) {
        return JSON.parseObject(call("testMongo1.onQuery", body)).getJSONObject("data").getJSONArray("myuser");
    }

    @Test
    void testMongo1AnswersItsCalls() {
        // The new seqno is read from the insert answer, so the update and save below can address
        // this row.
        String a1 = JSON.parseObject(call("testMongo1.onInsert", "{\"code\":\"A1\",\"name\":\"x\"}")).getJSONObject("data").getString("seqno");
        call("testMongo1.onInsert", "{\"code\":\"A2\",\"name\":\"y\"}");
        assertThat(rows("{\"code\":\"A1\"}")).extracting(r -> ((JSONObject) r).getString("name")).containsExactly("x");
        // like with A matches both codes, while %2 matches only A2.
        assertThat(rows("{\"code\":{\"like\":\"A\"}}")).hasSize(2);
        assertThat(rows("{\"code\":{\"like\":\"%2\"}}")).extracting(r -> ((JSONObject) r).getString("code")).containsExactly("A2");
        // Sorted descending, the codes are A2, A1, so page 2 of size 1 holds A1.
        assertThat(rows("{\"order_field\":\"code\",\"order_direction\":\"desc\",\"page_no\":2,\"page_size\":1}"))
                .extracting(r -> ((JSONObject) r).getString("code")).containsExactly("A1");
        // The update by seqno changes only name, and the row is then found by name z.
        call("testMongo1.onUpdate", "{\"seqno\":" + a1 + ",\"name\":\"z\"}");
        assertThat(rows("{\"name\":\"z\"}")).hasSize(1);
        call("testMongo1.onSave", "{\"myuser\":[{\"_flag\":\"I\",\"code\":\"A3\"},{\"_flag\":\"D\",\"seqno\":" + a1 + "}]}");
        call("testMongo1.onDelete", "{\"code\":\"A2\"}");
        assertThat(rows("{}")).extracting(r -> ((JSONObject) r).getString("code")).containsExactly("A3");
        // onTesta echoes the body after a fixed prefix.
        assertThat(call("testMongo1.onTesta", "{\"a\":1}")).isEqualTo("你的Mongo请求参数是:{\"a\":1}");
    }

    @Test
    void onTestbCountsOnlyTheNumberOne() {
        // Other CARDFLAG documents may exist, so the count is taken first; the number after the
        // fixed label is kept by stripping everything up to it.
        long before = Long.parseLong(call("testMongo1.onTestb", "{}").replaceAll(".*记录数为:", ""));
        // Of these four values, only the two integer 1s are expected to count; the string "1" and
        // 2 do not, so the count rises by 2.
        for (Object phKey : new Object[] {1, 1, "1", 2}) {
            mongoTemplate.insert(new Document("ph_key", phKey).append("test", "MongoComponentTest"), "CARDFLAG");
        }
        assertThat(call("testMongo1.onTestb", "{}")).endsWith("记录数为:" + (before + 2));
    }

    @Test
    void uniqueKeyRefusesARepeatedCode() {
        String body = "{\"code\":\"U1\"}";
        // locale=en makes the refusal come in English so its text can be matched; /rest takes
        // ent_id, while /action below takes entId.
        assertThat(rest.postForObject("/rest?ent_id=1&locale=en&method=mgoMember.onInsert", body, String.class)).contains("\"returncode\":\"0\"");
        assertThat(rest.postForObject("/rest?ent_id=1&locale=en&method=mgoMember.onInsert", body, String.class)).contains("its unique key is repeated");
        // The refused insert left no second document.
        assertThat(mongoTemplate.getCollection("mgo_member").countDocuments()).isEqualTo(1);
        // Updating by the unique key finds the row by code U1 without a seqno.
        assertThat(rest.postForObject("/action?entId=1&method=mgoMember.onUpdateByUniqueKeySingle", "{\"code\":\"U1\",\"name\":\"n\"}", String.class))
                .contains("\"returncode\":\"0\"");
        // U2 does not exist, so this call inserts it, and the stored document gets a seqno.
        rest.postForObject("/action?entId=1&method=mgoMember.onUpdateInsertByUniqueKeySingle", "{\"code\":\"U2\",\"name\":\"m\"}", String.class);
        assertThat(mongoTemplate.findOne(new Query(Criteria.where("code").is("U2")), Document.class, "mgo_member").get("seqno")).isNotNull();
    }
}
