package com.product.config;

import com.product.component.EasyDataSource;
import com.product.controller.ProductReflect;
import com.product.language.MessageSourceHelper;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.UniqueID;

import javax.sql.DataSource;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Beans for the data source, MyBatis, JdbcTemplate, id generation and messages.
 */
public class BaseConfiger {
	@Autowired
	@Qualifier("sqlSessionFactory")
	SqlSessionFactoryBean sqlSessionFactory;

	@Autowired
	protected ResourceLoader resourceLoader = new DefaultResourceLoader();

	@Bean(name = "UniqueID")
	UniqueID onUniqueIDTemplate() throws Exception {
		UniqueID instance = new UniqueID();
		// Every instance built from this configuration gets the same host id.
		instance.setHostId("120");
		return instance;
	}

	@Bean(name = "datasource")
	@Qualifier("datasource")
	@ConfigurationProperties(prefix = "spring.datasource")
	@Primary
	public EasyDataSource onDruidDataSource() {
		EasyDataSource service = new EasyDataSource();
		return service;
	}

	// 创建org.springframework.jdbc.core.JdbcTemplate
	@Bean(name = "JdbcTemplate")
	public JdbcTemplate onJdbcTemplate(@Qualifier("datasource") DataSource dataSource) {
		return new JdbcTemplate(dataSource);
	}

	@Autowired
	@Bean(name = "sqlSessionFactory")
	public SqlSessionFactoryBean onSqlSessionFactoryBean(@Qualifier("datasource") DataSource datasource) {
		// 读取配置
		SqlSessionFactoryBean service = new SqlSessionFactoryBean();
		// mybatis-config.xml must be on the classpath or building the factory fails.
		Resource resource = resourceLoader.getResource("classpath:mybatis-config.xml");
		service.setConfigLocation(resource);
		service.setDataSource(datasource);
		return service;
	}

	@Bean(name = "StorageOperation")
	public FMybatisTemplate onFMybatisTemplate(@Qualifier("sqlSessionFactory") SqlSessionFactory sqlSessionFactory) {
		// The BATCH executor queues statements until flush or commit, so single updates do not
		// return row counts.
		return new FMybatisTemplate(sqlSessionFactory, ExecutorType.BATCH);
	}

	@Bean(name = "ServiceMethodReflect")
	public ProductReflect onProductReflect() {
		return new ProductReflect();
	}

	@Bean(name = "messageSource")
	public ResourceBundleMessageSource onResourceBundleMessageSource() {
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		// Reads message.properties and its locale variants as UTF-8.
		messageSource.setBasenames("message");
		messageSource.setDefaultEncoding("UTF-8");
		return messageSource;
	}

	@Bean(name = "messageSourceHelper")
	public MessageSourceHelper onMessageSourceHelper() {
		MessageSourceHelper messageSourceHelper = new MessageSourceHelper();
		messageSourceHelper.setMessageSource(onResourceBundleMessageSource());
		return messageSourceHelper;
	}
}
