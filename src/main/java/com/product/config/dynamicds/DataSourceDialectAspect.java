/*
 * Runs after the moreStorageOperation bean's getSqlSessionTemplate returns, and points every
 * PageInterceptor on the returned session's MyBatis configuration at the template's database type,
 * so paged SQL matches that database. It is only registered when dynamicsds.diffdb is true.
 */
package com.product.config.dynamicds;

import com.github.pagehelper.PageInterceptor;
import com.product.storage.strategy.SqlSessionTemplate;
import com.product.storage.template.FMybatisTemplate;

import java.util.List;
import java.util.Properties;

import org.apache.ibatis.plugin.Interceptor;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@Aspect
@ConditionalOnProperty(prefix = "dynamicsds", name = "diffdb", havingValue = "true")
public class DataSourceDialectAspect {

    private static final Logger log = LoggerFactory.getLogger(DataSourceDialectAspect.class);

    // Sets the PageHelper dialect to the database type of the template that handed out the session
    @AfterReturning(pointcut = "bean(moreStorageOperation) && execution(* com.product.storage.template.FMybatisTemplate.getSqlSessionTemplate(..))",returning = "result")
    public void afterGetSqlSessionTemplate(JoinPoint joinPoint,Object result){
        FMybatisTemplate fMybatisTemplate = (FMybatisTemplate) joinPoint.getThis();
        // Any other result type leaves the interceptors unchanged.
        if(result instanceof SqlSessionTemplate) {
            List<Interceptor> interceptors = ((SqlSessionTemplate)result).getConfiguration().getInterceptors();
            interceptors.stream().forEach(interceptor -> {
                if(interceptor instanceof PageInterceptor) {
                    Properties properties = new Properties();
                    // The enum name is lowercased, so a type named MYSQL becomes the dialect
                    // "mysql".
                    properties.setProperty("helperDialect", fMybatisTemplate.getDBType().name().toLowerCase());
                    // The RowBounds offset is taken as a row offset, not a page number.
                    properties.setProperty("offsetAsPageNum", "false");
                    // A count query is also run for RowBounds paging.
                    properties.setProperty("rowBoundsWithCount", "true");
                    // A page size of zero is not read as "return all rows".
                    properties.setProperty("pageSizeZero", "false");
                    ((PageInterceptor)interceptor).setProperties(properties);
                }
            });
        }
    }
}
