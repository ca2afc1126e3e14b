package com.product.storage.strategy;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;

/**
 * The MyBatis session template of FMybatisTemplate, with its executor type.
 */
public class SqlSessionTemplate extends org.mybatis.spring.SqlSessionTemplate {
    public SqlSessionTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType) {
        super(sqlSessionFactory, executorType);
    }
}
