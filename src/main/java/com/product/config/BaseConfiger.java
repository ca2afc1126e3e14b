/*
 * Builds the application's persistence, messaging and service beans as one Spring configuration,
 * with Mongo auto-configuration switched off. The chain starts at the "datasource" pool, which
 * feeds the JdbcTemplate, the transaction manager and a "sqlSessionFactory". The property
 * mybatis-plus.enable picks one of two factory methods for that factory. The factory then feeds
 * the SqlSessionTemplate and the batch "StorageOperation" template, which GlobRuleSrv uses;
 * @DependsOn fixes that creation order. The class also assembles the layered message bundles and
 * their helper. Several defaults (SliceBase, RestTemplate, log recorder) are created only when no
 * other bean of their type exists.
 */
package com.product.config;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;
import com.product.component.AuthorityBaseServiceImpl;
import com.product.component.ILogFileRecoderServiceImpl;
import com.product.component.globrule.GlobRuleSrv;
import com.product.component.globrule.GlobRuleSrvimpl;
import com.product.controller.ProductReflect;
import com.product.language.MessageSourceHelper;
import com.product.model.UrlConfigBean;
import com.product.mybatisplus.config.MybatisPlusConfig;
import com.product.storage.slice.filter.SliceBase;
import com.product.storage.template.FMybatisTemplate;
import com.product.timezone.TimeZoneHikariDataSource;
import com.product.util.UniqueID;
import com.shiji.core.component.JdbcTemplateImpl;
import com.shiji.core.service.ILogRecoderService;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.ibatis.builder.xml.XMLConfigBuilder;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@Configuration
@EnableAutoConfiguration(
					exclude={
							MongoAutoConfiguration.class, 
							MongoDataAutoConfiguration.class
							}
					)
@AutoConfigureAfter({MybatisPlusConfig.class})
public class BaseConfiger {
	
	private static final Logger log = LoggerFactory.getLogger(BaseConfiger.class);
	
	// The four connection settings are used here only for the startup log line; the pool receives
	// them through the @ConfigurationProperties binding on onHikariDataSource.
	@Value("${spring.datasource.jdbcUrl}")
	protected String jdbcUrl;
	
	@Value("${spring.datasource.driver-class-name}")
	protected String jdbcDriver;
	
	@Value("${spring.datasource.username}")
	protected String jdbcUser;
	
	@Value("${spring.datasource.password}")
	protected String jdbcPass;

	
	// Comma-separated extra bundle basenames, appended after the two fixed i18n bundles; defaults
	// to "message".
	@Value("${spring.messages.basename:message}")
	String basename;
	
	// Left unset, this is false and a plain HikariDataSource is built.
	@Value("${db.cross_timezone.enabled:false}")
	boolean db_cross_timezone;
	
    // Field injection overwrites this initial loader once the bean is constructed, so the
    // container's ResourceLoader resolves the classpath lookups below.
    @Autowired
    protected ResourceLoader resourceLoader = new DefaultResourceLoader();

    @Bean(name="UniqueID")
	UniqueID onUniqueIDTemplate() throws Exception {
    	UniqueID instance = new UniqueID();
    	// The host id is a fixed string here, not read from configuration.
    	instance.setHostId("120");
  		return instance;
    }
	
	
	// Spring Boot binds every spring.datasource.* property onto the returned pool after this
	// method returns, so both branches end up configured the same way.
	@Bean(name="datasource")
	@ConfigurationProperties(prefix="spring.datasource")
	@Qualifier("datasource")
	@Primary
	public DataSource onHikariDataSource() {
		// The password is always logged as asterisks; prefixing with "" makes a missing value
		// print as "null" instead of failing.
		log.info("---> BaseConfiger creating DataSource: jdbcDriver:{} jdbcUrl:{} jdbcUser:{} jdbcPass:{} ",new Object[] {
				"" + this.jdbcDriver,
				"" + this.jdbcUrl,
				"" + this.jdbcUser,
				"******"
		});
		
		DataSource dataSource;
		if (db_cross_timezone) {
			dataSource = new TimeZoneHikariDataSource();
		}else {
			dataSource = DataSourceBuilder.create().type(HikariDataSource.class).build();
		}
		return dataSource;
	}
	
