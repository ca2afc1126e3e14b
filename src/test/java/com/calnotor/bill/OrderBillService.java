/*
 * Bill service with OrderService as the master type and the item service named as its one slave.
 */
package com.calnotor.bill;

import com.product.component.isce.BillComponentServiceImpl;

public class OrderBillService extends BillComponentServiceImpl<OrderService> {
    public OrderBillService() {
        super(new String[] {"OrderItemService"});
    }
}
