/*
 * Run-time field annotation with two required text attributes for integer and fraction digit
 * counts, plus the operation flags and message that alias the VerificationBase attributes.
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
 * @Digits(integer = 4, fraction = 2, message = "金额必须大于0.01元")
 * BigDecimal amount;
 */
@Retention(RetentionPolicy.RUNTIME) // 运行阶段
@Target(ElementType.FIELD) // 成员上
@Documented
@VerificationBase
public @interface Digits {
	/**
	 * Both counts are Strings, not ints, so "4" and "2" in the example must be parsed by the
	 * reader; neither has a default.
	 */
	String integer();

	String fraction();

	@AliasFor(annotation = VerificationBase.class, attribute = "operationFlags")
	OperationFlag[] operationFlags();

	@AliasFor(annotation = VerificationBase.class, attribute = "message")
	String message() default "";
}
