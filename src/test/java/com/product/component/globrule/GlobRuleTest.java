/*
 * Generates codes through GlobRuleSrv from numbering rules seeded for entity 62 in globrule, with
 * counters starting fresh in each test. A rule definition is split on '|' into a literal prefix, a
 * date token (#DAY, #MON), a value from the passed map (#menucode) and #SEQ. ruleSysLen is the
 * code's full length and fixes the sequence width: the expected day code is D, six date digits and
 * four sequence digits, 11 characters in all. at pins the date through the NOW entry of the key
 * map. The last test holds the Redis lock by hand, then runs concurrent getnext calls that retry
 * while refused.
 */
package com.product.component.globrule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.CalnotorApplication;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * Numbering rules on globrule and globruledet (N1), and getlast under its Redis lock (N2).
 */
@SpringBootTest(classes = CalnotorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "distributedLock.enabled=true")
@DirtiesContext
class GlobRuleTest {

    @Autowired
    GlobRuleSrv globRuleSrv;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    StringRedisTemplate redis;

    @Autowired
    TestRestTemplate rest;

    @BeforeEach
    void rules() {
        // Rows for entity 62 are removed from both tables, so the first code of every test ends in
        // 0001.
        jdbcTemplate.execute("DELETE FROM globrule WHERE entId = 62");
        jdbcTemplate.execute("DELETE FROM globruledet WHERE entId = 62");
        jdbcTemplate.execute("INSERT INTO globrule (ruleId, entId, ruleName, ruleDef, ruleSysLen) VALUES"
                + " ('day', 62, 'daily', 'D|#DAY|#SEQ', 11), ('mon', 62, 'monthly', 'M|#MON|#SEQ', 11),"
                + " ('menu', 62, 'by menu', '#menucode|-|#SEQ', 7), ('tiny', 62, 'one digit', 'T|#SEQ', 2)");
    }

    /**
     * Supplies NOW as a parsed date, so date parts of a code depend on the argument rather than
     * the clock.
     */
    private Map<String, Object> at(String date) throws Exception {
        Map<String, Object> keys = new HashMap<>();
        keys.put("NOW", new SimpleDateFormat("yyyy-MM-dd").parse(date));
        return keys;
    }

    @Test
    void codesFollowTheRuleAndRestartEachPeriod() throws Exception {
        assertThat(globRuleSrv.doGenRuleCode(62, "day", null, null, at("2026-03-01"))).isEqualTo("D2603010001");
        // The batch continues the same day's counter: 0002, 0003 and 0004.
        assertThat(globRuleSrv.doGenRuleCodeBatch(62, "day", null, null, 3, at("2026-03-01")))
                .containsExactly("D2603010002", "D2603010003", "D2603010004");
        // A new day restarts the sequence at 0001.
        assertThat(globRuleSrv.doGenRuleCode(62, "day", null, null, at("2026-03-02"))).isEqualTo("D2603020001");
        assertThat(globRuleSrv.doGenRuleCode(62, "mon", null, null, at("2026-03-31"))).isEqualTo("M2026030001");
        // 31 March and 1 March share the month counter, giving 0001 and then 0002.
        assertThat(globRuleSrv.doGenRuleCode(62, "mon", null, null, at("2026-03-01"))).isEqualTo("M2026030002");
        assertThat(globRuleSrv.doGenRuleCode(62, "mon", null, null, at("2026-04-01"))).isEqualTo("M2026040001");
        Map<String, Object> menu = new HashMap<>();
        menu.put("menucode", "PO");
        // The prefix comes from the map entry menucode; no date is needed, and 2 + 1 + 4 digits
        // give length 7.
        assertThat(globRuleSrv.doGenRuleCode(62, "menu", null, null, menu)).isEqualTo("PO-0001");
        // getnext works for a key with no rule row and counts 1, 2 for repeated calls.
        assertThat(globRuleSrv.getnext(62, "other", "X", "")).isEqualTo(1);
        assertThat(globRuleSrv.getnext(62, "other", "X", "")).isEqualTo(2);
    }

    @Test
    void aSequenceOverItsWidthAndAnUnknownRuleAreRefused() throws Exception {
        // With ruleSysLen 2 only one sequence digit fits, so nine codes run from T1 to T9.
        assertThat(globRuleSrv.doGenRuleCodeBatch(62, "tiny", null, null, 9, null)).last().isEqualTo("T9");
        // The tenth number needs two digits and is refused with a message naming 10 and the width
        // 1.
        assertThatThrownBy(() -> globRuleSrv.doGenRuleCode(62, "tiny", null, null, null)).hasMessage("seqno [10] length is max [1]");
        // An unknown rule id is refused with a message naming it.
        assertThatThrownBy(() -> globRuleSrv.getrule(62, "none")).hasMessage("没有找到编码规则[none]");
    }

    @Test
    void ruleDefinitionsAnswerOverHttp() {
        // ruleId takes a comma-separated list; the rules come back under globrule in the order
        // daily, monthly.
        JSONObject def = JSON.parseObject(rest.postForObject(URI.create(rest.getRootUri() + "/rest?ent_id=62&method=GlobRuleSrv.getRuleList"),
                "{\"ruleId\":\"day,mon\"}", String.class));
        assertThat(def.getJSONObject("data").getJSONArray("globrule")).extracting(r -> ((JSONObject) r).getString("ruleName"))
                .containsExactly("daily", "monthly");
        assertThat(rest.postForObject("/rest?ent_id=62&method=GlobRuleSrv.getRuleDef", "{}", String.class)).contains("50008");
    }

    @Test
    void theLockKeepsASecondCallerOutAndNumbersStayUnique() throws Exception {
        // Imitates a lock held by another caller: the value holds an expiry time in milliseconds
        // and an owner after '|', with a 60 s TTL.
        redis.opsForValue().set("globrule:62:held:A", (System.currentTimeMillis() + 60000) + "|other", 60, TimeUnit.SECONDS);
        assertThatThrownBy(() -> globRuleSrv.getlast(62, "held", "A", "", 1)).hasMessage("请求正在处理中，请勿重复提交");
        // The refused caller leaves another caller's lock in place.
        assertThat(redis.hasKey("globrule:62:held:A")).isTrue();
        List<Long> numbers = Collections.synchronizedList(new ArrayList<>());
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // Twenty tasks on four threads compete for one lock; each retries up to 200 times with 5
        // ms pauses while the lock refuses it.
        for (int i = 0; i < 20; i++) {
            pool.submit(() -> {
                for (int tries = 0; tries < 200; tries++) {
                    try {
                        numbers.add(globRuleSrv.getnext(62, "conc", "B", ""));
                        return null;
                    } catch (RuntimeException refused) {
                        Thread.sleep(5);
                    }
                }
                return null;
            });
        }
        pool.shutdown();
        assertThat(pool.awaitTermination(60, TimeUnit.SECONDS)).isTrue();
        // Twenty numbers means every task got one within its retries; no duplicates means the lock
        // kept the counter updates apart.
        assertThat(numbers).hasSize(20).doesNotHaveDuplicates();
        // The lock key is removed once all calls finish.
        assertThat(redis.hasKey("globrule:62:conc:B")).isFalse();
    }
}
