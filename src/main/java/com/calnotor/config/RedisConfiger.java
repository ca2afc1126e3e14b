/*
 * Turns the redis.properties entries into two Redis connections that reach the same sentinels. The
 * property source feeds both a sentinel configuration and a Jedis pool configuration, and these
 * combine into the Jedis connection factory. The object template, the string template and the
 * cache manager all run on that Jedis factory. A Lettuce factory built from the same sentinel
 * configuration is marked primary, so connection-factory injections without a qualifier receive it
 * rather than the Jedis one. Spring orders bean creation by the qualified parameters, so the
 * property source bean resolves first.
 */
package com.calnotor.config;

import jakarta.annotation.Resource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

import redis.clients.jedis.JedisPoolConfig;

/**
 * Builds a sentinel-backed Redis connection and its templates from the property source registered
 * under the name "redis". Active when redis.connection.mode is unset or false, that is when
 * RedisLettucePoolConfig builds no connection.
 */
@Configuration
@ConditionalOnProperty(name = "redis.connection.mode", havingValue = "false", matchIfMissing = true)
@EnableAutoConfiguration
@PropertySource(name = "redis", value = "classpath:redis.properties")
public class RedisConfiger {

    @Resource
    ConfigurableEnvironment environment;

    @Bean(name = "propertySource")
    @Qualifier("propertySource")
    public PropertiesPropertySource propertyConfig() {
        MutablePropertySources mPropertySource = environment.getPropertySources();
        // Gives null if no source carries that name; the cast holds because @PropertySource
        // registers a ResourcePropertySource, which is a PropertiesPropertySource subtype.
        return (PropertiesPropertySource) mPropertySource.get("redis");
    }


    @Bean(name = "jedisConnectionFactory")
    @Qualifier("jedisConnectionFactory")
    public JedisConnectionFactory jedisConnectionFactory(@Qualifier("redisSentinelConfiguration") RedisSentinelConfiguration sentinelConfig,
                                                         @Qualifier("poolConfiguration") JedisPoolConfig poolConfiguration) {

        //操作redis集群
        JedisConnectionFactory jedisConnectionFactory = new JedisConnectionFactory(sentinelConfig, poolConfiguration);
        // With false, pipelined and transactional calls return the driver's raw replies instead of
        // converting them to the types the single commands return.
        jedisConnectionFactory.setConvertPipelineAndTxResults(false);
        return jedisConnectionFactory;
    }

    @Bean
    @Qualifier("redisSentinelConfiguration")
    public RedisSentinelConfiguration sentinelConfiguration(@Qualifier("propertySource") PropertiesPropertySource config) {
        // Spring Data Redis reads the master name and the host:port node list from the
        // spring.redis.sentinel.master and spring.redis.sentinel.nodes keys of this source.
        return new RedisSentinelConfiguration(config);
    }

    @Bean
    @Qualifier("poolConfiguration")
    public JedisPoolConfig poolConfiguration(@Qualifier("propertySource") PropertiesPropertySource propertyConfig) {
        JedisPoolConfig config = new JedisPoolConfig();
        String maxActive = (String) propertyConfig.getProperty("spring.redis.pool.max-active");
        String maxWait = (String) propertyConfig.getProperty("spring.redis.pool.max-wait");
        String maxIdle = (String) propertyConfig.getProperty("spring.redis.pool.max-idle");
        String minIdle = (String) propertyConfig.getProperty("spring.redis.pool.min-idle");
        // Each key must be present and hold a decimal integer, or parseInt throws and the context
        // fails to start; for example max-active=8 caps the pool at eight connections.
        config.setMaxTotal(Integer.parseInt(maxActive));
        config.setMaxWaitMillis(Integer.parseInt(maxWait));
        config.setMaxIdle(Integer.parseInt(maxIdle));
        config.setMinIdle(Integer.parseInt(minIdle));
        return config;
    }


    @Bean
    @Qualifier("redisTemplate")
    RedisTemplate<Object, Object> redisTemplate(@Qualifier("jedisConnectionFactory") JedisConnectionFactory jedisConnectionFactory) {
        RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<Object, Object>();
        // No serializers are set, so keys and values go through the template's default JDK
        // serialization.
        redisTemplate.setConnectionFactory(jedisConnectionFactory);
        return redisTemplate;
    }

    @Bean
    StringRedisTemplate stringRedisTemplate(@Qualifier("jedisConnectionFactory") JedisConnectionFactory jedisConnectionFactory) {
        // Unlike the template above, keys and values are stored as plain strings.
        StringRedisTemplate stringRedisTemplate = new StringRedisTemplate();
        stringRedisTemplate.setConnectionFactory(jedisConnectionFactory);
        return stringRedisTemplate;
    }

    @Bean
    RedisCacheManager cacheManager(@Qualifier("jedisConnectionFactory") JedisConnectionFactory jedisConnectionFactory) {
        // Cache entries use the cache manager's default serialization on the same connection.
        return RedisCacheManager.create(jedisConnectionFactory);
    }

    /**
     * The Lettuce connection, through the same sentinels, of the framework's beans that read
     * Redis (SliceBase and the interceptors).
     */
    @Bean(name = "lettuceConnectionFactory")
    @Primary
    public LettuceConnectionFactory lettuceConnectionFactory(@Qualifier("redisSentinelConfiguration") RedisSentinelConfiguration sentinelConfig) {
        // Being primary, this factory wins any injection of a connection factory that names no
        // qualifier.
        return new LettuceConnectionFactory(sentinelConfig);
    }
}
