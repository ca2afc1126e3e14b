/*
 * Starts the application on fixed port 18090 and points the service-address properties back at it,
 * so every REST client under test calls this same process. The Echo type backs two beans. As echo
 * it returns the request parameters and the body; as serviceEnv, its onFind answers the address
 * look-up for the service placeholder. rows() puts one myuser row for ent 51, and the code helper
 * reads its code R1 back from testJdbc1 answers. clean() resets the StaticVariable values, the
 * time zone and the session after each test.
 */
package com.product.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.CalnotorApplication;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.timezone.TimeZoneUtil;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The REST clients calling this service itself (U1, U2, U3): testJdbc1's rows, the request
 * context, the ${service} look-up and the tomcat-mode address of a service name.
 */
@SpringBootTest(classes = CalnotorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "server.port=18090", "service.deploy.mode=tomcat", "service.deploy.calnotor=http://127.0.0.1:18090",
        "omni.serviceEnvQuery.remoteURL=http://127.0.0.1:18090/rest?method=serviceEnv.onFind"})
@DirtiesContext
@Import(RestClientsTest.Beans.class)
class RestClientsTest {
    // BASE has to agree with server.port and the deploy properties on the class.
    private static final String BASE = "http://127.0.0.1:18090";

    public static class Echo {
        /**
         * Only the first value of each request parameter is copied, so the test can see exactly
         * what the client added to the URL.
         */
        public JSONObject onEcho(ServiceSession session, JSONObject params) {
            JSONObject answer = new JSONObject();
            SpringContext.getRequest().getParameterMap().forEach((name, values) -> answer.put(name, values[0]));
            answer.put("body", params);
            return answer;
        }

        /**
         * Success with BASE comes back only when the service parameter is exactly the placeholder;
         * any other name gets failure code 10000.
         */
        public ServiceResponse onFind(ServiceSession session, JSONObject params) {
            return "${calnotor}".equals(SpringContext.getRequest().getParameter("service")) ? ServiceResponse.buildSuccess(BASE)
                    : ServiceResponse.buildFailure(session, "10000", "unknown service");
        }
    }

    // The bean names echo and serviceEnv are what "echo.onEcho" and the remoteURL's
    // "serviceEnv.onFind" address.
    static class Beans {
        @Bean
        Echo echo() {
            return new Echo();
        }

        @Bean
        Echo serviceEnv() {
            return new Echo();
        }
    }

    @Autowired
    JdbcTemplate jdbcTemplate;

    @BeforeEach
    void rows() {
        // Deleting before inserting keeps seqno 511 from clashing when the table already holds the
        // row.
        jdbcTemplate.execute("DELETE FROM mydata.myuser WHERE entId = 51");
        jdbcTemplate.execute("INSERT INTO mydata.myuser (seqno, entId, code, name) VALUES (511, 51, 'R1', 'rest')");
    }

    @AfterEach
    void clean() {
        StaticVariable.clear();
        TimeZoneUtil.removeCurrentTimeZone();
        SpringContext.putSession(null);
    }

    private static String code(String answer) {
        // Follows data, then the "mydata.myuser" array, then its first row, to read the code.
        return JSON.parseObject(answer).getJSONObject("data").getJSONArray("mydata.myuser").getJSONObject(0).getString("code");
    }

