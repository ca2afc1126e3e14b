package com.product.config.redis;

import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.data.redis.core.types.Expiration;
import org.springframework.util.StringUtils;

/**
 * 基于Redis的分布式锁实现
 */
public class RedisLockHelper {

    /**
     * 分隔符
     */
    private static final String DELIMITER = "|";

    /**
     * Sets KEYS[1] to ARGV[2] only while it still holds ARGV[1]; deletes it only while it holds
     * ARGV[1]. Each runs as one command, so no other client comes between the check and the write.
     */
    private static final RedisScript<Long> TAKE_OVER = RedisScript.of(
            "if redis.call('get', KEYS[1]) == ARGV[1] then redis.call('set', KEYS[1], ARGV[2]) return 1 end return 0", Long.class);
    private static final RedisScript<Long> RELEASE = RedisScript.of(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) end return 0", Long.class);

    /**
     * 延时清理
     */
    private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newScheduledThreadPool( 10 );


    private final  StringRedisTemplate stringRedisTemplate;



    /**
     * 加锁
     *
     * @param lockKey 锁的key
     * @param uuid    锁的持有者标识
     * @param timeout 锁超时时间(当前时间+超时时间)
     * @param unit    时间单位
     * @return 是否加锁成功
     */
    public boolean lock(String lockKey, final String uuid, long timeout, final TimeUnit unit) {
        final long milliseconds = Expiration.from( timeout, unit ).getExpirationTimeInMilliseconds();
        // The stored value is "<expiry millis>|<uuid>". For example, now = 1000000 with a 30 s
        // timeout stores "1030000|<uuid>". The expiry part is read on contention; the uuid
        // identifies the owner on unlock.
        boolean success = stringRedisTemplate.opsForValue().setIfAbsent(lockKey, System.currentTimeMillis() + milliseconds + RedisLockHelper.DELIMITER + uuid );
        if (success) {
            // setIfAbsent and expire are separate commands, so the key has no TTL between them.
            stringRedisTemplate.expire(lockKey, timeout, unit);
        } else {
            // The holder's value, parsed using the same format written above.
            String oldVal = stringRedisTemplate.opsForValue().get( lockKey );
            // Released or expired since setIfAbsent: this call does not hold the lock.
            if (oldVal == null) return false;
            String [] oldValues = oldVal.split( Pattern.quote( RedisLockHelper.DELIMITER ) );
            //take over the lock once its stored expiry time has passed, unless another client took
            //it over first
            if (Long.parseLong( oldValues[ 0 ] ) + unit.toSeconds( 1L ) <= System.currentTimeMillis()
                    && Long.valueOf( 1L ).equals( stringRedisTemplate.execute( TAKE_OVER, Collections.singletonList( lockKey ),
                            oldVal, System.currentTimeMillis() + milliseconds + RedisLockHelper.DELIMITER + uuid ) )) {
                stringRedisTemplate.expire( lockKey, timeout, unit );
                return true;
            }
        }
        return success;
    }

    /**
     * 直接解锁
     *
     * @param lockKey 锁的key
     * @param value   加锁时使用的uuid
     */
    public void unlock(String lockKey, String value) {
        // A delay of 0 deletes synchronously on the calling thread.
        unlock(lockKey, value, 0L, TimeUnit.MILLISECONDS );
    }

    /**
     * 延迟unLock
     *
     * @param lockKey 锁的key
     * @param uuid    加锁时使用的uuid
     * @param delayTime   指定时间删除
     */
    private void unlock(final String lockKey, final String uuid, long delayTime, TimeUnit unit) {
        // A null or empty key is a no-op.
        if (StringUtils.isEmpty( lockKey )) return;
        if (delayTime <= 0) {
            doUnlock( lockKey, uuid );
        } else {
            // Delayed deletes run on the static 10-thread pool shared by all helper instances.
            EXECUTOR_SERVICE.schedule( () -> doUnlock( lockKey, uuid ), delayTime, unit );
        }
    }

    /**
     * 删除Key
     *
     * @param lockKey 锁的key
     * @param uuid    加锁时使用的uuid
     */
    private void doUnlock(final String lockKey, final String uuid) {
        // The key is deleted only when its stored uuid matches the caller's, and only while it
        // still holds the value read here.
        String val = stringRedisTemplate.opsForValue().get( lockKey );
        if (!StringUtils.isEmpty( val )) {
            final String[] values = val.split( Pattern.quote( RedisLockHelper.DELIMITER ) );
            if (values.length <= 0) return;
            // values[1] is the uuid part written by lock.
            if (uuid.equals( values[ 1 ] )) {
                stringRedisTemplate.execute( RELEASE, Collections.singletonList( lockKey ), val );
            }
        }
    }

    public RedisLockHelper(final StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
    }
}
