package com.shiji.core.annotation;

import com.shiji.core.enums.QueryUsed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The condition of a model field in a table query; its value comes from paramsField when set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ModelProperty {
    QueryUsed queryType();

    String paramsField() default "";
}
