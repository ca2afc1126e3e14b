/*
 * Checks and fills the fields of a request object according to validation annotations on a bean
 * class's fields, and offers a static check that required keys exist in a parameter map. onAction
 * walks the fields declared by the given bean class and sends each field to at most one handler,
 * chosen by the first annotation found in a fixed order. Each handler first decides from the
 * annotation's operation flags whether it applies to the current operation, reads the field value
 * through onValueGet, and throws an Exception carrying either the annotation's own message or a
 * localized default. Only the Null, NotNull and NotEmpty handlers react to a null value, and
 * DefaultValue writes a value back through onValueSet instead of checking. The first failing field
 * ends the walk, and the three compiled regex patterns are per-instance state shared by the format
 * handlers.
 */
package com.product.annotation;

import com.alibaba.fastjson.JSONObject;
import com.product.component.BaseAnnotationService;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.util.TypeUtils;
import com.shiji.core.util.I18nUtil;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 验证注解
 */
public abstract class VerificationImpl extends BaseAnnotationService<VerificationBase> {

    /**
     * Used only by onAction to report a null target object.
     */
    private static final Logger logger = LoggerFactory.getLogger(VerificationImpl.class);

    /**
     * Hands the VerificationBase annotation type to the base service, matching the class's generic
     * parameter.
     */
    public VerificationImpl() {
        super(VerificationBase.class);
    }

    /**
     * Same check as the three-argument overload, with the localized text for code 99001 as the tag
     * name in missing-key messages; a JSONObject is accepted because it is a Map.
     */
    public static void onExistValidator(JSONObject paramsObject, String fieldConfig) throws Exception {
        onExistValidator(paramsObject, I18nUtil.getMessage("99001"), fieldConfig);
    }

    /**
     * Checks that a parameter map holds required keys described by fieldConfig. Groups separated
     * by ';' must all pass; alternatives inside a group, separated by '|', need only one present
     * key; each alternative is either 'field' or 'field:message'. Presence is tested with
     * containsKey, so a key mapped to null counts as present. Example: config 'a|b:need b;c' with
     * map {c=1} fails the first group with two messages and throws with code 90005 before the
     * second group is reached.
     */
    public static void onExistValidator(Map<String, Object> paramsObject, String tagName, String fieldConfig) throws Exception {
        List<String> configList = Arrays.asList(fieldConfig.split(";"));
        for (String action : configList) {
            // The '|' must be escaped because split takes a regular expression and a bare '|'
            // would split between every character.
            List<String> itemList = Arrays.asList(action.split("\\|"));
            // found turns true as soon as any alternative in this group is present; the messages
            // collected for absent alternatives matter only if none is.
            boolean found = false;
            List<String> messageList = new ArrayList<>();
            for (String orItem : itemList) {
                // Parts after a second ':' are ignored. split always yields at least one element,
                // so an alternative without ':' takes the second branch.
                List<String> childList = Arrays.asList(orItem.split(":"));
                if (childList.size() > 1) {
                    //存在多个，配置msg
                    String fieldName = childList.get(0);
                    String fieldMsg = childList.get(1);
                    // A missing key records the configured custom text as its message rather than
                    // a generated one.
                    if (!paramsObject.containsKey(fieldName)) {
                        messageList.add(fieldMsg);
                    } else {
                        found = true;
                    }
                } else if (childList.size() > 0) {
                    String fieldName = childList.get(0);
                    if (!paramsObject.containsKey(fieldName)) {
                        // Without custom text the message is built from code 90004 with the tag
                        // name and the field name.
                        messageList.add(I18nUtil.getMessage("90004", new Object[]{tagName, fieldName}));
                    } else {
                        found = true;
                    }
                }
            }
            // The group fails only when no alternative key was present; messages from a passing
            // group are simply discarded.
            if (!found) {
                String messageCode = "90004";
                // One missing alternative keeps code 90004 and several switch to 90005. For
                // 'a|b:need b' both are missing, so the argument becomes the 90004 text for a,
                // then '、', then 'need b'.
                if (messageList.size() > 1) {
                    messageCode = "90005";
                }
                // These texts are fetched without a locale argument, unlike the instance handlers
                // below, which pass the session locale.
                throw new Exception(I18nUtil.getMessage(messageCode, new Object[]{tagName, String.join("、", messageList)}));
            }
        }
    }

