/*
 * Run-time field annotation holding a value as text, with the VerificationBase flags and message
 * aliased through Spring's AliasFor so a merged lookup sees them as base attributes.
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
 * @DefaultValue(value="0", message="充电金额为零时获取默认金额") int money;
 * @DefaultValue(value="20150116880S", message="充电桩编码为零时获取默认编号")
 *                                String cusNo;
 */
@Retention(RetentionPolicy.RUNTIME) // 运行阶段
@Target(ElementType.FIELD) // 成员上
@Documented
@VerificationBase
public @interface DefaultValue {
	/**
	 * Always text whatever the field's type, for example "0" on an int field, so the reader must
	 * convert it; no default, so every use must give it.
	 */
	String value();

	@AliasFor(annotation = VerificationBase.class, attribute = "operationFlags")
	OperationFlag[] operationFlags();

	@AliasFor(annotation = VerificationBase.class, attribute = "message")
	String message() default "";
}
