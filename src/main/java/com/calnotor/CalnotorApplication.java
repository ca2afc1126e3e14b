/*
 * Boots the Spring application, scanning both the com.product framework packages and com.calnotor
 * for components, and turns on scheduled task execution.
 */
package com.calnotor;

import com.product.storage.filter.CharacterUrlEncodeFilter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the calnotor service on the com.product framework.
 */
@SpringBootApplication(scanBasePackages = {"com.product", "com.calnotor"})
@EnableScheduling
public class CalnotorApplication {

    public static void main(String[] args) {
        SpringApplication.run(CalnotorApplication.class, args);
    }

    // Registers the framework's CharacterUrlEncodeFilter, built with true; with no URL patterns
    // given, the registration applies it to every request.
    @Bean
    public FilterRegistrationBean<CharacterUrlEncodeFilter> characterUrlEncodeFilter() {
        return new FilterRegistrationBean<>(new CharacterUrlEncodeFilter(true));
    }
}
