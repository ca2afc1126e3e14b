/*
 * Plain unit checks, with no Spring context, of static helpers. They cover the code-table encoder
 * round trip, appending dumps to a file, date formatting, listing properties, a fastjson property
 * filter, unique ids, bean validation, and the parameter and assertion helpers. Each test calls
 * the helpers directly and compares returned values, return codes and exception messages.
 */
package com.product.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.exception.NotDataRuntimeException;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.model.ValidateEntity;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The utilities (U4) and the validation helpers (V5).
 */
class UtilitiesTest {

    /**
     * city defaults to "X", so only name can fail: it must be non-blank and at most 3 characters
     * long.
     */
    public static class Person {
        @NotBlank
        @Size(max = 3)
        public String name;
        @NotBlank
        public String city = "X";

        public Person(String name) {
            this.name = name;
        }
    }

    @Test
    void utilities(@TempDir File dir) throws Exception {
        String text = "{\"Code\":\"Ab9-中\"}";
        // Only the round trip is checked: decoding has to restore non-ASCII JSON, the empty
        // string, repeated text and 800 characters exactly.
        for (String each : new String[] {text, "", text.repeat(6), "x".repeat(800)}) {
            assertThat(CodeTableEncrypt.decodeByRule(CodeTableEncrypt.encodeByRule(each))).isEqualTo(each);
        }
        File dump = new File(dir, "dump.txt");
        DumpMsg.dump(dump.getPath(), "one ");
        // The second dump appends rather than overwrites, which gives "one two".
        DumpMsg.dump(dump.getPath(), "two");
        assertThat(Files.readString(dump.toPath(), StandardCharsets.UTF_8)).isEqualTo("one two");
        assertThat(DateTimeFormatUtil.toDateTime(DateTimeFormatUtil.parseDate("2026-03-04 05:06:07"))).isEqualTo("2026-03-04 05:06:07");
        // A null date gives an empty string, and unparseable text throws with a fixed message.
        assertThat(DateTimeFormatUtil.toDate(null)).isEmpty();
        assertThatThrownBy(() -> DateTimeFormatUtil.parseDate("x")).hasMessage("时间转换出错");
        assertThat(new ParamArrayUtils().getAllParams()).contains("spring.application.name", "server.port");
        // Property a is empty and is dropped, b is kept, and c is not listed and is dropped, so
        // only listed non-empty properties survive.
        assertThat(JSON.toJSONString(Map.of("a", "", "b", "x", "c", "y"), new EmptyPropertyFilter("a", "b"))).isEqualTo("{\"b\":\"x\"}");
        Set<Long> ids = new HashSet<>();
        // All 5000 ids generated in a tight loop have to be distinct.
        for (int i = 0; i < 5000; i++) {
            ids.add(UniqueID.getUniqueID());
        }
        assertThat(ids).hasSize(5000);
    }

    @Test
    void beanValidationGivesMessagesPerProperty() throws Exception {
        // "toolong" has 7 characters, over the limit of 3, so the result fails and the message
        // starts with the property name.
        ValidateEntity bad = ValidateUtils.validate(new Person("toolong"));
        assertThat(bad.getCode()).isFalse();
        assertThat(bad.getTotalmsg()).startsWith("name");
        assertThat(ValidateUtils.validate(new Person("ok")).getCode()).isTrue();
        // validatePropertys checks only the named property.
        assertThat(ValidateUtils.validatePropertys(new Person("ok"), "name").getCode()).isTrue();
    }

    @Test
    void paramValidateUtilRefusesEachGap() {
        ServiceSession session = new ServiceSession();
        // A null session gives 50001 and null params give 50003. A missing key, an empty string,
        // an empty array and an empty object each get their own message, and a present value gives
        // "0".
        assertThat(ParamValidateUtil.checkParam(null, new JSONObject(), "a").getReturncode()).isEqualTo("50001");
        assertThat(ParamValidateUtil.checkParam(session, null, "a").getReturncode()).isEqualTo("50003");
        assertThat(ParamValidateUtil.checkParam(session, JSONObject.parseObject("{\"b\":1}"), "a").getData()).isEqualTo("参数[a]不存在");
        assertThat(ParamValidateUtil.checkParam(session, JSONObject.parseObject("{\"a\":\"\"}"), "a").getData()).isEqualTo("参数[a]不可以为空串");
        assertThat(ParamValidateUtil.checkParam(session, JSONObject.parseObject("{\"a\":[],\"b\":1}"), "a").getData()).isEqualTo("参数[a]不可以为空数组");
        assertThat(ParamValidateUtil.checkParam(session, JSONObject.parseObject("{\"a\":{},\"b\":1}"), "a").getData()).isEqualTo("参数[a]不可以为空对象");
        assertThat(ParamValidateUtil.checkParam(session, JSONObject.parseObject("{\"a\":1}"), "a").getReturncode()).isEqualTo("0");
        // paramCheck throws instead of returning. An array with only whitespace inside counts as
        // empty and gives code 50008.
        assertThatThrownBy(() -> ParamValidateUtil.paramCheck(null, new JSONObject(), "a")).extracting("code").isEqualTo("50001");
        assertThatThrownBy(() -> ParamValidateUtil.paramCheck(session, JSONObject.parseObject("{\"a\":[ ]}"), "a"))
                .hasMessage("参数[a]不可以为空数组").extracting("code").isEqualTo("50008");
    }

    @Test
    void serviceAssertRefusesEmptyValuesAndFailures() {
        // A string of only whitespace counts as empty.
        assertThat(ServiceAssert.emptyStr(" ")).isTrue();
        assertThatThrownBy(() -> ServiceAssert.notEmpty("", "empty")).isInstanceOf(ServiceRuntimeException.class).hasMessage("empty");
        // An empty Optional raises NotDataRuntimeException with code 10003, while a present one
        // returns normally.
        assertThatThrownBy(() -> ServiceAssert.assertNotNull(Optional.empty())).isInstanceOf(NotDataRuntimeException.class)
                .extracting("code").isEqualTo("10003");
        ServiceAssert.assertNotNull(Optional.of(1));
        assertThatThrownBy(() -> ServiceAssert.isTrue(false, "no")).hasMessage("no");
        // The exception thrown for a failed response carries that response's message text.
        assertThatThrownBy(() -> ServiceAssert.isSuccess(ServiceResponse.buildFailure(null, "10000", "bad"))).hasMessageContaining("bad");
        ServiceAssert.isSuccess(ServiceResponse.buildSuccess(1));
    }
}
