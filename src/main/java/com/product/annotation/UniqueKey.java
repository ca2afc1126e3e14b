package com.product.annotation;

import com.product.service.OperationFlag;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A write is refused when a row of table already holds the same values of keys.
 * @UniqueKey(table = "mydata.myuser", keys = {"code"}, primaryKey = "seqno",
 *            operationFlags = {OperationFlag.Insert, OperationFlag.Update})
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Documented
@Repeatable(UniqueKeyRepeatedValues.class)
public @interface UniqueKey {
	String table();

	String[] keys();

	// The key of the row itself, left out of the match so that an update does not meet its own row.
	String primaryKey() default "";

	String message() default "";

	OperationFlag[] operationFlags();
}
