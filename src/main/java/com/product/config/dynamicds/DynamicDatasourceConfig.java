/*
 * Builds a routing data source when dynamicsds.enabled is true. The injected default pool is
 * stored under a fixed key, the dbconfig table is created on MySQL if it is missing, and each row
 * read from that table becomes its own Hikari pool keyed by the row's code. The resulting
 * key-to-pool map is given both to the routing source and to DynamicDataSourceContextHolder, along
 * with its keys and the default router key. A MyBatis session factory, session template, batch
 * template, JdbcTemplate and transaction manager are then built on that routing source, and the
 * Spring context is stored in SpringContext for static bean lookup.
 */
package com.product.config.dynamicds;

import com.product.config.BaseConfiger;
import com.product.datasource.DatabaseConfig;
import com.product.datasource.DynamicDataSourceContextHolder;
import com.product.datasource.DynamicRoutingDataSource;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.SpringContext;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.logging.LoggingMeterRegistry;
import io.micrometer.core.instrument.logging.LoggingRegistryConfig;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.ibatis.builder.xml.XMLConfigBuilder;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.StringUtils;

/**
 * dynamicDataSource + multi-mybatis配置类
 */
@Configuration
@ConditionalOnProperty(prefix = "dynamicsds", name = "enabled", havingValue = "true")
@AutoConfigureAfter(BaseConfiger.class)
public class DynamicDatasourceConfig implements ApplicationContextAware {

	private final static Logger log = LoggerFactory.getLogger(DynamicDatasourceConfig.class);
	/**
	 * Routing key of the injected default pool; it is also the default target and the initial
	 * router key.
	 */
	private final String masterKey = "defaultDs";

	/**
	 * These pool settings apply only to pools built by createByConfig, not to the injected default
	 * pool; durations are milliseconds, as Hikari expects.
	 */
	@Value("${spring.datasource.validation-timeout:4000}")
	long validationTimeoutMs;
	@Value("${spring.datasource.connection-timeout:8000}")
	long connectionTimeoutMs;
	@Value("${spring.datasource.maximum-pool-size:50}")
	int maxPoolSize;
	@Value("${spring.datasource.minimum-idle:10}")
	int minIdle;
	/**
	 * With Hikari, an idle timeout of 0 means idle connections are never retired.
	 */
	@Value("${spring.datasource.idle-timeout:0}")
	long idleTimeoutMs;
	@Value("${spring.datasource.max-lifetime:3600000}")
	long maxLifetimeMs;
	/**
	 * When true, dsMeterStat attaches a logging metrics registry to each pool.
	 */
	@Value("${dynamicsds.hikari.stat:false}")
	Boolean hikariStat;

	/**
	 * Runs against the default data source; used to check the dbconfig table and read its rows
	 * before any other pool exists.
	 */
	@Autowired
	FMybatisTemplate mybatisTemplate;

	@Autowired
	@Qualifier("datasource")
	private DataSource dataSource;

	/**
	 * Resource loader.
	 */
	@Autowired
	protected ResourceLoader resourceLoader = new DefaultResourceLoader();

