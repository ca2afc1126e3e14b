/*
 * Drives testRedis1 over HTTP as tenant 901, together with ttlRedis, a second service local to the
 * test. It checks lookups by the code index, by key and by page, then update, upsert, delete and
 * key expiry. Before each test, clean() deletes every key starting with 901:, the prefix under
 * which the test expects rows as 901:table:seqno and index sets as 901:table:code:value.
 */
package com.calnotor.component;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.CalnotorApplication;

import java.net.URI;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * testRedis1 over HTTP on redis-server (C3): the index field code, the key, paging, upsert, TTL.
 */
@SpringBootTest(classes = CalnotorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
@Import(RedisComponentTest.Beans.class)
class RedisComponentTest {

    /**
     * ttlRedis stores rows under table ttluser keyed by seqno, indexes code, and keeps each row
     * for 600 seconds.
     */
    static class Beans {
        @Bean
        MyRedisServiceImpl ttlRedis() {
            MyRedisServiceImpl service = new MyRedisServiceImpl("ttluser", "seqno");
            service.setIndexFields(Arrays.asList("code"));
            service.setKeepSeconds(600);
            return service;
        }
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    StringRedisTemplate redis;

    @BeforeEach
    void clean() {
        redis.delete(redis.keys("901:*"));
    }

    private JSONObject call(String method, String body) {
        return JSON.parseObject(rest.postForObject(URI.create(rest.getRootUri() + "/rest?ent_id=901&user_id=5&method=" + method), body, String.class));
    }

    private JSONObject query(String body) {
        return call("testRedis1.onQuery", body).getJSONObject("data");
    }

    @Test
    void testRedis1FindsRowsByIndexFieldKeyAndPage() {
        for (String code : new String[] {"A", "B", "C"}) {
            // seqno is the code's hashCode, so A, B and C get 65, 66 and 67.
            call("testRedis1.onInsert", "{\"seqno\":" + code.hashCode() + ",\"code\":\"" + code + "\"}");
        }
        assertThat(query("{\"code\":\"B\"}").getJSONArray("myuser").getJSONObject(0).getString("seqno")).isEqualTo(String.valueOf("B".hashCode()));
        assertThat(query("{\"seqno\":" + "C".hashCode() + "}").getJSONArray("myuser").getJSONObject(0).getString("code")).isEqualTo("C");
        // Three rows at two per page leave one row on page 2, expected to be C, while
        // total_results still counts all three.
        JSONObject page = query("{\"page_no\":2,\"page_size\":2}");
        assertThat(page.getLongValue("total_results")).isEqualTo(3);
        assertThat(page.getJSONArray("myuser").getJSONObject(0).getString("code")).isEqualTo("C");
        // The index set for code A holds the one seqno, 65, as a string.
        assertThat(redis.opsForSet().members("901:myuser:code:A")).containsExactly(String.valueOf("A".hashCode()));
    }

    @Test
    void updateReindexesUpsertInsertsAndDeleteRemoves() {
        call("testRedis1.onInsert", "{\"seqno\":11,\"code\":\"A\",\"name\":\"x\"}");
        // Changing code from A to Z must drop the row from A's index and add it to Z's; the name x
        // is kept because the update leaves it out.
        call("testRedis1.onUpdate", "{\"seqno\":11,\"code\":\"Z\"}");
        assertThat(query("{\"code\":\"A\"}").getJSONArray("myuser")).isEmpty();
        assertThat(query("{\"code\":\"Z\"}").getJSONArray("myuser").getJSONObject(0).getString("name")).isEqualTo("x");
        // seqno 12 does not exist yet, so this update inserts it.
        call("testRedis1.onUpdate", "{\"seqno\":12,\"code\":\"N\"}");
        assertThat(query("{\"code\":\"N\"}").getJSONArray("myuser")).hasSize(1);
        call("testRedis1.onDelete", "{\"seqno\":11}");
        assertThat(query("{}").getLongValue("total_results")).isEqualTo(1);
        // After the delete, row 11's key is gone and only row 12 is left.
        assertThat(redis.hasKey("901:myuser:11")).isFalse();
    }

    @Test
    void keepSecondsSetsTheRowsTimeToLive() {
        call("ttlRedis.onInsert", "{\"seqno\":21,\"code\":\"T\"}");
        // getExpire gives the seconds left, between 1 and the 600 set, and -2 for a key that does
        // not exist, which shows the row went only to ttluser.
        assertThat(redis.getExpire("901:ttluser:21")).isBetween(1L, 600L);
        assertThat(redis.getExpire("901:myuser:21")).isEqualTo(-2L);
    }
}
