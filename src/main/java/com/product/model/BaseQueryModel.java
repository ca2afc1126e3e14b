package com.product.model;

import com.baomidou.mybatisplus.annotation.TableField;

import lombok.Data;

/**
 * The order and page of a query made from a model; none of these is a column.
 */
@Data
public class BaseQueryModel {
    @TableField(exist = false)
    private String order_field;
    @TableField(exist = false)
    private String order_direction;
    @TableField(exist = false)
    private Integer page_no;
    @TableField(exist = false)
    private Integer page_size;
}
