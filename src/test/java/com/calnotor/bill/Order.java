/*
 * Order bean for ms_order. flag and checker, which BillTest reads, come from BaseSheetHeadModel,
 * and ms_item holds the order's item rows.
 */
package com.calnotor.bill;

import com.product.annotation.NotField;
import com.product.model.isce.BaseSheetHeadModel;
import com.product.service.OperationFlag;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class Order extends BaseSheetHeadModel {
    /**
     * Pairs with OrderItem.MASTER_SLAVE_KEY: BillTest expects each item's orderid to equal this
     * seqno.
     */
    public static final String[] MASTER_SLAVE_KEY = {"seqno"};
    private Long seqno;
    private Long entId;
    private String memo;
    @NotField(operationFlags = {OperationFlag.None})
    private List<OrderItem> ms_item;
}
