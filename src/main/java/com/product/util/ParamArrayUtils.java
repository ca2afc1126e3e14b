/*
 * Returns a fixed, ordered list of Spring configuration property keys. The keys cover the
 * application name and port, service registration and the Eureka URL, preferred networks,
 * datasource connection and pool settings, and Redis connection and pool settings. It is an
 * instance method that builds a new ArrayList on each call, so one caller's changes do not affect
 * another's.
 */
package com.product.util;

import java.util.ArrayList;
import java.util.List;

public class ParamArrayUtils {
    /**
     * Returns 29 key names only; no values are looked up or resolved here.
     */
    public List<String> getAllParams() {
        List<String> arrayList = new ArrayList<>();

        arrayList.add("spring.application.name");

        arrayList.add("server.port");

        arrayList.add("spring.cloud.service-registry.auto-registration.enabled");

        arrayList.add("eureka.client.serviceUrl.defaultZone");


        arrayList.add("spring.cloud.inetutils.preferredNetworks");


        arrayList.add("spring.datasource.driverclassname");
        arrayList.add("spring.datasource.url");
        arrayList.add("spring.datasource.username");
        arrayList.add("spring.datasource.password");

        arrayList.add("spring.datasource.maxActive");
        arrayList.add("spring.datasource.initialSize");
        arrayList.add("spring.datasource.maxWait");
        arrayList.add("spring.datasource.minIdle");
        arrayList.add("spring.datasource.removeAbandoned");
        arrayList.add("spring.datasource.removeAbandonedTimeout");
        arrayList.add("spring.datasource.testOnBorrow");
        arrayList.add("spring.datasource.validationQuery");

        // Unlike the other Redis keys, this one has no "spring." prefix. Both single-host and
        // sentinel keys are listed, so the list covers either Redis setup.
        arrayList.add("redis.connection.mode");
        arrayList.add("spring.redis.database");
        arrayList.add("spring.redis.host");
        arrayList.add("spring.redis.password");
        arrayList.add("spring.redis.port");
        arrayList.add("spring.redis.sentinel.master");
        arrayList.add("spring.redis.sentinel.nodes");
        arrayList.add("spring.redis.pool.max-idle");
        arrayList.add("spring.redis.pool.min-idle");
        arrayList.add("spring.redis.pool.max-active");
        arrayList.add("spring.redis.pool.max-wait");
        arrayList.add("spring.redis.timeout");
        return arrayList;
    }

}
