/*
 * Run-time field annotation meta-annotated with VerificationBase, holding only the operation flags
 * and an optional message that Spring's AliasFor maps onto the base annotation.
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
 * @Null(message = "用户id不能用户自己指定")
 * Integer userId;
 */
@Retention(RetentionPolicy.RUNTIME) // 运行阶段
@Target(ElementType.FIELD) // 成员上
@Documented
@VerificationBase
public @interface Null {
	/**
	 * Required: every use of the annotation must list its flags.
	 */
	@AliasFor(annotation = VerificationBase.class, attribute = "operationFlags")
	OperationFlag[] operationFlags();

	@AliasFor(annotation = VerificationBase.class, attribute = "message")
	String message() default "";
}
