package com.product.storage.base.filter;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.session.Configuration;

/**
 * The SELECT rewriting of the data-range filters: the condition of getWhere for each table of a
 * query, added as the slice filter adds its own; they use no slice code and no slow-SQL log.
 */
public abstract class CollectionSelectWrapper extends com.product.storage.slice.filter.standard.CollectionSelectWrapper {

    public abstract boolean isIntercept();

    @Override
    public String getSliceCode(String collectionName) {
        return null;
    }

    @Override
    public void printSlowLog(Configuration configuration, BoundSql boundSql, String sqlId, long execTime) {
    }
}
