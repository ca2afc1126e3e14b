/*
 * Builds the Redis connection beans for either a single server or a cluster, chosen by
 * redis.connection.mode, and the clients built on them. The pool settings bean feeds both the
 * Lettuce pooling client configuration and a JedisPooled client. The mode-specific server
 * configuration plus that client configuration make the primary lettuceConnectionFactory, which
 * the string and JSON templates, the RedisClient wrapper and the pub/sub listener container use.
 * Calls between @Bean methods here go through the configuration proxy, so each returns the one
 * container-managed instance rather than a new object.
 */
package com.product.config.redis;

import com.calnotor.redis.component.RedisClient;
import com.product.component.redis.MessageSubscriber;

import jakarta.annotation.Resource;

import java.time.Duration;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.listener.adapter.MessageListenerAdapter;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.UnifiedJedis;

@Configuration
public class RedisLettucePoolConfig {
    @Resource
    ConfigurableEnvironment environment;
    /**
     * Used only to pick the factory inside the template beans. It defaults to single, but the
     * beans conditioned on redis.connection.mode are not created at all when that property is
     * missing.
     */
    @Value("${redis.connection.mode:single}")
    private String connectionMode;
    @Value("${spring.redis.host:localhost}")
    private String host;
    @Value("${spring.redis.port:6379}")
    private int port;
    @Value("${spring.redis.password:}")
    private String password;
    @Value("${spring.redis.database:0}")
    private int index;
    @Value("${spring.redis.timeout:5000}")
    private int timeout;


    @Bean
    @ConditionalOnProperty(prefix = "redis", name = "connection.mode", havingValue = "single")
    public RedisStandaloneConfiguration redisStandaloneConfig() {
        RedisStandaloneConfiguration redisStandaloneConfiguration = new RedisStandaloneConfiguration();
        redisStandaloneConfiguration.setHostName(host.trim());
        redisStandaloneConfiguration.setPort(port);
        redisStandaloneConfiguration.setDatabase(index);
        // A blank or missing password becomes an empty string, and a set one is trimmed.
        redisStandaloneConfiguration.setPassword(!StringUtils.isEmpty(password) ? password.trim() : "");
        return redisStandaloneConfiguration;
    }

    /**
     * With no havingValue, the condition matches whenever redis.connection.mode is set to anything
     * other than false, so this bean exists in both single and cluster mode.
     */
    @Bean
    @ConditionalOnProperty(prefix = "redis", name = "connection.mode", matchIfMissing = false)
    public LettucePoolingClientConfiguration lettucePoolingClientConfiguration() {
        LettucePoolingClientConfiguration.LettucePoolingClientConfigurationBuilder builder = LettucePoolingClientConfiguration.builder();
        // JedisPoolConfig is a GenericObjectPoolConfig (of Jedis, hence the raw cast), so the same pool settings drive both
        // Lettuce and the JedisPooled client.
        builder.poolConfig((GenericObjectPoolConfig) poolConfiguration());
        // spring.redis.timeout is read as milliseconds, so the default of 5000 gives a five-second
        // command timeout.
        builder.commandTimeout(Duration.ofMillis(timeout));
        return builder.build();
    }

    @Bean(name = "lettuceConnectionFactory") // multi-database support for single instance
    @ConditionalOnProperty(prefix = "redis", name = "connection.mode", havingValue = "single") //default : multi-database support not supported for cluster mode. Currently, we support 1-db(0) for cluster mode.
    @Primary
    public LettuceConnectionFactory redisConnectionFactory() {
        LettuceConnectionFactory connect = new LettuceConnectionFactory(redisStandaloneConfig(), lettucePoolingClientConfiguration());
        // Pipeline and transaction results come back as the Lettuce driver's own types instead of
        // being converted to the types Spring Data would expect.
        connect.setConvertPipelineAndTxResults(false);
        return connect;
    }

    @Bean
    @ConditionalOnProperty(prefix = "redis", name = "connection.mode", havingValue = "cluster")
    @Primary
    public RedisClusterConfiguration clusterConfiguration() {
        // RedisClusterConfiguration reads its seed nodes and its redirect limit from these two
        // keys in the property source it is given.
        Properties properties = new Properties();
        properties.put("spring.redis.cluster.nodes", environment.getProperty("spring.redis.cluster.nodes"));
        String maxRedirects = environment.getProperty("spring.redis.cluster.max-redirects");
        // max-redirects must be set to an integer: a missing value hands parseInt a null, and bean
        // creation fails with a NumberFormatException.
        properties.put("spring.redis.cluster.max-redirects", Integer.parseInt(maxRedirects));
        PropertiesPropertySource redisPropertySource = new PropertiesPropertySource("redis", properties);
        RedisClusterConfiguration redisClusterConfiguration = new RedisClusterConfiguration(redisPropertySource);
        // The password is passed as read, so it is null when spring.redis.password is absent.
        String password = environment.getProperty("spring.redis.password");
        redisClusterConfiguration.setPassword(password);
        return redisClusterConfiguration;
    }

    @Bean(name = "lettuceConnectionFactory")
    @Primary
    @ConditionalOnProperty(prefix = "redis", name = "connection.mode", havingValue = "cluster")//default : multi-database support not supported for cluster mode. Currently, we support 1-db(0) for cluster mode.
    public LettuceConnectionFactory clusterConnectionFactory() {
        // Both factory beans are named lettuceConnectionFactory, and the mode conditions let only
        // one of them exist. In cluster mode this subclass hands out ShijiLettuceConnection
        // instances.
        LettuceConnectionFactory connect = new ShijiLettuceConnectionFactory(clusterConfiguration(), lettucePoolingClientConfiguration());
        return connect;
    }