    /**
     * Rejects a value that must be absent: when the annotation applies to operFlag, any non-null
     * field value throws, with the annotation message if one is set, otherwise code 90003 in the
     * session locale.
     */
    protected void onNull(ServiceSession session, Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        Null nullAnnotation = field.getAnnotation(Null.class);
        OperationFlag[] tagFlags = nullAnnotation.operationFlags();
        String tagMessage = nullAnnotation.message();
        boolean actionFlag = false;
        // The handler runs when operFlag equals a listed flag or any listed flag is All; an empty
        // flag list means it never runs. Every handler in this class opens with this same gate.
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        // The value is read by field name from targetObject, not from the Field object directly.
        Object value = onValueGet(targetObject, field.getName());
        if (value != null) {
            if (StringUtils.isEmpty(tagMessage)) {
                throw new Exception(I18nUtil.getMessage("90003", new Object[]{field.getName()}, session.getLocale()));
            } else {
                throw new Exception(tagMessage);
            }
        }
    }

    /**
     * Mirror of onNull: throws when the applicable field value is null, sharing message code 90003
     * with onNull.
     */
    protected void onNotNull(ServiceSession session, Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        NotNull notNullAnnotation = field.getAnnotation(NotNull.class);
        OperationFlag[] tagFlags = notNullAnnotation.operationFlags();
        String tagMessage = notNullAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        Object value = onValueGet(targetObject, field.getName());
        if (value == null) {
            if (StringUtils.isEmpty(tagMessage)) {
                throw new Exception(I18nUtil.getMessage("90003", new Object[]{field.getName()}, session.getLocale()));
            } else {
                throw new Exception(tagMessage);
            }
        }
        
    }