	/**
	 * Order matters: the default pool is registered and the dbconfig table is checked or created
	 * before its rows are queried. The server timezone is taken from the default pool's URL and
	 * appended to every other pool's URL, but only when the default source is a HikariDataSource.
	 */
	@Bean("dynamicDataSource")
	public DataSource onDynamicDataSource() {
		log.info("---> creating dynamicDataSource");
		DynamicRoutingDataSource dynamicRoutingDataSource = new DynamicRoutingDataSource();

		Map<Object, Object> dataSourceMap = new HashMap<>(2);

		// Stays null when the default source is not Hikari, and createByConfig then leaves the
		// other URLs unchanged.
		String serverTimezone = null;
		if (dataSource instanceof HikariDataSource) {
			dsMeterStat((HikariDataSource) dataSource);
			serverTimezone = DatabaseConfig.extractServerTimezone(((HikariDataSource) dataSource).getJdbcUrl());
		}

		// 默认库
		dataSourceMap.put(masterKey, dataSource);
		checkConfigExist();

		// 通过DbConfigServiceImpl查找其它数据库的配置，并为每个库创建数据源
		DbConfigServiceImpl dbConfigSrv = new DbConfigServiceImpl(mybatisTemplate);
		// An empty Criteria selects every dbconfig row.
		Criteria criteria = new Criteria();
		Query query = new Query(criteria);
		List<DbConfigModel> dblist = mybatisTemplate.select(query, DbConfigModel.class, dbConfigSrv.getCollectionName());
		// Each row's code is its routing key, so a later row with the same code replaces the
		// earlier entry, and a code of defaultDs would replace the default pool.
		for (DbConfigModel db : dblist) {
			// The cast holds because createByConfig always builds a HikariDataSource.
			HikariDataSource ds = (HikariDataSource) createByConfig(db, serverTimezone);
			dsMeterStat(ds);
			dataSourceMap.put(db.getCode(), ds);
		}

		String defaultdbkey = masterKey;

		dynamicRoutingDataSource.setDefaultTargetDataSource(dataSourceMap.get(defaultdbkey));
		dynamicRoutingDataSource.setTargetDataSources(dataSourceMap);
		DynamicDataSourceContextHolder.setDataSourcesMap(dataSourceMap);
		DynamicDataSourceContextHolder.dataSourceKeys.addAll(dataSourceMap.keySet());
		DynamicDataSourceContextHolder.setRouterKey(defaultdbkey);
		return dynamicRoutingDataSource;
	}



	public DataSource createByConfig(DbConfigModel db, String serverTimezone) {
		fillDbProp(db);
		HikariConfig config = new HikariConfig();
		config.setDriverClassName(db.getDriverClassName());
		if (!StringUtils.isEmpty(serverTimezone)) {
			if (db.getJdbcUrl().contains("?")) {
				config.setJdbcUrl(db.getJdbcUrl() + "&serverTimezone=" + serverTimezone);
			} else {
				config.setJdbcUrl(db.getJdbcUrl() + "?serverTimezone=" + serverTimezone);
			}
		} else {
			config.setJdbcUrl(db.getJdbcUrl());
		}

		config.setUsername(db.getUsername());
		config.setPassword(db.getPassword());

		config.setValidationTimeout(validationTimeoutMs);
		config.setConnectionTimeout(connectionTimeoutMs);
		config.setMaximumPoolSize(maxPoolSize);
		config.setMinimumIdle(minIdle);
		config.setIdleTimeout(idleTimeoutMs);
		config.setMaxLifetime(maxLifetimeMs);
		HikariDataSource ds = new HikariDataSource(config);
		// The password is masked in the log line.
		log.info("---> DynamicDatasourceConfig creating HikariDataSource:{}: jdbcDriver:{} jdbcUrl:{} jdbcUser:{} jdbcPass:{} "
				, "" + db.getCode(), "" + config.getDriverClassName(), "" + config.getJdbcUrl(), "" + config.getUsername(), "******"
		);
		return ds;
	}

