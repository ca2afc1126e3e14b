package com.calnotor.redis.constant;

/**
 * Constants of the Redis components.
 */
public interface RedisConstant {
    /**
     * The order of a page of rows; nosort keeps the order in which they were inserted.
     */
    enum Sort {
        nosort
    }
}
