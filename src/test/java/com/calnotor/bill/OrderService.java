/*
 * JDBC service over table ms_order, keyed by seqno. It is built on the StorageOperation template,
 * which is fetched from SpringContext during construction, and onBeforeRowInsert hands each insert
 * to onDefaultRowInsert.
 */
package com.calnotor.bill;

import com.product.component.JDBCCompomentServiceImpl;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.SpringContext;

import org.bson.Document;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class OrderService extends JDBCCompomentServiceImpl<Order> {
    public OrderService() {
        super(SpringContext.getBean("StorageOperation", FMybatisTemplate.class), "ms_order", "seqno");
    }

    @Override
    protected Document onBeforeRowInsert(Query query, Update update) {
        return onDefaultRowInsert(query, update);
    }
}
