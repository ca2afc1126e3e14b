package com.product.annotation;

import com.product.service.OperationFlag;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills fields from a row of another table: query maps its columns to values ("$field" for a
 * field of the row), set maps each field to fill to its column.
 * @ReferQuery(table = "dept", query = "{'code':'$deptcode'}", set = "{'deptname':'name'}",
 *             operationFlags = {OperationFlag.afterQuery})
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
@Documented
@Repeatable(ReferQueryRepeatedValues.class)
public @interface ReferQuery {
	String table();

	String query();

	String set();

	OperationFlag[] operationFlags() default {};
}
