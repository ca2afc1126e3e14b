package com.product.mybatisplus.entity;

import lombok.Data;

/**
 * when { field : value} query its.
 *
 */
@Data
public class PageCondition {
    /**
     * page number.default 1
     */
    private int page_no = 1;
    /**
     * page size.default 10
     */
    private int page_size = 10;
    /**
     * order by field
     */
    private String order_field;

    /**
     * order by direction
     */
    private String order_direction;
}