    @Bean
    @ConditionalOnProperty(prefix = "redis", name = "connection.mode", matchIfMissing = false)
    public JedisPoolConfig poolConfiguration() {
        JedisPoolConfig config = new JedisPoolConfig();
        // The four pool sizes are read as strings and parsed below, so each must be present and
        // numeric or startup fails. The test flags fall back to false.
        var maxActive = environment.getProperty("spring.redis.jedis.pool.max-active");
        var maxWait = environment.getProperty("spring.redis.jedis.pool.max-wait");
        var maxIdle = environment.getProperty("spring.redis.jedis.pool.max-idle");
        var minIdle = environment.getProperty("spring.redis.jedis.pool.min-idle");
        boolean testOnCreate = environment.getProperty("spring.redis.pool.test-on-create", Boolean.class, false);
        boolean testOnBorrow = environment.getProperty("spring.redis.pool.test-on-borrow", Boolean.class, false);
        boolean testOnReturn = environment.getProperty("spring.redis.pool.test-on-return", Boolean.class, false);
        boolean testWhileIdle = environment.getProperty("spring.redis.pool.test-while-idle", Boolean.class, false);

        //the maximum number which pool will maintain
        config.setMaxTotal(Integer.parseInt(maxActive));
        //the longest time(in milliseconds) that Jedis pool con will wait before throw exception
        config.setMaxWaitMillis(Integer.parseInt(maxWait));
        //the maximum number of idle connections in the pool
        config.setMaxIdle(Integer.parseInt(maxIdle));
        //the minimum number of idle connections in the pool
        config.setMinIdle(Integer.parseInt(minIdle));
        config.setTestOnBorrow(testOnBorrow);
        config.setTestOnCreate(testOnCreate);
        config.setTestOnReturn(testOnReturn);
        config.setTestWhileIdle(testWhileIdle);

        return config;
    }

    @Bean(name = "redisTemplate")
    @ConditionalOnProperty(prefix = "redis", name = "connection.mode", matchIfMissing = false)
    RedisTemplate<String, Object> redisTemplate() {
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        // In single mode the template joins Spring-managed transactions. The cluster connection
        // used otherwise does not start a MULTI, so transaction support stays off there.
        if (connectionMode.equals("single")) {
            redisTemplate.setConnectionFactory(redisConnectionFactory());
            redisTemplate.setEnableTransactionSupport(true);
        } else if (connectionMode.equals("cluster")) {
            redisTemplate.setConnectionFactory(clusterConnectionFactory());
        }

        // Keys and hash keys are stored as plain strings. Values and hash values are written as
        // JSON by Jackson, which also records each value's class so it can be read back as that
        // type.
        GenericJackson2JsonRedisSerializer jackson2JsonRedisSerializer = new GenericJackson2JsonRedisSerializer();
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        redisTemplate.setHashKeySerializer(new StringRedisSerializer());
        redisTemplate.setValueSerializer(jackson2JsonRedisSerializer);
        redisTemplate.setHashValueSerializer(jackson2JsonRedisSerializer);
        redisTemplate.afterPropertiesSet();

        return redisTemplate;
    }

    @Bean(name = "stringRedisTemplate")
    @Qualifier("stringRedisTemplate")
    @ConditionalOnProperty(prefix = "redis", name = "connection.mode", matchIfMissing = false)
    StringRedisTemplate stringRedisTemplate() {
        // Registered under the qualifier stringRedisTemplate, which the RedisClient bean and the
        // lock helper use to pick it. Its keys and values are plain strings.
        StringRedisTemplate stringRedisTemplate = new StringRedisTemplate();
        if (connectionMode.equals("single")) {
            stringRedisTemplate.setConnectionFactory(redisConnectionFactory());
            stringRedisTemplate.setEnableTransactionSupport(true);
        } else if (connectionMode.equals("cluster")) {
            stringRedisTemplate.setConnectionFactory(clusterConnectionFactory());
        }
        return stringRedisTemplate;
    }

    @Bean
    RedisClient redisClient(@Qualifier("stringRedisTemplate") StringRedisTemplate stringRedisTemplate) {
        return new RedisClient(stringRedisTemplate);
    }

    @Bean
    public UnifiedJedis unifiedJedis(GenericObjectPoolConfig jedisPoolConfig) {
        UnifiedJedis client;
        // The client is built from the standalone host, port, database index and timeout fields,
        // and an empty password is replaced by null.
        if (StringUtils.isNotEmpty(password)) {
            client = new JedisPooled(jedisPoolConfig, host, port, timeout, password, index);
        } else {
            client = new JedisPooled(jedisPoolConfig, host, port, timeout, null, index);
        }
        return client;
    }

    @Bean
    public ChannelTopic topic(){
        // A fixed channel name that the listener container below subscribes to; publishers must
        // use the same name.
        return new ChannelTopic("shardingQueue");
    }

    /**
     * using message listener adapter to bind redis message listener to message subscriber
     * @param messageSubscriber message subscriber
     * @return message listener adapter
     */
    @Bean
    public MessageListenerAdapter messageListenerAdapter(MessageSubscriber messageSubscriber){
        // The adapter forwards each received message to the subscriber's handleMessage method,
        // which is Spring's default listener method name.
        return new MessageListenerAdapter(messageSubscriber);
    }

    @Bean
    public RedisMessageListenerContainer redisContainer(RedisConnectionFactory redisConnectionFactory, MessageListenerAdapter messageListenerAdapter, ChannelTopic topic) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        // The connection factory is injected by type and resolves to the primary
        // lettuceConnectionFactory in either mode. The container subscribes the adapter to
        // shardingQueue once it starts.
        container.setConnectionFactory(redisConnectionFactory);
        container.addMessageListener(messageListenerAdapter, topic);
        return container;
    }



}
