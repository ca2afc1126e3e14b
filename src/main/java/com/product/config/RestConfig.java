/*
 * Adds a custom request interceptor to the application's RestTemplate, but only when
 * service.deploy.mode is "tomcat". Once injection has supplied the environment and the template,
 * the @PostConstruct method appends a CustomClientHttpRequestInterceptor, built from the
 * environment, to the template's interceptor list.
 */
package com.product.config;

import com.product.rest.interceptor.CustomClientHttpRequestInterceptor;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

@Configuration
@ConditionalOnProperty(name = "service.deploy.mode", havingValue = "tomcat")
public class RestConfig {
	
    private static final Logger log = LoggerFactory.getLogger(RestConfig.class);
    
    @Autowired
    ConfigurableEnvironment environment;
    @Autowired
    RestTemplate restTemplate ;
    
    
    

    
        // Spring 6 allows no void @Bean method; the interceptor is added once the fields are set.
        @PostConstruct
        public void addRestInterceptor() {
	            // The interceptor is added to the list that getInterceptors returns, so the
	            // existing interceptors keep their places and this one runs after them.
	            List <ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();	
	            interceptors.add(
	                            new CustomClientHttpRequestInterceptor(environment)
	            );
	            log.info(" ----------   >>>>>>>>>>>>>> 初始化resttemplate拦截器成功");
        }
        
        
}