    @Test
    void restBaseUtilsCarriesSessionAndContext() {
        ServiceSession session = new ServiceSession();
        session.setEnt_id(51);
        session.setLocale("en");
        SpringContext.putSession(session);
        // These values are set before the call. They have to arrive as request parameters, where
        // the context. prefix no longer appears.
        StaticVariable.put("dbKeyCode", "db2");
        StaticVariable.put("context.menuCode", "M9");
        StaticVariable.put("context.moduleCode", "D9");
        TimeZoneUtil.initTimeZone("+08:00", session);
        JSONObject echo = JSON.parseObject(RestBaseUtils.onHttpPost(BASE + "/rest?method=echo.onEcho", session, "{\"a\":1}", String.class));
        assertThat(echo).containsEntry("dbKeyCode", "db2").containsEntry("menuCode", "M9").containsEntry("moduleCode", "D9")
                .containsEntry("timeZone", "+08:00").containsEntry("locale", "en");
        // The session parameter arrives as URL-encoded JSON, and once decoded it carries ent_id
        // 51.
        assertThat(JSON.parseObject(URLDecoder.decode(echo.getString("session"), StandardCharsets.UTF_8)).getLongValue("ent_id")).isEqualTo(51);
        assertThat(echo.getJSONObject("body").getIntValue("a")).isEqualTo(1);
        // The {session} placeholder in the URL is filled from the session, which is how testJdbc1
        // sees ent 51.
        assertThat(code(RestBaseUtils.onHttpPost(BASE + "/rest?method=testJdbc1.onQuery&session={session}", session, "{}", String.class))).isEqualTo("R1");
        // onHttpGet fills {param} from the map, and the JSON inside asks for code R1 and only the
        // code field.
        assertThat(code(RestBaseUtils.onHttpGet(0, 1000, 1000, null, BASE + "/rest?method=testJdbc1.onQuery&param={param}",
                java.util.Map.of("param", "{\"code\":\"R1\",\"fields\":\"code\"}"), String.class, null, null))).isEqualTo("R1");
    }

    @Test
    void restUtilsAndApacheUtilsReachTestJdbc1ThroughTheServiceLookUp() throws Exception {
        // The placeholder prefix is resolved through serviceEnv.onFind, which returns BASE.
        assertThat(code(RestUtils.doPost("${calnotor}/rest?method=testJdbc1.onQuery&ent_id=51", new MultivaluedMapImpl(), "{}"))).isEqualTo("R1");
        assertThat(code(RestUtils.doPost("${calnotor}/rest?method=testJdbc1.onQuery&ent_id=51", "{}"))).isEqualTo("R1");
        assertThat(code(RestUtils.doGet(BASE + "/rest?method=testJdbc1.onQuery&ent_id=51"))).isEqualTo("R1");
        RestApacheUtils apache = new RestApacheUtils("user", "secret");
        assertThat(code(apache.doPost(BASE + "/rest?method=testJdbc1.onQuery&ent_id=51", "{}"))).isEqualTo("R1");
        MultivaluedMapImpl params = new MultivaluedMapImpl();
        params.add("method", "testJdbc1.onQuery");
        params.add("ent_id", "51");
        // The look-up with the placeholder returns BASE itself.
        assertThat(apache.onQueryServiceURI("${calnotor}", new MultivaluedMapImpl())).isEqualTo(BASE);
        assertThat(code(apache.doGet(BASE + "/rest", params))).isEqualTo("R1");
        // Closing the client releases its connections once the test is done.
        apache.close();
    }

    @Test
    void tomcatModeSendsAServiceNameToItsAddress() {
        // In tomcat mode the host name is replaced by the service.deploy property named after it,
        // which points at BASE.
        assertThat(code(RestBaseUtils.onHttpPost(0, "http://calnotor/rest?method=testJdbc1.onQuery&ent_id=51",
                java.util.Map.of("x", "y"), "{}", String.class, null))).isEqualTo("R1");
    }

    @Test
    void errorTextsAndDecoding() {
        // The three recognised message patterns are rewritten into fixed texts that name the
        // service and address.
        assertThat(RestBaseUtils.onErrorDiscovery("order", "http://x/y",
                "com.netflix.client.ClientException: Load balancer does not have available server for client: omp-order"))
                .isEqualTo("未发现可用的order服务:omp-order");
        assertThat(RestBaseUtils.onErrorDiscovery("order", "http://x/y", "Read timed out executing POST http://x/y"))
                .isEqualTo("执行order远程POST请求【http://x/y】超时");
        assertThat(RestBaseUtils.onErrorDiscovery("order", "http://omp-order/api/x", "No instances available for eureka1"))
                .isEqualTo("注册中心【eureka1】服务order【omp-order】不可用");
        // A message that matches no pattern comes back unchanged.
        assertThat(RestBaseUtils.onErrorDiscovery("order", "http://x/y", "other")).isEqualTo("other");
        assertThat(RestBaseUtils.onURLDecoder("a%3Db%257B%2522k%2522%253A1%257D", "utf-8")).isEqualTo("a=b{'k':1}");
    }
}
