package com.product.storage.filter;

import java.util.List;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.session.Configuration;

/**
 * The SQL that an interceptor rewrote, with the parameters of the statement it came from, or
 * those of them that the rewritten SQL still holds.
 */
public class FtSqlSource implements SqlSource {
    private final Configuration configuration;
    private final String sql;
    private final BoundSql original;
    private final List<ParameterMapping> parameterMappings;

    public FtSqlSource(Configuration configuration, String sql, BoundSql original) {
        this(configuration, sql, original, original.getParameterMappings());
    }

    public FtSqlSource(Configuration configuration, String sql, BoundSql original, List<ParameterMapping> parameterMappings) {
        this.configuration = configuration;
        this.sql = sql;
        this.original = original;
        this.parameterMappings = parameterMappings;
    }

    @Override
    public BoundSql getBoundSql(Object parameterObject) {
        BoundSql boundSql = new BoundSql(configuration, sql, parameterMappings, parameterObject);
        original.getAdditionalParameters().forEach(boundSql::setAdditionalParameter);
        return boundSql;
    }
}