	@DependsOn(value="datasource")
	@Bean(name="JdbcTemplate")
	@Primary
	public JdbcTemplate onJdbcTemplate(@Qualifier("datasource") DataSource dataSource) {
		log.info("---> BaseConfiger 1. creating JdbcTemplate");
		JdbcTemplate response = new JdbcTemplateImpl(dataSource);
		return response;
	}
	
	
	// This method runs when mybatis-plus.enable is absent or "false", and the one below when it is
	// "true". Any other value matches neither, so no sqlSessionFactory bean is created here.
	@ConditionalOnProperty(name = {"mybatis-plus.enable"},havingValue = "false", matchIfMissing=true)
	@DependsOn(value="datasource")
	@Bean(name="sqlSessionFactory")
	@Primary
	public SqlSessionFactoryBean onSqlSessionFactoryBean(@Qualifier("datasource") DataSource datasource) {
		log.info("---> BaseConfiger 2. creating SqlSessionFactoryBean");
		SqlSessionFactoryBean service = new SqlSessionFactoryBean();
		service.setDataSource(datasource);
		// Both factory variants read the same classpath mybatis-config.xml.
		Resource resource = resourceLoader.getResource("classpath:mybatis-config.xml");
		service.setConfigLocation(resource);
		return service;
	}
	
	@DependsOn(value="sqlSessionFactory")
	@Bean(name="sqlSessionTemplate")
	@Primary
	public SqlSessionTemplate sessionTemplate(@Qualifier("sqlSessionFactory") SqlSessionFactory sqlSessionFactory) {
		log.info("---> BaseConfiger 3. creating SqlSessionTemplate");
		SqlSessionTemplate response = new SqlSessionTemplate(sqlSessionFactory);
		return response;
	}
	    
	@ConditionalOnProperty(name = {"mybatis-plus.enable"},havingValue = "true", matchIfMissing=false)
    @DependsOn(value="datasource")
    @Bean(name="sqlSessionFactory")
    @Primary
    public MybatisSqlSessionFactoryBean onMybatisSqlSessionFactoryBean(@Qualifier("datasource") DataSource datasource, MybatisPlusInterceptor paginationInterceptor) {
    	log.info("---> BaseConfiger creating SqlSessionFactoryBean");
    	MybatisSqlSessionFactoryBean service = new MybatisSqlSessionFactoryBean(); 
		Resource resource = resourceLoader.getResource("classpath:mybatis-config.xml");
		service.setConfigLocation(resource);
        // The MybatisPlusInterceptor bean is the only plugin registered, so plain MyBatis mode
        // runs without it.
        service.setPlugins(new Interceptor[] {paginationInterceptor});
		service.setDataSource(datasource);
        return service;
    }
    
    
	@Bean(name="StorageOperation")
	@Qualifier("StorageOperation")
	@DependsOn(value="sqlSessionFactory")
	@Primary
	public FMybatisTemplate onFMybatisTemplate(@Qualifier("sqlSessionFactory")SqlSessionFactory sqlSessionFactory)  {
		log.info("---> BaseConfiger 4. creating FMybatisTemplate");
		// Uses MyBatis's BATCH executor type, unlike the SqlSessionTemplate above, which keeps the
		// default executor.
		return new FMybatisTemplate(sqlSessionFactory, ExecutorType.BATCH);
	}

	@Bean(name="primaryTransactionManager")
	@DependsOn(value="datasource")
	@Primary
	public PlatformTransactionManager transactionManager(@Qualifier("datasource") DataSource datasource) {
		// This manager wraps the same "datasource" bean as the JdbcTemplate and the session
		// factory, so transactions it opens cover work on that pool.
		return new DataSourceTransactionManager(datasource);
	}
    
    

