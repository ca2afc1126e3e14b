/*
 * Item row of ms_item; orderid links it to its order's seqno, and BillTest expects the items of a
 * bill in sku order.
 */
package com.calnotor.bill;

import lombok.Data;

@Data
public class OrderItem {
    public static final String[] MASTER_SLAVE_KEY = {"orderid"};
    public static final String ORDER_FIELD = "sku";
    private Long seqno;
    private Long entId;
    private Long orderid;
    private String sku;
}
