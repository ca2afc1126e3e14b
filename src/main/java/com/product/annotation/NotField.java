package com.product.annotation;

import com.product.service.OperationFlag;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 * @NotField(message = "设备编号不能修改")
 * @MongoBase(alias = "client_ctrls", auto = true,
 * indexs = { },
 * idx = "id",
 * querys = {"CpId"},
 * unques = { },
 * operationFlag = {MongoOperFlag.Insert,MongoOperFlag.Update,MongoOperFlag.Query,MongoOperFlag.Remove},
 * readPreference = ReadPreference.PRIMARY,
 * predicate = WritePredicate.MAJORITY,
 * collType = CollType.MONGO)
 * String CpId;
 */
@Retention(RetentionPolicy.RUNTIME) // 运行阶段
@Target(ElementType.FIELD) // 成员上
@Documented
@VerificationBase
public @interface NotField {
	/**
	 * Required with no default; as in the example above, it can sit on the same field as
	 * MongoBase. Both attributes feed VerificationBase through aliasing.
	 */
	@AliasFor(annotation = VerificationBase.class, attribute = "operationFlags")
	OperationFlag[] operationFlags();

	@AliasFor(annotation = VerificationBase.class, attribute = "message")
	String message() default "";

}