    /**
     * Requires a Boolean true among non-null values: Boolean false fails, and any value that is
     * not a Boolean fails too, so the string 'true' is rejected.
     */
    protected void onAssertTrue(ServiceSession session, Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        AssertTrue assertAnnotation = field.getAnnotation(AssertTrue.class);
        OperationFlag[] tagFlags = assertAnnotation.operationFlags();
        String tagMessage = assertAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        // Code 90007 is the fallback; a non-empty annotation message replaces it only when the
        // check fails.
        String message = I18nUtil.getMessage("90007", new Object[]{field.getName()}, session.getLocale());
        // A null value passes here; within this class, absence is judged only by the Null, NotNull
        // and NotEmpty handlers.
        if (value == null) {
            return;
        }
        if (value instanceof Boolean) {
            if (!((Boolean)value).equals(true)) {
                error = true;
            }
        } else {
            error = true;
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    /**
     * Opposite of onAssertTrue: among non-null values only Boolean false passes, non-Boolean
     * values fail, and the fallback message uses code 90008.
     */
    protected void onAssertFalse(ServiceSession session, Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        AssertFalse assertAnnotation = field.getAnnotation(AssertFalse.class);
        OperationFlag[] tagFlags = assertAnnotation.operationFlags();
        String tagMessage = assertAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = I18nUtil.getMessage("90008", new Object[]{field.getName()}, session.getLocale());
        if (value == null) {
            return;
        }
        if (value instanceof Boolean) {
            if (!((Boolean)value).equals(false)) {
                error = true;
            }
        } else {
            error = true;
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    /**
     * Lower bound compared as BigDecimal: the value and the annotation's string bound are both
     * converted with castToBigDecimal, and a value below the bound fails with code 90009, which
     * names the field and the bound.
     */
    protected void onDecimalMin(ServiceSession session, Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        DecimalMin minAnnotation = field.getAnnotation(DecimalMin.class);
        OperationFlag[] tagFlags = minAnnotation.operationFlags();
        String tagMessage = minAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        String tagValue = minAnnotation.value();
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = I18nUtil.getMessage("90009", new Object[]{field.getName(), tagValue}, session.getLocale());
        if (value == null) {
            return;
        }
        BigDecimal valueSet = TypeUtils.castToBigDecimal(value);
        BigDecimal valueTag = TypeUtils.castToBigDecimal(tagValue);
        // compareTo ignores scale, so 1.0 against bound '1.00' counts as equal and passes, while
        // 0.99 is lower and fails.
        if (valueSet.compareTo(valueTag) < 0) {
            error = true;
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    /**
     * Upper-bound counterpart of onDecimalMin; a value above the bound fails with code 90010, and
     * a value equal to it passes.
     */
    protected void onDecimalMax(ServiceSession session, Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        DecimalMax maxAnnotation = field.getAnnotation(DecimalMax.class);
        OperationFlag[] tagFlags = maxAnnotation.operationFlags();
        String tagMessage = maxAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        String tagValue = maxAnnotation.value();
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = I18nUtil.getMessage("90010", new Object[]{field.getName(), tagValue}, session.getLocale());
        if (value == null) {
            return;
        }
        BigDecimal valueSet = TypeUtils.castToBigDecimal(value);
        BigDecimal valueTag = TypeUtils.castToBigDecimal(tagValue);
        if (valueSet.compareTo(valueTag) > 0) {
            error = true;
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    /**
     * Fills a null field with the annotation's value instead of validating, so it throws nothing
     * of its own and reads no message. The text is converted to the field's declared type; a field
     * that already holds a value keeps it.
     */
    protected void onDefaultValue(ServiceSession session, Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        DefaultValue defaultAnnotation = field.getAnnotation(DefaultValue.class);
        OperationFlag[] tagFlags = defaultAnnotation.operationFlags();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        String tagValue = defaultAnnotation.value();
        Object value = onValueGet(targetObject, field.getName());
        if (value == null) {
            // Types are matched by exact class, so primitive fields such as int or boolean, and
            // any type not listed, match no branch and nothing is written.
            Object type = field.getType();
            if (type.equals(String.class)) {
                onValueSet(targetObject, field.getName(), TypeUtils.castToString(tagValue));
            } else if (type.equals(Boolean.class)) {
                onValueSet(targetObject, field.getName(), TypeUtils.castToBoolean(tagValue));
            } else if (type.equals(Integer.class)) { 
                onValueSet(targetObject, field.getName(), TypeUtils.castToInt(tagValue));
            } else if (type.equals(Double.class)) { 
                onValueSet(targetObject, field.getName(), TypeUtils.castToDouble(tagValue));
            } else if (type.equals(Float.class)) { 
                onValueSet(targetObject, field.getName(), TypeUtils.castToFloat(tagValue));
            } else if (type.equals(BigDecimal.class)) { 
                onValueSet(targetObject, field.getName(), TypeUtils.castToBigDecimal(tagValue));
            } else if (type.equals(Date.class)) {
                // A Date field gets the current time; the annotation value is not used for it.
                onValueSet(targetObject, field.getName(), new Date());
            }
        }
    }

    /**
     * Like onDecimalMin but compares as Double and reuses code 90009; with bound '10', the value
     * 9.5 fails and 10 passes.
     */
    protected void onMin(ServiceSession session, Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        Min minAnnotation = field.getAnnotation(Min.class);
        OperationFlag[] tagFlags = minAnnotation.operationFlags();
        String tagMessage = minAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        String tagValue = minAnnotation.value();
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = I18nUtil.getMessage("90009", new Object[]{field.getName(), tagValue}, session.getLocale());
        if (value == null) {
            return;
        }
        // Both sides are unboxed for the comparison below, so the check works on double precision,
        // not exact decimals.
        Double valueSet = TypeUtils.castToDouble(value);
        Double valueTag = TypeUtils.castToDouble(tagValue);
        if (valueSet < valueTag) {
            error = true;
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    /**
     * Double counterpart of onDecimalMax using code 90010; with bound '100', the value 100 passes
     * and 100.5 fails.
     */
    protected void onMax(ServiceSession session, Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        Max maxAnnotation = field.getAnnotation(Max.class);
        OperationFlag[] tagFlags = maxAnnotation.operationFlags();
        String tagMessage = maxAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        String tagValue = maxAnnotation.value();
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = I18nUtil.getMessage("90010", new Object[]{field.getName(), tagValue}, session.getLocale());
        if (value == null) {
            return;
        }
        Double valueSet = TypeUtils.castToDouble(value);
        Double valueTag = TypeUtils.castToDouble(tagValue);
        if (valueSet > valueTag) {
            error = true;
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    /**
     * Compares the field's numeric value, converted to Double, against min and max, not a
     * character or element count. Both limits are inclusive: with min '1' and max '3', the value 5
     * fails and 2 passes. Failure uses code 90011 with the field, min and max.
     */
    protected void onSize(ServiceSession session, Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        Size sizeAnnotation = field.getAnnotation(Size.class);
        OperationFlag[] tagFlags = sizeAnnotation.operationFlags();
        String tagMessage = sizeAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        String maxValue = sizeAnnotation.max();
        String minValue = sizeAnnotation.min();
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = I18nUtil.getMessage("90011", new Object[]{field.getName(), minValue, maxValue}, session.getLocale());
        if (value == null) {
            return;
        }
        Double valueSet = TypeUtils.castToDouble(value);
        Double valueMax = TypeUtils.castToDouble(maxValue);
        Double valueMin = TypeUtils.castToDouble(minValue);
        // The upper limit is tested first; either violation produces the same message.
        if (valueSet > valueMax) {
            error = true;
        } else if (valueSet < valueMin) {
            error = true;
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    /**
     * Counts digits in the value's string form: characters before the last '.' are integer digits
     * and characters after it are fraction digits. Either count above its annotation limit fails
     * with code 90012.
     */
    protected void onDigits(ServiceSession session, Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        Digits digitsAnnotation = field.getAnnotation(Digits.class);
        OperationFlag[] tagFlags = digitsAnnotation.operationFlags();
        String tagMessage = digitsAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        String fraction = digitsAnnotation.fraction();
        String integer = digitsAnnotation.integer();
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = I18nUtil.getMessage("90012", new Object[]{field.getName()}, session.getLocale());
        if (value == null) {
            return;
        }
        String valueSet = TypeUtils.castToString(value);
        // The index of the dot equals the number of characters before it. For '123.45' the index 3
        // gives 3 integer digits and 6 - 3 - 1 = 2 fraction digits. A sign is counted as an
        // integer digit, so '-12.5' counts 3.
        int integerDigit = valueSet.lastIndexOf(".");
        int fractionDigit = valueSet.length() - integerDigit - 1;
        // no decimal point: every character is an integer digit
        if (integerDigit < 0) {
            integerDigit = valueSet.length();
            fractionDigit = 0;
        }
        Integer fractionValue = TypeUtils.castToInt(fraction);
        Integer integerValue = TypeUtils.castToInt(integer);
        // With integer '3' and fraction '2', '1234.5' fails on the integer part and '12.345' on
        // the fraction part; only one check is reported when both exceed.
        if (integerDigit > integerValue) {
            error = true;
        } else if (fractionDigit > fractionValue) {
            error = true;
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    /**
     * These rules are compiled once per instance into the three Pattern fields below, and each
     * validating call creates its own Matcher from them.
     */
    private final String ruleEMail = "^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$";
    /**
     * Eleven digits in all: a three-digit prefix from the 13, 14, 15 and 18 groups listed in the
     * classes, followed by eight more digits.
     */
    private final String rulePhone = "^(13[0-9]|14[5|7]|15[0|1|2|3|4|5|6|7|8|9]|18[0|1|2|3|5|6|7|8|9])\\d{8}$";
    /**
     * Accepts 15 digits, 18 digits, or 17 digits followed by X or x; only the shape of the text is
     * checked.
     */
    private final String ruleIdCard = "(^\\d{15}$)|(^\\d{18}$)|(^\\d{17}(\\d|X|x)$)";
    /**
     * Holds the email rule used by onEMail.
     */
    private final Pattern pattern = Pattern.compile(ruleEMail);
    private final Pattern patternPhone = Pattern.compile(rulePhone);
    private final Pattern patternIdCard = Pattern.compile(ruleIdCard);

    /**
     * Rejects a non-null value whose string form does not fit the email rule, using code 90013.
     */
    protected void onEMail(ServiceSession session, Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        Email emailAnnotation = field.getAnnotation(Email.class);
        OperationFlag[] tagFlags = emailAnnotation.operationFlags();
        String tagMessage = emailAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = I18nUtil.getMessage("90013", new Object[]{field.getName()}, session.getLocale());
        if (value == null) {
            return;
        }
        String valueSet = TypeUtils.castToString(value);
        Matcher matcher = pattern.matcher(valueSet);
        // find() is used here, but the rule's ^ and $ anchors make the match span the whole text
        // rather than any substring.
        if (!matcher.find()) {
            error = true;
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    /**
     * Checks the character count of the value's string form against inclusive limits: with min '2'
     * and max '5', 'abcdef' (6) fails and 'ab' passes. Non-string values are measured by their
     * string form, so 12345 counts as 5. Failure uses code 90014.
     */
    protected void onLength(ServiceSession session, Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        Length lengthAnnotation = field.getAnnotation(Length.class);
        OperationFlag[] tagFlags = lengthAnnotation.operationFlags();
        String tagMessage = lengthAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        String maxValue = lengthAnnotation.max();
        String minValue = lengthAnnotation.min();
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = I18nUtil.getMessage("90014", new Object[]{field.getName(), minValue, maxValue}, session.getLocale());
        if (value == null) {
            return;
        }
        String valueSet = TypeUtils.castToString(value);
        Integer valueMax = TypeUtils.castToInt(maxValue);
        Integer valueMin = TypeUtils.castToInt(minValue);
        // The upper limit is tested first, and both violations share one message.
        if (valueSet.length() > valueMax) {
            error = true;
        } else if (valueSet.length() < valueMin) {
            error = true;
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    /**
     * Unlike the range and format handlers, this one does not skip a null value; the annotation
     * message, when non-empty, replaces the default text.
     */
    protected void onNotEmpty(ServiceSession session, Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        NotEmpty notEmptyAnnotation = field.getAnnotation(NotEmpty.class);
        OperationFlag[] tagFlags = notEmptyAnnotation.operationFlags();
        String tagMessage = notEmptyAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        Object value = onValueGet(targetObject, field.getName());
        // A null or empty value (text, collection, map or array) fails here, using message 90006.
        if (ObjectUtils.isEmpty(value)) {
            if (StringUtils.isEmpty(tagMessage)) {
                throw new Exception(I18nUtil.getMessage("90006", new Object[]{field.getName()}, session.getLocale()));
            } else {
                throw new Exception(tagMessage);
            }
        }
    }

    /**
     * Validates the value's string form against the ID card rule with matches(), so the whole text
     * must fit; failure uses code 90015.
     */
    protected void onIDCard(ServiceSession session, Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        IDCard idCardAnnotation = field.getAnnotation(IDCard.class);
        OperationFlag[] tagFlags = idCardAnnotation.operationFlags();
        String tagMessage = idCardAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = I18nUtil.getMessage("90015", new Object[]{field.getName()}, session.getLocale());
        if (value == null) {
            return;
        }
        String valueSet = TypeUtils.castToString(value);
        Matcher matcher = patternIdCard.matcher(valueSet);
        if (!matcher.matches()) {
            error = true;
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    /**
     * Same shape as onIDCard with the phone rule and code 90016; a 10-digit number, or one with a
     * space or a leading '+', fails.
     */
    protected void onPhone(ServiceSession session, Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        Phone phoneAnnotation = field.getAnnotation(Phone.class);
        OperationFlag[] tagFlags = phoneAnnotation.operationFlags();
        String tagMessage = phoneAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = I18nUtil.getMessage("90016", new Object[]{field.getName()}, session.getLocale());
        if (value == null) {
            return;
        }
        String valueSet = TypeUtils.castToString(value);
        Matcher matcher = patternPhone.matcher(valueSet);
        if (!matcher.matches()) {
            error = true;
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    /**
     * Runs the handlers for one object. Fields come from beanClass.getDeclaredFields(), so fields
     * inherited from a superclass are not inspected, and each value is read from targetObject by
     * field name.
     */
    @Override
    public void onAction(ServiceSession session, Object targetObject, OperationFlag operFlag, Class<?> beanClass) throws Exception {
        // A null object is only logged and no check runs, so the caller receives no exception.
        if (targetObject == null) {
            printStack(logger, VerificationImpl.class.getSimpleName(),
                "请求写入对象禁止为空");
            return;
        }
        Field[] fields = beanClass.getDeclaredFields();
        // The else-if chain gives each field at most one handler, picked by the first annotation
        // present in this order: a field carrying both NotNull and Length is only null-checked,
        // and DefaultValue is skipped when the field also has an annotation tested before it. A
        // handler throws on the first failure, leaving later fields unvisited.
        for (Field field : fields) {
            if (field.isAnnotationPresent(Null.class)) {
                onNull(session, targetObject, field, operFlag);
            } else if (field.isAnnotationPresent(NotNull.class)) {
                onNotNull(session, targetObject, field, operFlag);
            } else if (field.isAnnotationPresent(AssertTrue.class)) {
                onAssertTrue(session, targetObject, field, operFlag);
            } else if (field.isAnnotationPresent(AssertFalse.class)) {
                onAssertFalse(session, targetObject, field, operFlag);
            } else if (field.isAnnotationPresent(Min.class)) {
                onMin(session, targetObject, field, operFlag);
            } else if (field.isAnnotationPresent(Max.class)) {
                onMax(session, targetObject, field, operFlag);
            } else if (field.isAnnotationPresent(DecimalMin.class)) {
                onDecimalMin(session, targetObject, field, operFlag);
            } else if (field.isAnnotationPresent(DecimalMax.class)) {
                onDecimalMax(session, targetObject, field, operFlag);
            } else if (field.isAnnotationPresent(Size.class)) {
                onSize(session, targetObject, field, operFlag);
            } else if (field.isAnnotationPresent(Digits.class)) {
                onDigits(session, targetObject, field, operFlag);
            } else if (field.isAnnotationPresent(Email.class)) {
                onEMail(session, targetObject, field, operFlag);
            } else if (field.isAnnotationPresent(Length.class)) {
                onLength(session, targetObject, field, operFlag);
            } else if (field.isAnnotationPresent(NotEmpty.class)) {
                onNotEmpty(session, targetObject, field, operFlag);
            } else if (field.isAnnotationPresent(DefaultValue.class)) {
                onDefaultValue(session, targetObject, field, operFlag);
            } else if (field.isAnnotationPresent(Phone.class)) {
                onPhone(session, targetObject, field, operFlag);
            } else if (field.isAnnotationPresent(IDCard.class)) {
                onIDCard(session, targetObject, field, operFlag);
            }
        
        }
    }

}
