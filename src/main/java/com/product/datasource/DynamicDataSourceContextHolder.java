package com.product.datasource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The routing key of DynamicRoutingDataSource for the current thread: "defaultDs" or the code of
 * a dbconfig row. A thread that sets none uses the default data source.
 */
public class DynamicDataSourceContextHolder {
    private static final ThreadLocal<String> ROUTER_KEY = new ThreadLocal<>();

    private static Map<Object, Object> dataSourcesMap = new HashMap<>();

    public static final Set<Object> dataSourceKeys = new HashSet<>();

    public static void setDataSourcesMap(Map<Object, Object> map) {
        dataSourcesMap = map;
    }

    public static Map<Object, Object> getDataSourcesMap() {
        return dataSourcesMap;
    }

    public static void setRouterKey(String key) {
        ROUTER_KEY.set(key);
    }

    public static String getRouterKey() {
        return ROUTER_KEY.get();
    }

    public static void clearRouterKey() {
        ROUTER_KEY.remove();
    }
}
