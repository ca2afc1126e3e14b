package com.product.model;

import java.util.LinkedHashMap;

/**
 * One row read by a data component, column to value.
 */
public class RowMap extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
