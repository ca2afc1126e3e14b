/*
 * Holds one code-numbering rule as a Lombok @Data bean with generated accessors. Its @Transient
 * fields carry per-call values, such as prefix, level string and field keys, that Spring Data does
 * not map.
 */
package com.product.component.globrule;

import com.product.model.BaseQueryModel;

import java.util.Map;

import lombok.Data;

import org.springframework.data.annotation.Transient;
import org.springframework.util.StringUtils;

@Data
public class GlobRuleModel extends BaseQueryModel {
    private String ruleId;
    private Long entId;
    private String ruleName;
    private String ruleIsLen;
    private Long ruleMaxLen;
    private Integer ruleSysLen;
    private String ruleMode;
    private String ruleIsRule;
    private int ruleMaxCls;
    private String ruleDef;
    private String ruleTable;
    private String ruleCol;
    private String ruleStatus;
    private String ruleMemo;

    @Transient
    String preStr;
    @Transient
    String levelStr;

    @Transient
    Map<String, Object> keys;

    @Transient
    String ruleCodeStr;
    @Transient
    String ruleTypeDay;
    @Transient
    String ruleTypeStr;

    /**
     * Overrides the Lombok getter so a null or empty ruleIsRule reads as Y. The stored field
     * itself is left unchanged.
     */
    public String getRuleIsRule() {
        if(StringUtils.isEmpty(ruleIsRule))
            return "Y";
        return ruleIsRule;
    }
}
