package com.calnotor.redis.component;

import com.alibaba.fastjson.JSON;
import com.calnotor.redis.constant.RedisConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The rows of the Redis components, each key under its tenant "{ent}:":
 * - "{coll}:{pk}", a hash: the row, its values as text;
 * - "{coll}", a sorted set: the keys of the rows, in the order of their insert;
 * - "{coll}:{field}:{value}", a set: the keys of the rows with that value of an index field.
 * A condition is a key "{coll}:{field}:{value}": an index set where there is one, else a match of
 * the row's field. Only single-key commands are used, so that it also works on a cluster.
 */
public class RedisClient {
    private final StringRedisTemplate template;

    public RedisClient(StringRedisTemplate template) {
        this.template = template;
    }

    private static String key(long ent, String name) {
        return ent + ":" + name;
    }

    public long onCount(long ent, String coll, String baseKey, List<String> otherKeys) {
        return match(ent, coll, baseKey, otherKeys).size();
    }

    public Map<String, String> onQueryById(long ent, String coll, String id) {
        Map<Object, Object> row = template.opsForHash().entries(key(ent, coll + ":" + id));
        Map<String, String> response = new HashMap<>();
        row.forEach((field, value) -> response.put((String) field, (String) value));
        return response;
    }

    public List<Map<String, String>> onQueryPage(long ent, String coll, int limit, int skip, RedisConstant.Sort sort) {
        List<Map<String, String>> response = new ArrayList<>();
        for (String id : onQueryPageByCondition(ent, sort, coll, skip, limit, null, List.of())) {
            response.add(onQueryById(ent, coll, id));
        }
        return response;
    }

    public List<String> onQueryPageByCondition(long ent, RedisConstant.Sort sort, String coll, int skip, int limit, String baseKey, List<String> otherKeys) {
        List<String> ids = match(ent, coll, baseKey, otherKeys);
        return ids.subList(Math.min(skip, ids.size()), limit > 0 ? Math.min(skip + limit, ids.size()) : ids.size());
    }

    public List<Object> onQueryByIdList(long ent, String coll, List<String> ids) {
        List<Object> response = new ArrayList<>();
        for (String id : ids) {
            response.add(onQueryById(ent, coll, id));
        }
        return response;
    }

    public void onRowInsert(long ent, String coll, Map<String, Object> row, String pk, List<String> indexFields, int ttl) {
        onRowUpsert(ent, coll, row, new HashMap<>(), pk, indexFields, ttl);
    }

    /**
     * Writes the values of upd over the stored row; those of ins too when there is none yet.
     */
    public void onRowUpsert(long ent, String coll, Map<String, Object> upd, Map<String, Object> ins, String pk, List<String> indexFields, int ttl) {
        Map<String, String> old = onQueryById(ent, coll, pk);
        Map<String, String> values = new HashMap<>();
        if (old.isEmpty()) {
            ins.forEach((field, value) -> values.put(field, text(value)));
        }
        upd.forEach((field, value) -> values.put(field, text(value)));
        values.values().removeIf(value -> value == null);
        onIndex(ent, coll, pk, indexFields, old, false);
        String rowKey = key(ent, coll + ":" + pk);
        template.opsForHash().putAll(rowKey, values);
        old.putAll(values);
        onIndex(ent, coll, pk, indexFields, old, true);
        if (template.opsForZSet().score(key(ent, coll), pk) == null) {
            template.opsForZSet().add(key(ent, coll), pk, System.nanoTime());
        }
        if (ttl > 0) {
            template.expire(rowKey, ttl, TimeUnit.SECONDS);
        }
    }

    public void onRowDelete(long ent, String coll, String pk, List<String> indexFields) {
        onIndex(ent, coll, pk, indexFields, onQueryById(ent, coll, pk), false);
        template.delete(key(ent, coll + ":" + pk));
        template.opsForZSet().remove(key(ent, coll), pk);
    }

    private void onIndex(long ent, String coll, String pk, List<String> indexFields, Map<String, String> row, boolean add) {
        for (String field : indexFields == null ? List.<String>of() : indexFields) {
            if (row.get(field) != null) {
                String indexKey = key(ent, coll + ":" + field + ":" + row.get(field));
                if (add) {
                    template.opsForSet().add(indexKey, pk);
                } else {
                    template.opsForSet().remove(indexKey, pk);
                }
            }
        }
    }

    /**
     * The keys of the rows that meet every condition (none when baseKey is null), in the order of
     * their insert; a row that has expired is left out.
     */
    private List<String> match(long ent, String coll, String baseKey, List<String> otherKeys) {
        List<String> conditions = new ArrayList<>(otherKeys);
        if (baseKey != null) {
            conditions.add(baseKey);
        }
        Set<String> ids = new LinkedHashSet<>(template.opsForZSet().range(key(ent, coll), 0, -1));
        Map<String, String> fieldConditions = new HashMap<>();
        for (String condition : conditions) {
            String rest = condition.substring(coll.length() + 1);
            String field = rest.substring(0, rest.indexOf(':'));
            String indexKey = key(ent, condition);
            if (Boolean.TRUE.equals(template.hasKey(indexKey))) {
                ids.retainAll(template.opsForSet().members(indexKey));
            } else {
                fieldConditions.put(field, rest.substring(field.length() + 1));
            }
        }
        List<String> response = new ArrayList<>();
        for (String id : ids) {
            Map<String, String> row = onQueryById(ent, coll, id);
            if (!row.isEmpty() && fieldConditions.entrySet().stream().allMatch(e -> e.getValue().equals(row.get(e.getKey())))) {
                response.add(id);
            }
        }
        return response;
    }

    private static String text(Object value) {
        return value == null || value instanceof String ? (String) value : JSON.toJSONString(value);
    }
}
