package com.product.util;

import com.product.model.AbstractEntityBean;

/**
 * Spring's bean utilities, and the tenant column of a bean.
 */
public abstract class BeanUtils extends org.springframework.beans.BeanUtils {

    /**
     * The bean's tenant field, entId or ent_id, or "" when it has none.
     */
    public static String getBeanEntCol(Class<?> beanClass) {
        for (String name : new String[] {"entId", "ent_id"}) {
            if (!AbstractEntityBean.isTransientField(beanClass, name)) {
                return name;
            }
        }
        return "";
    }
}
