package com.shiji.core.sensor.query.builder;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.product.model.AbstractEntityBean;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Builds the SQL of a query from a model: the table of its @TableName (else its class name), and
 * a condition for each field that holds a value, on the column of its @TableField (else the field
 * name). A field's @TableField condition, with [value] for its value (as "code in [value]"), is
 * its expression; without one the condition is column = value. Values are written as SQL text.
 */
public abstract class TableQueryModel {
    private String tableName;
    private final List<String> conditions = new ArrayList<>();

    /**
     * The value as SQL text, each of its parts quoted: a collection or an array, or text split by
     * splitSep, gives several parts joined by joinSep, and the key true; the fuzzy flags put % before
     * or after each part.
     */
    public static Map.Entry<Boolean, String> onValueConvert(Object value, String splitSep, String joinSep, Boolean prefixFuzzy, Boolean suffixFuzzy) {
        List<Object> parts = new ArrayList<>();
        if (value instanceof Collection) {
            parts.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                parts.add(Array.get(value, i));
            }
        } else if (value instanceof String && splitSep != null) {
            parts.addAll(Arrays.asList(((String) value).split(splitSep)));
        } else {
            parts.add(value);
        }
        List<String> texts = new ArrayList<>();
        for (Object part : parts) {
            String text = String.valueOf(part).replace("\\", "\\\\").replace("'", "''");
            texts.add("'" + (Boolean.TRUE.equals(prefixFuzzy) ? "%" : "") + text + (Boolean.TRUE.equals(suffixFuzzy) ? "%" : "") + "'");
        }
        EntryImpl<Boolean, String> entry = new EntryImpl<>();
        entry.setKey(texts.size() > 1);
        entry.setValue(String.join(joinSep, texts));
        return entry;
    }

    public Field getField(Class<?> modelClass, String fieldName) {
        return AbstractEntityBean.fetchDeclaredField(modelClass, fieldName);
    }

    /**
     * A static or transient field, or one that @TableField marks as no column, makes no condition.
     */
    protected boolean isTransient(Object model, Field field, String fieldName) {
        TableField tableField = field.getAnnotation(TableField.class);
        return Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                || (tableField != null && !tableField.exist());
    }

    protected String onWhere(Object target, Field field, String fieldName, String fieldExpr, Object value) {
        return String.format("%1$s = %2$s", fieldName, onValueConvert(value, null, ",", false, false).getValue());
    }

    public void onParse(Object model) {
        TableName table = model.getClass().getAnnotation(TableName.class);
        tableName = table != null ? table.value() : model.getClass().getSimpleName().toLowerCase();
        conditions.clear();
        for (Class<?> c = model.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (isTransient(model, field, field.getName())) {
                    continue;
                }
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(model);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (value == null) {
                    continue;
                }
                TableField tableField = field.getAnnotation(TableField.class);
                String column = tableField != null && !tableField.value().isEmpty() ? tableField.value() : field.getName();
                String where = onWhere(model, field, column, tableField == null ? "" : tableField.condition(), value);
                if (where != null && !where.isEmpty()) {
                    conditions.add(where);
                }
            }
        }
    }

    private String from() {
        return " FROM " + tableName + (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions));
    }

    public String onGenerate(String fields, String orders) {
        return "SELECT " + (fields == null || fields.isEmpty() ? "*" : fields) + from()
                + (orders == null || orders.isEmpty() ? "" : " ORDER BY " + orders);
    }

    public String onGenerateCount() {
        return "SELECT COUNT(*) AS count" + from();
    }
}
