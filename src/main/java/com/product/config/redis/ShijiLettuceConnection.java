/*
 * A cluster connection that tracks a pipeline per thread on its own. Opening a pipeline only sets
 * a flag and clears the list, and hash reads still run at once. While the flag is set, their
 * results are also appended, so closing the pipeline returns them in call order.
 */
package com.product.config.redis;

import io.lettuce.core.cluster.RedisClusterClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.data.redis.connection.lettuce.LettuceClusterConnection;

public class ShijiLettuceConnection extends LettuceClusterConnection {

        /**
         * ThreadLocal keeps each thread's pipeline state apart when one connection object is used
         * from several threads.
         */
        private final ThreadLocal<Boolean> pipelineOpen = ThreadLocal.withInitial(() -> false);
        private final ThreadLocal<List<Object>> pipelineResults = ThreadLocal.withInitial(ArrayList::new);

        public ShijiLettuceConnection(RedisClusterClient clusterClient) {
            super(clusterClient);
        }

        public List<Object> exec() {
            return null;
        }

        public void multi() {
            System.out.println("MULTI is currently not supported in cluster mode");
        }

        public void discard() {
            System.out.println("DISCARD is currently not supported in cluster mode");
        }

        @Override
        public void openPipeline() {
            pipelineOpen.set(true);
            pipelineResults.get().clear();
        }

        @Override
        public List<Object> closePipeline() {
            pipelineOpen.set(false);
            // The results are copied before the list is cleared, so the returned list keeps them.
            List<Object> results = new ArrayList<>(pipelineResults.get());
            pipelineResults.get().clear();
            return results;
        }

        @Override
        public byte[] hGet(byte[] key, byte[] field) {
            byte[] result = super.hGet(key, field);
            // Only hGet and hGetAll record results; other commands run through the base class
            // without being added.
            if (pipelineOpen.get()) {
                pipelineResults.get().add(result);
            }
            return result;
        }

        @Override
        public Map<byte[], byte[]> hGetAll(byte[] key) {
            Map<byte[], byte[]> map = super.hGetAll(key);
            if (pipelineOpen.get()) {
                pipelineResults.get().add(map);
            }
            return map;
        }
    }
