package com.product.query;

import com.product.service.AnnotationService;
import com.product.storage.template.FMybatisTemplate;

import java.util.List;

/**
 * Makes the queries of a data component on its template.
 */
public class StorageQuery {

    /**
     * The plugins list is the component's own, so plugins that it adds later run too.
     */
    public static TemplateQuery with(FMybatisTemplate template, List<AnnotationService> plugins) {
        return new TemplateQuery(template, plugins);
    }
}
