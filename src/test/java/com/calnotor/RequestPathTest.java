/*
 * Boots the whole application on a random port with the cross-timezone database and trace
 * properties on, and registers EchoBean as the bean echo through the nested test configuration.
 * Each test posts to the /rest or /action route with method=echo.something in the query string and
 * parses the JSON reply. It then checks what the routing handed the bean (session, parameters,
 * query, thread values, database time zone), or how a failure comes back as returncode and data.
 * DirtiesContext makes Spring discard this context after the class.
 */
package com.calnotor;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.util.CodeTableEncrypt;
import com.product.util.SpringContext;
import com.product.util.StaticVariable;
import com.product.util.StatisticUtils;

import java.net.URI;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * Requests through the service's routes to a bean of the test's own (W1, W2, W3, W5, W6).
 */
@DirtiesContext
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"db.cross_timezone.enabled=true", "aop.trace.enable=true"})
class RequestPathTest {

    @Autowired
    TestRestTemplate rest;

    // The assertions expect /rest to pick the overload that takes a session and /action to pick
    // the one that takes only params.
    public static class EchoBean {
        @Autowired
        JdbcTemplate jdbcTemplate;

        public JSONObject onEcho(ServiceSession session, JSONObject params) {
            JSONObject response = new JSONObject();
            response.put("ent_id", session.getEnt_id());
            response.put("params", params);
            // Reads the query string of the request bound to the handling thread, as the routing
            // left it.
            response.put("query", SpringContext.getRequest().getQueryString());
            return response;
        }

        public ServiceResponse onFail(ServiceSession session, JSONObject params) {
            return ServiceResponse.buildFailureWithErrCode(session, "10017", new Object[] {"seqno"});
        }

        public JSONObject onEcho(JSONObject params) {
            JSONObject response = new JSONObject();
            response.put("params", params);
            response.put("menuCode", StaticVariable.get("context.menuCode"));
            // The session here is the one the routing stored for this thread; without it this line
            // throws NullPointerException.
            response.put("user_id", SpringContext.getSession().getUser_id());
            response.put("timeZone", jdbcTemplate.queryForObject("SELECT @@session.time_zone", String.class));
            // Gives the seconds between the database's NOW() and the JVM's current time sent as a
            // parameter; the test needs under 60, so both must agree on the zone.
            response.put("drift", jdbcTemplate.queryForObject("SELECT TIMESTAMPDIFF(SECOND, NOW(), ?)", Long.class, new Date()));
            return response;
        }

        public JSONObject onRefuse(JSONObject params) {
            // The code 50003 and the message refused must come back unchanged as returncode and
            // data.
            throw new ServiceRuntimeException("50003", "refused");
        }
    }

    @TestConfiguration
    static class Beans {
        @Bean
        EchoBean echo() {
            return new EchoBean();
        }
    }

    // URI.create keeps the query as written, so %20 reaches the server encoded once; a string URL
    // would be encoded again by the template.
    private JSONObject call(String url, String body) {
        return JSON.parseObject(rest.postForObject(URI.create(rest.getRootUri() + url), body, String.class));
    }

    @Test
    void restServiceCallsTheBeanWithSessionAndParams() {
        JSONObject answer = call("/rest?method=echo.onEcho&ent_id=7&user_id=3&x=a%20b", "{\"code\":\"A\"}");
        assertThat(answer.getLongValue("ent_id")).isEqualTo(7);
        assertThat(answer.getJSONObject("params").getString("code")).isEqualTo("A");
        // W3: the filter encodes each query value once, but method's
        assertThat(answer.getString("query")).contains("x=a+b").contains("method=echo.onEcho");
        // The statistics are keyed by the bean.method text of the request.
        assertThat(StatisticUtils.onDescibeMethod()).contains("echo.onEcho calls=");
    }

    @Test
    void restServiceFailuresComeAsFailureJson() {
        JSONObject unknown = call("/rest?method=nobody.onEcho", "{}");
        assertThat(unknown.getString("returncode")).isEqualTo("10000");
        assertThat(unknown.getString("data")).contains("nobody");
        // A method value with no dot yields this fixed error text.
        assertThat(call("/rest?method=nodot", "{}").getString("data")).isEqualTo("请求映射方法错误");
    }

    @Test
    void actionDecryptsParamsAndCarriesContextAndTimeZone() {
        // encrypt=1 tells the route to decode the body, and the reply shows that code B came
        // through decoded.
        String params = CodeTableEncrypt.encodeByRule("{\"code\":\"B\"}");
        JSONObject answer = call("/action?method=echo.onEcho&encrypt=1&userId=9&menuCode=M1&timeZone=Asia/Shanghai", params);
        assertThat(answer.getJSONObject("params").getString("code")).isEqualTo("B");
        assertThat(answer.getString("menuCode")).isEqualTo("M1");
        assertThat(answer.getLongValue("user_id")).isEqualTo(9);
        assertThat(answer.getString("timeZone")).isEqualTo("Asia/Shanghai");
        assertThat(Math.abs(answer.getLongValue("drift"))).isLessThan(60);
    }

    @Test
    void actionFailuresKeepTheirCode() {
        JSONObject refused = call("/action?method=echo.onRefuse", "{}");
        assertThat(refused.getString("returncode")).isEqualTo("50003");
        assertThat(refused.getString("data")).isEqualTo("refused");
        assertThat(call("/action?method=nodot", "{}").getString("returncode")).isEqualTo("10000");
        // This GET answers with plain text, not the JSON envelope.
        assertThat(rest.getForObject("/action?method=refresh.splitconfig", String.class)).isEqualTo("分片码刷新完成！");
    }

    @Test
    void messagesFollowTheRequestLocale() {
        assertThat(call("/rest?method=echo.onFail&locale=en_US", "{}").getString("data")).isEqualTo("The key seqno is missing for the update");
        assertThat(call("/rest?method=echo.onFail&locale=zh_CN", "{}").getString("data")).isEqualTo("修改时缺少主键seqno");
        // Without a locale parameter, the Chinese text comes back.
        assertThat(call("/rest?method=echo.onFail", "{}").getString("data")).isEqualTo("修改时缺少主键seqno");
    }
}
