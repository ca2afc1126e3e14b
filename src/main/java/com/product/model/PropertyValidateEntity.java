package com.product.model;

import lombok.Data;

/**
 * The validation messages of one property.
 */
@Data
public class PropertyValidateEntity {
    private String property;
    private String msg;
}
