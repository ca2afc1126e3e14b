/*
 * Run-time field annotation carrying max and min as text, plus the operation flags and message
 * that AliasFor ties to VerificationBase.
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
 * @Length(max = 10, min = 6, message = "用户名长度介于6和10之间") String username;
 */
@Retention(RetentionPolicy.RUNTIME) // 运行阶段
@Target(ElementType.FIELD) // 成员上
@Documented
@VerificationBase
public @interface Length {
	/**
	 * max and min are Strings with no defaults, so both are required and must be parsed into
	 * numbers by whatever reads them.
	 */
	String max();

	String min();

	@AliasFor(annotation = VerificationBase.class, attribute = "operationFlags")
	OperationFlag[] operationFlags();

	@AliasFor(annotation = VerificationBase.class, attribute = "message")
	String message() default "";
}
