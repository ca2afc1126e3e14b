/*
 * Run-time field annotation meta-annotated with VerificationBase; through AliasFor, Spring's
 * merged-annotation lookup exposes its operationFlags and message as the VerificationBase
 * attributes of the same names.
 */
package com.product.annotation;

import com.product.service.OperationFlag;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/***
 * 验证那账项
 */
@Retention(RetentionPolicy.RUNTIME)   //运行阶段
@Target(ElementType.FIELD) //成员上
@Documented
@VerificationBase
public @interface AssertTrue
{
	/**
	 * Required on every use; the message may be left as the empty default.
	 */
	@AliasFor(annotation = VerificationBase.class, attribute = "operationFlags")
	OperationFlag[] operationFlags();

	@AliasFor(annotation = VerificationBase.class, attribute = "message")
	String message() default "";
}
