/*
 * Supplies the rule code DAY, which turns the NOW field into a year-month-day code and reports
 * itself as a date rule.
 */
package com.product.component.globrule;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DayRuleImpl  implements INORule{
    @Override
    public String getRuleCode() {
        return "DAY";
    }

    @Override
    public String getCodeStr(String sheetId,Map<String,Object> fields) {
        // formats the "NOW" field as a six-digit year-month-day code
        SimpleDateFormat df = new SimpleDateFormat("yyMMdd");
        // SimpleDateFormat.format accepts only a Date or Number, so a missing or other-typed NOW
        // throws IllegalArgumentException.
        return df.format(fields.get("NOW")).substring(0, 6);

    }

    @Override
    public boolean isDateRule() {
        return true;
    }
}
