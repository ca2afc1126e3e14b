package com.product.model;

import com.product.annotation.NotField;
import com.product.annotation.ReferQuery;
import com.product.annotation.ReferQueryRepeatedValues;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reflection on the beans of the data components.
 */
public abstract class AbstractEntityBean {

    /**
     * The field of the class or of a superclass, made accessible; null when there is none.
     */
    public static Field fetchDeclaredField(Class<?> beanClass, String fieldName) {
        for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(fieldName)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    public static Object getFieldValue(Class<?> beanClass, Object bean, String fieldName) throws Exception {
        Field field = fetchDeclaredField(beanClass, fieldName);
        return field == null ? null : field.get(bean);
    }

    /**
     * True when the name is no column of the bean: no such field, a static or transient one, or
     * one marked @NotField or @ReferQuery.
     */
    public static boolean isTransientField(Class<?> beanClass, String fieldName) {
        Field field = fetchDeclaredField(beanClass, fieldName);
        return field == null || Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                || field.isAnnotationPresent(NotField.class) || field.isAnnotationPresent(ReferQuery.class)
                || field.isAnnotationPresent(ReferQueryRepeatedValues.class);
    }
}
