/*
 * Type-level, repeatable annotation that describes a related-data lookup by template, table, query
 * and returned set. It also carries connect and read timeouts, a media type and the operation
 * flags it applies to, and several uses on one type are collected into ReferServiceRepeatedValues.
 */
package com.product.annotation;

import com.product.service.OperationFlag;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 关联服务查询数据注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Documented
@Repeatable(ReferServiceRepeatedValues.class)
public @interface ReferService {
	String template(); // 对应 区域组成

	String table(); // 集合名称

	String query(); // 查询条件   key value集合

	String set(); // 返回字段 

	// The timeouts are held as text ("10000", "60000"), so whatever reads them must parse them
	// into numbers.
	String connectTimeout() default "10000"; // 请求过期时间

	String readTimeout() default "60000"; // 读取过期时间

	String mediaType() default "application/json; charset=UTF-8"; // 请求内容

	// Unlike the verification annotations, this defaults to an empty array, so the attribute may
	// be left out.
	OperationFlag[] operationFlags() default {};
}
