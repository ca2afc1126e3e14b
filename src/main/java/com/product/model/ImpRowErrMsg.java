package com.product.model;

import lombok.Data;

/**
 * A row of an imported file that could not be taken, and why.
 */
@Data
public class ImpRowErrMsg {
    private Integer row;
    private String msg;
}
