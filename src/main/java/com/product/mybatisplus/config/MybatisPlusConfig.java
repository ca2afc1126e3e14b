/*
 * Registers, only when mybatis-plus.enable is "true", one MyBatis-Plus interceptor whose single
 * inner interceptor adds paging to the queries of the session factory.
 */
package com.product.mybatisplus.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The paging interceptor of the MyBatis-Plus session factory (mybatis-plus.enable=true).
 */
@Configuration
@ConditionalOnProperty(name = "mybatis-plus.enable", havingValue = "true")
public class MybatisPlusConfig {

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The MYSQL dialect decides how the page limit and offset are written into the SQL.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MYSQL));
        return interceptor;
    }
}
