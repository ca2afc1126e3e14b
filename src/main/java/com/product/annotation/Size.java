/*
 * Declares a range check on a field. The bounds are given as strings in max and min, and the flags
 * and message are shared with VerificationBase through AliasFor.
 */
package com.product.annotation;

import com.product.service.OperationFlag;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 * @Size(min = "1", max = "99", operationFlags = {OperationFlag.Insert}) int qty;
 */
@Retention(RetentionPolicy.RUNTIME) // 运行阶段
@Target(ElementType.FIELD) // 成员上
@Documented
@VerificationBase
public @interface Size {
	/**
	 * The bounds are text, so a reader must parse them before comparing.
	 */
	String max();

	String min();

	@AliasFor(annotation = VerificationBase.class, attribute = "operationFlags")
	OperationFlag[] operationFlags();

	@AliasFor(annotation = VerificationBase.class, attribute = "message")
	String message() default "";
}
