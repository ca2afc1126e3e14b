/*
 * A Lettuce connection factory for cluster mode. It replaces each cluster connection the base
 * factory opens with a ShijiLettuceConnection built on the factory's own cluster client, so
 * callers get that class's pipeline handling.
 */
package com.product.config.redis;

import io.lettuce.core.cluster.RedisClusterClient;

import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClusterConnection;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

public class ShijiLettuceConnectionFactory extends LettuceConnectionFactory {

    public ShijiLettuceConnectionFactory(RedisClusterConfiguration clusterConfiguration, LettuceClientConfiguration clientConfiguration) {
        super(clusterConfiguration, clientConfiguration);
    }

    @Override
    public RedisConnection getConnection() {
        RedisConnection connection = super.getConnection();
        // Any connection that is not a cluster connection is returned as the base factory made it.
        if (connection instanceof LettuceClusterConnection) {
            RedisClusterClient clusterClient = (RedisClusterClient) this.getNativeClient();
            ShijiLettuceConnection con = new ShijiLettuceConnection(clusterClient);
            return con;
        }
        return connection;
    }

}