	/**
	 * The registry config returns null for every key, so Micrometer falls back to its defaults
	 * except for the 10-second step that sets the logging interval. A connection is then held for
	 * 3 seconds and closed, which blocks startup by 3 seconds per pool. Failures are printed and
	 * swallowed, so the pool is registered even if it cannot connect.
	 */
	public void dsMeterStat(HikariDataSource ds) {
		if (hikariStat) {
			try {
				LoggingMeterRegistry loggingMeterRegistry = new LoggingMeterRegistry(new LoggingRegistryConfig() {
					@Override
					public String get(String key) {
						return null;
					}

					@Override
					public Duration step() {
						return Duration.ofSeconds(10);
					}
				}, Clock.SYSTEM);

				ds.setMetricRegistry(loggingMeterRegistry);

				// 获取一个连接，3秒后关闭
				Connection connection = ds.getConnection();
				TimeUnit.SECONDS.sleep(3L);

				connection.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * mybatis-config.xml is loaded from the classpath and bound to the routing source, so
	 * statements run on whichever pool the router picks. Mapper XML files are scanned only when
	 * the config declares no mapped statements, and a null or empty result leaves mapper locations
	 * unset.
	 */
	@Bean(name = "moreSqlSessionFactory")
	@DependsOn("dynamicDataSource")
	public SqlSessionFactoryBean onSqlSessionFactoryBean(@Qualifier("dynamicDataSource") DataSource datasource) {
		log.info("---> creating more sqlSessionFactoryBean");
		SqlSessionFactoryBean service = new SqlSessionFactoryBean();
		Resource resource = resourceLoader.getResource(ResourceLoader.CLASSPATH_URL_PREFIX + "mybatis-config.xml");
		service.setConfigLocation(resource);
		service.setDataSource(datasource);
		Resource[] mappers = resolveMapperLocations(resource);
		if (!StringUtils.isEmpty(mappers) && mappers.length > 0) {
			service.setMapperLocations(mappers);
		}
		return service;
	}

	@Bean(name = "moreSessionTemplate")
	@DependsOn("moreSqlSessionFactory")
	public SqlSessionTemplate onSessionTemplate(@Qualifier("moreSqlSessionFactory") SqlSessionFactory moreSessionFactory) {
		log.info("---> creating moreSessionTemplate");
		SqlSessionTemplate response = new SqlSessionTemplate(moreSessionFactory);
		return response;
	}

	/**
	 * The BATCH executor type makes MyBatis queue statements and send them in batches rather than
	 * one at a time.
	 */
	@Bean(name = "moreStorageOperation")
	@Qualifier("moreStorageOperation")
	@DependsOn("moreSqlSessionFactory")
	public FMybatisTemplate onMoreFMybatisTemplate(@Qualifier("moreSqlSessionFactory") SqlSessionFactory moreSessionFactory) {
		log.info("---> creating moreFMybatisTemplate");
		return new FMybatisTemplate(moreSessionFactory, ExecutorType.BATCH);
	}

	/**
	 * Both this template and the transaction manager below work through the routing source, not a
	 * fixed pool.
	 */
	@Bean(name = "dynamicTemplate")
	@DependsOn("dynamicDataSource")
	public JdbcTemplate dynamicTemplate(@Qualifier("dynamicDataSource") DataSource datasource) {
		return new JdbcTemplate(datasource);
	}

	@Bean(name = "dynamicTransactionManager")
	@DependsOn("dynamicDataSource")
	public PlatformTransactionManager transactionManager(@Qualifier("dynamicDataSource") DataSource datasource) {
		log.info("---> creating dynamicTransactionManager");
		return new DataSourceTransactionManager(datasource);
	}

	/**
	 * Parses the MyBatis config only to learn whether it already has mapped statements; if it has
	 * none, every XML under the classpath beanmapper directories is collected. Duplicates are
	 * dropped because the ** pattern also matches files directly in beanmapper. A pattern that
	 * fails to resolve is logged and skipped, and a failure to read or parse the config returns
	 * null.
	 */
	public Resource[] resolveMapperLocations(Resource resource) {
		try (InputStream inputStream = resource.getInputStream()) {
			XMLConfigBuilder xmlConfigBuilder = new XMLConfigBuilder(inputStream);
			org.apache.ibatis.session.Configuration configuration = xmlConfigBuilder.parse();
			List<Resource> resources = new ArrayList<>();
			if (configuration.getMappedStatements().isEmpty() || configuration.getMappedStatements().size() == 0) {
				PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
				List<String> mapperLocations = new ArrayList<>();
				mapperLocations.add("classpath*:beanmapper/**/*.xml");
				mapperLocations.add("classpath*:beanmapper/*.xml");
				if (!StringUtils.isEmpty(mapperLocations)) {
					for (String mapperLocation : mapperLocations) {
						try {
							Resource[] mappers = ((ResourcePatternResolver) resolver).getResources(mapperLocation);
							for (Resource mapper : mappers) {
								if (!resources.contains(mapper)) {
									resources.add(mapper);
								}
							}
						} catch (IOException e) {
							log.error("Get myBatis resources happened exception", e);
						}
					}
				}
			}
			return resources.toArray(new Resource[resources.size()]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 保存应用程序上下文，供SpringContext在任何Spring Bean中取得
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// This is also what lets DynamicJDBCCompomentServiceImpl look up moreStorageOperation
		// statically.
		SpringContext.setInstance((ConfigurableApplicationContext) applicationContext);
	}

	private void fillDbProp(DbConfigModel db) {
		String driverClassName = DatabaseConfig.getDriverClassName(db.getDbType().toLowerCase());
		String jdbcUrlTemplate = DatabaseConfig.getJdbcUrlTemplate(db.getDbType().toLowerCase());
		if (driverClassName == null || jdbcUrlTemplate == null) {
			throw new IllegalArgumentException("Unsupported database type: " + db.getDbType());
		}
		String jdbcUrl;
		try {
			jdbcUrl = String.format(jdbcUrlTemplate, db.getIp(), db.getPort(), db.getDb());
		} catch (Exception e) {
			throw new RuntimeException("Failed to construct JDBC URL", e);
		}
		db.setDriverClassName(driverClassName);
		db.setJdbcUrl(jdbcUrl);
	}

	/**
	 * The actual URL is read from the default pool's connection metadata, and that connection is
	 * closed before any query runs. Only MySQL is checked: dbconfig is counted in
	 * information_schema for the URL's schema, and CREATE TABLE runs when no row comes back or the
	 * count is 0. Other database types are skipped. Errors are printed and swallowed, so startup
	 * still goes on to the dbconfig query.
	 */
	private void checkConfigExist() {
		try {
			String jdbcUrl;
			try (Connection connection = dataSource.getConnection()) {
				DatabaseMetaData metaData = connection.getMetaData();
				jdbcUrl = metaData.getURL();
			}
			String dbtype = DatabaseConfig.getDatabaseTypeFromJdbcUrl(jdbcUrl);
			if ("mysql".equals(dbtype)) {
				String schema = DatabaseConfig.getSchemaFromJdbcUrl(jdbcUrl);
				String sql = "select count(1) count from information_schema.TABLES where table_name='dbconfig' and table_schema='" + schema + "'";
				String createSql = "CREATE TABLE `dbconfig` (\n" +
						"  `sid` bigint(20) NOT NULL COMMENT 'ID',\n" +
						"  `ip` varchar(50) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin DEFAULT NULL COMMENT 'ip地址',\n" +
						"  `port` varchar(10) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin DEFAULT NULL COMMENT '端口',\n" +
						"  `username` varchar(50) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin DEFAULT NULL COMMENT '用户名',\n" +
						"  `password` varchar(50) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin DEFAULT NULL COMMENT '密码',\n" +
						"  `creator` varchar(64) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin DEFAULT NULL COMMENT '创建人',\n" +
						"  `createdate` datetime DEFAULT NULL COMMENT '创建日期',\n" +
						"  `modifier` varchar(64) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin DEFAULT NULL COMMENT '修改人',\n" +
						"  `updatedate` datetime DEFAULT NULL COMMENT '修改日期',\n" +
						"  `code` varchar(50) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin DEFAULT NULL COMMENT '库编号 唯一标识,myshop中门店组',\n" +
						"  `name` varchar(100) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin DEFAULT NULL COMMENT '说明',\n" +
						"  `db` varchar(100) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin DEFAULT NULL COMMENT '库名 如：omdmain、order',\n" +
						"  `dbtype` varchar(100) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin DEFAULT NULL COMMENT 'MYSQL ORACLE SQLSERVER',\n" +
						"  PRIMARY KEY (`sid`) USING BTREE\n" +
						") ENGINE=InnoDB DEFAULT CHARSET=utf8";
				Map<String, Object> map = mybatisTemplate.getSqlSessionTemplate().selectOne("mybatis.sql.select", sql);
				// The count column is aliased so the returned row map exposes it under the key
				// count.
				if (StringUtils.isEmpty(map) || "0".equals(map.get("count").toString())) {
					mybatisTemplate.getSqlSessionTemplate().selectOne("mybatis.sql.select", createSql);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
