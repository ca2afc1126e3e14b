/*
 * Container for repeated UniqueKey annotations on a type; UniqueKeyByMongoImpl reaches each entry
 * through getAnnotationsByType.
 */
package com.product.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Holds the UniqueKey annotations repeated on one element.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Documented
public @interface UniqueKeyRepeatedValues {
	UniqueKey[] value();
}