    // Falls back to the beanmapper XML files when the given MyBatis config maps no statements.
    public Resource[] resolveMapperLocations(Resource resource) {
      try (InputStream inputStream = resource.getInputStream()) {
        XMLConfigBuilder xmlConfigBuilder = new XMLConfigBuilder(inputStream);
        org.apache.ibatis.session.Configuration configuration = xmlConfigBuilder.parse();
        List<Resource> resources = new ArrayList<>();

        // If mybatis-config.xml already registers statements, nothing is added and an empty array
        // is returned.
        if (configuration.getMappedStatements().isEmpty() || configuration.getMappedStatements().size() == 0) {
          PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

          List<String> mapperLocations = new ArrayList<>();
          
          mapperLocations.add("classpath*:beanmapper/**/*.xml");
          mapperLocations.add("classpath*:beanmapper/*.xml");
          
          if (!StringUtils.isEmpty(mapperLocations)) {
            for (String mapperLocation : mapperLocations) {
              try {
                Resource[] mappers = resolver.getResources(mapperLocation);
                for (Resource mapper : mappers) {
                  // A file such as beanmapper/a.xml matches both patterns, since ** also matches
                  // zero directories; the contains check keeps it only once.
                  if (!resources.contains(mapper)) {
                    resources.add(mapper);
                  }
                }
              } catch (IOException e) {
                // A pattern that fails to resolve is logged and skipped, and the other pattern is
                // still searched.
                log.error("Get myBatis resources happened exception", e);
              }
            }
          }
        }
        return resources.toArray(new Resource[resources.size()]);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Reached only when reading or parsing the given resource throws, so callers get null here
      // and an empty array when no files match.
      return null;
    }

    
    
    
	@Bean(name="ServiceMethodReflect")
	public ProductReflect onProductReflect() {
		return new ProductReflect();
	}
	
	
	@Bean(name="messageSource")
    public MessageSource onResourceBundleMessageSource() {
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        // The split does not trim, so "message, extra" yields " extra" with a leading space as a
        // basename.
        String[] basenameParts = this.basename.split(",");
        String[] baseNames = new String[basenameParts.length + 2];
        // The two fixed bundles come first, and ResourceBundleMessageSource searches basenames in
        // order, so their keys take precedence. For example, "message,app/msg" gives
        // [i18n/core/message, i18n/base/message, message, app/msg].
        baseNames[0] = "i18n/core/message";
        baseNames[1] = "i18n/base/message";
        for(int i = 0; i < basenameParts.length; i++) {
        	baseNames[2 + i] = basenameParts[i];
        }
        messageSource.setBasenames(baseNames);
        messageSource.setDefaultEncoding("UTF-8");
        return messageSource;
    }
 
    
    @Bean(name="messageSourceHelper")
    public MessageSourceHelper onMessageSourceHelper() {
    	MessageSourceHelper messageSourceHelper = new MessageSourceHelper();
    	// In a proxied @Configuration class this call returns the container's "messageSource"
    	// singleton, not a second instance.
    	messageSourceHelper.setMessageSource(((ResourceBundleMessageSource) onResourceBundleMessageSource()));
    	return messageSourceHelper;
    }
    

	@Bean(name="authorityBaseServiceImpl")
	public AuthorityBaseServiceImpl onAuthorityBaseServiceImpl() {
		AuthorityBaseServiceImpl authorityBaseServiceImpl = new AuthorityBaseServiceImpl();
		return authorityBaseServiceImpl;
	}
	
	// Spring calls init on the new SliceBase before handing it out.
	@Bean(initMethod = "init")
	@ConditionalOnMissingBean
	public SliceBase initSliceBase() {
		return new SliceBase();
	}
	
	// The client of the components' refer-service plugin and of the REST utilities.
	@Bean
	@ConditionalOnMissingBean
	public RestTemplate onRestTemplate() {
		return new RestTemplate();
	}

	// The numbering rules (tables globrule and globruledet) of the bills and of getSheetId.
	@Bean(name = "GlobRuleSrv")
	public GlobRuleSrv onGlobRuleSrv(@Qualifier("StorageOperation") FMybatisTemplate template) {
		return new GlobRuleSrvimpl(template);
	}

	// The service that resolves the "${service}" names of RestUtils and RestApacheUtils.
	@Bean(name = "omni.serviceEnvQuery")
	@ConditionalOnProperty(name = "omni.serviceEnvQuery.remoteURL")
	public UrlConfigBean onServiceEnvQuery(@Value("${omni.serviceEnvQuery.remoteURL}") String remoteURL) {
		UrlConfigBean bean = new UrlConfigBean();
		bean.setRemoteURL(remoteURL);
		return bean;
	}

	@Bean
	@ConditionalOnMissingBean
	public ILogRecoderService initLogRecoder() {
		return new ILogFileRecoderServiceImpl();
	}
	

}
