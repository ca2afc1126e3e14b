/*
 * Gives the annotation plugins one way to read and write fields of a row, whether the row is a Map
 * or a bean, plus message templating and warn and error logging. Subclasses pass their annotation
 * type to the constructor and implement onAction.
 */
package com.product.component;

import com.product.model.AbstractEntityBean;
import com.product.service.AnnotationService;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of the annotation plugins: reads and writes the fields of a row, whether a map or a
 * bean.
 */
public abstract class BaseAnnotationService<A extends Annotation> implements AnnotationService {
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Matches {name} with no braces inside, so each placeholder holds exactly one field name.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

	private final Class<A> annotationClass;

	public BaseAnnotationService(Class<A> annotationClass) {
		this.annotationClass = annotationClass;
	}

	public Class<A> getAnnotationClass() {
		return annotationClass;
	}

	@SuppressWarnings("unchecked")
	public Object onValueGet(Object targetObject, String fieldname) {
		// Map rows are read by key, and bean rows through AbstractEntityBean; any failure is
		// rethrown unchecked as IllegalStateException.
		if (targetObject instanceof Map) {
			return ((Map<String, Object>) targetObject).get(fieldname);
		}
		try {
			return AbstractEntityBean.getFieldValue(targetObject.getClass(), targetObject, fieldname);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public void onValueSet(Object targetObject, String fieldname, Object fieldValue) {
		if (targetObject instanceof Map) {
			((Map<String, Object>) targetObject).put(fieldname, fieldValue);
			return;
		}
		// When fetchDeclaredField finds no field for the name, nothing is set and no error is
		// raised.
		Field field = AbstractEntityBean.fetchDeclaredField(targetObject.getClass(), fieldname);
		try {
			if (field != null) {
				field.set(targetObject, fieldValue);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The message with each {field} replaced by that field's value in the row.
	 */
	protected void onMessageParse(StringBuffer buffer, String message, Object targetObject) {
		Matcher matcher = PLACEHOLDER.matcher(message);
		while (matcher.find()) {
			// quoteReplacement keeps a $ or \ in the value literal, and a missing field prints as
			// "null"; for example, "code {code} exists" with code A01 gives "code A01 exists".
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(String.valueOf(onValueGet(targetObject, matcher.group(1)))));
		}
		matcher.appendTail(buffer);
	}

	protected void printStack(Logger log, String tag, String message) {
		log.warn("[{}] {}", tag, message);
	}

	protected void printStack(Logger log, String tag, Exception e, String message) {
		log.error("[{}] {}", tag, message, e);
	}
}
