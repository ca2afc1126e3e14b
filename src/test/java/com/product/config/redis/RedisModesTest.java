/*
 * Starts the application once for each Redis connection mode, each in its own nested context
 * chosen by redis.connection.mode: the default standalone, cluster, and the value false for
 * sentinel. Every mode runs roundTrip, which inserts a record for entity 902, expects exactly one
 * match when querying by code, and deletes it again. The standalone context also checks that a
 * message on shardingQueue reloads SliceBase.ORGANIZATION_MAP from Redis and that data range
 * categories are read from a Redis set.
 */
package com.product.config.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.CalnotorApplication;
import com.calnotor.component.MyRedisServiceImpl;
import com.product.component.AuthorityBaseServiceImpl;
import com.product.model.ServiceSession;
import com.product.storage.slice.filter.SliceBase;

import java.util.Map;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.CacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The service in each Redis mode: single (R1, with pub/sub R3 and the data ranges S5), cluster
 * (R2) and sentinel (R4); testRedis1 writes and reads in each.
 */
class RedisModesTest {

    /**
     * The delete at the end leaves nothing behind, so the next mode's query again counts exactly
     * one record.
     */
    static void roundTrip(MyRedisServiceImpl testRedis1) {
        ServiceSession session = new ServiceSession();
        session.setEnt_id(902);
        testRedis1.onInsert(session, JSONObject.parseObject("{\"seqno\":31,\"code\":\"M\"}"));
        JSONObject found = (JSONObject) testRedis1.onQuery(session, JSONObject.parseObject("{\"code\":\"M\"}")).getData();
        assertThat(found.getLongValue("total_results")).isEqualTo(1);
        testRedis1.onDelete(session, JSONObject.parseObject("{\"seqno\":31}"));
    }

    @Nested
    @SpringBootTest(classes = CalnotorApplication.class)
    @DirtiesContext
    class Single {
        @Autowired
        MyRedisServiceImpl testRedis1;

        @Autowired
        StringRedisTemplate redis;

        @Autowired
        LettuceConnectionFactory factory;

        @Autowired
        AuthorityBaseServiceImpl authority;

        @Test
        void standaloneConnectionCarriesTheComponents() {
            // The default context connects to a standalone server on port 6379.
            assertThat(factory.getStandaloneConfiguration().getPort()).isEqualTo(6379);
            roundTrip(testRedis1);
        }

        @Test
        void aMessageOnShardingQueueReloadsTheSliceMaps() throws InterruptedException {
            // A nanoTime suffix gives an organization code that cannot already be in the map from
            // an earlier run.
            String org = "ORG" + System.nanoTime();
            // The changed organization is listed in the sorted set, and its own hash carries the
            // split code S9 that the reload should pick up.
            redis.opsForZSet().add("posshop:log:update", org, 1);
            redis.opsForHash().putAll("posshop:log:" + org, Map.of("organizationCode", org, "splitCode", "S9"));
            redis.convertAndSend("shardingQueue", "changed");
            // The reload runs after the message arrives, so the test polls for up to 50 × 100 ms =
            // 5 s before checking.
            for (int i = 0; i < 50 && !SliceBase.ORGANIZATION_MAP.containsKey(org); i++) {
                Thread.sleep(100);
            }
            assertThat(SliceBase.ORGANIZATION_MAP).containsEntry(org, "S9");
            redis.opsForZSet().remove("posshop:log:update", org);
            redis.delete("posshop:log:" + org);
        }

        @Test
        void dataRangesComeFromRedis() {
            // Deleting first leaves exactly c1 and c2 in the set.
            redis.delete("datarangecategoryref:77");
            redis.opsForSet().add("datarangecategoryref:77", "c1", "c2");
            ServiceSession session = new ServiceSession();
            session.setDataRangeId("77");
            assertThat(authority.getDataRangeCategory(session)).containsExactlyInAnyOrder("c1", "c2");
            session.setDataRangeId("78");
            // A data range with no set yields an empty result rather than null.
            assertThat(authority.getDataRangeCategory(session)).isEmpty();
            redis.delete("datarangecategoryref:77");
        }
    }

    @Nested
    @SpringBootTest(classes = CalnotorApplication.class, properties = "redis.connection.mode=cluster")
    @DirtiesContext
    class Cluster {
        @Autowired
        MyRedisServiceImpl testRedis1;

        @Autowired
        LettuceConnectionFactory factory;

        @Test
        void clusterConnectionCarriesTheComponents() {
            assertThat(factory).isInstanceOf(ShijiLettuceConnectionFactory.class);
            // Cluster mode configures three nodes.
            assertThat(factory.getClusterConfiguration().getClusterNodes()).hasSize(3);
            roundTrip(testRedis1);
        }
    }

    @Nested
    @SpringBootTest(classes = CalnotorApplication.class, properties = "redis.connection.mode=false")
    @DirtiesContext
    class Sentinel {
        @Autowired
        MyRedisServiceImpl testRedis1;

        @Autowired
        JedisConnectionFactory jedisConnectionFactory;

        @Autowired
        CacheManager cacheManager;

        @Autowired
        RedisConnectionFactory primary;

        @Test
        void sentinelConnectionCarriesTheComponentsAndTheCache() {
            assertThat(jedisConnectionFactory.getSentinelConfiguration().getMaster().getName()).isEqualTo("mymaster");
            // The primary connection factory stays Lettuce while the Jedis factory carries the
            // sentinel configuration; both exist in this mode.
            assertThat(primary).isInstanceOf(LettuceConnectionFactory.class);
            // A put, get and evict on the cache modes checks the cache manager works in sentinel
            // mode and leaves no entry behind.
            cacheManager.getCache("modes").put("k", "v");
            assertThat(cacheManager.getCache("modes").get("k").get()).isEqualTo("v");
            cacheManager.getCache("modes").evict("k");
            roundTrip(testRedis1);
        }
    }
}
