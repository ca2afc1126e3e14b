package com.product.util;

/**
 * Beans of the application context by name.
 */
public class SpringBeanFactory {

    /**
     * The bean, or null when the context has none of that name.
     */
    public static Object getBean(String name) {
        return SpringContext.getContext().containsBean(name) ? SpringContext.getContext().getBean(name) : null;
    }
}
