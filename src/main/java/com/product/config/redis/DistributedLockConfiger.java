/*
 * Registers the lock beans only when distributedLock.enabled is true: a key generator, a lock
 * helper on the stringRedisTemplate bean, and the aspect that uses both to lock methods marked
 * with CacheLock.
 */
package com.product.config.redis;

import com.product.annotation.redis.CacheKeyGenerator;
import com.product.component.redis.LockKeyGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;

@Configuration
@ConditionalOnProperty(name = "distributedLock.enabled", havingValue = "true")
public class DistributedLockConfiger {
    private static final Logger log = LoggerFactory.getLogger(DistributedLockConfiger.class);

    @Bean(name = "cacheKeyGenerator")
    public CacheKeyGenerator onCacheKeyGenerator() {
        // LockKeyGenerator is exposed under the CacheKeyGenerator type that the interceptor
        // depends on.
        LockKeyGenerator service = new LockKeyGenerator();
        return service;
    }

    @Bean(name = "redisLockHelper")
    public RedisLockHelper onRedisLockHelper(@Qualifier("stringRedisTemplate") StringRedisTemplate stringRedisTemplate) {
        RedisLockHelper service = new RedisLockHelper(stringRedisTemplate);
        return service;
    }

    @Bean
    public LockMethodInterceptor onLockMethodInterceptor(RedisLockHelper redisLockHelper,
                                                         CacheKeyGenerator cacheKeyGenerator) {
        // The helper and the key generator arrive by type and resolve to the two beans declared
        // above.
        LockMethodInterceptor service = new LockMethodInterceptor(redisLockHelper, cacheKeyGenerator);
        return service;
    }

}
