package com.product.model;

/**
 * Constants of the data components.
 */
public interface BeanConstant {
    interface QueryPage {
        // The first page, counted from 0, and the rows of a page when the request names none.
        Integer DEFAULT_PAGENO = 0;
        Integer DEFAULT_PAGESIZE = 10;
    }
}
