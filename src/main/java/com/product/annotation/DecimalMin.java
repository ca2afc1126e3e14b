/*
 * Run-time field annotation, meta-annotated with VerificationBase, that holds a bound as text
 * together with the operation flags and message aliased to the base annotation.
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
 * @DecimalMin(value = "0.1", message = "金额必须大于0.1元")
 * BigDecimal amount;
 */
@Retention(RetentionPolicy.RUNTIME) // 运行阶段
@Target(ElementType.FIELD) // 成员上
@Documented
@VerificationBase
public @interface DecimalMin {
	/**
	 * Kept as a String, as in the example "0.1", so precision is left to whoever parses it; it is
	 * required.
	 */
	String value();

	@AliasFor(annotation = VerificationBase.class, attribute = "operationFlags")
	OperationFlag[] operationFlags();

	@AliasFor(annotation = VerificationBase.class, attribute = "message")
	String message() default "";
}
