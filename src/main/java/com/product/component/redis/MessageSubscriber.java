package com.product.component.redis;

import com.product.storage.slice.filter.SliceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Takes the messages of the channel shardingQueue: the slice configuration has changed, so the
 * slice maps are read from Redis again.
 */
@Component
public class MessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageSubscriber.class);

    @Autowired
    SliceBase sliceBase;

    public void handleMessage(String message) {
        LOGGER.info("shardingQueue: {}", message);
        sliceBase.init();
    }
}
