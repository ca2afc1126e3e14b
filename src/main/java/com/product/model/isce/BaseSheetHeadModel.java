package com.product.model.isce;

import java.util.Date;

import lombok.Data;

/**
 * The head of a bill: its number and its state, 0 new, 100 audited, 99 invalid.
 */
@Data
public class BaseSheetHeadModel {
    private String sheetid;
    private Integer flag;
    private String checker;
    private Date checkdate;
}
