package com.product.storage.filter;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.session.Configuration;

/**
 * The SQL that an interceptor rewrote, with the parameters of the statement it came from.
 */
public class FtSqlSource implements SqlSource {
    private final Configuration configuration;
    private final String sql;
    private final BoundSql original;

    public FtSqlSource(Configuration configuration, String sql, BoundSql original) {
        this.configuration = configuration;
        this.sql = sql;
        this.original = original;
    }

    @Override
    public BoundSql getBoundSql(Object parameterObject) {
        BoundSql boundSql = new BoundSql(configuration, sql, original.getParameterMappings(), parameterObject);
        original.getAdditionalParameters().forEach(boundSql::setAdditionalParameter);
        return boundSql;
    }
}
