/*
 * Loads two static lookup maps from Redis and answers slice queries from them: organization code
 * to split code, and lowercased collection name to field name. init opens one connection and runs
 * both loaders on it in turn, then closes it. Each loader reads every member of a sorted set,
 * pipelines one HGETALL per member and copies the named fields of each hash. The loaders only add
 * or overwrite entries, so a code that has left Redis stays mapped after a later init.
 * isTableWrapper, getPartionSplitObject and getPartionWhere read the maps without touching Redis.
 */
package com.product.storage.slice.filter;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

import com.product.storage.slice.constant.SliceCode;

public class SliceBase {

    private static Logger log = LoggerFactory.getLogger(SliceBase.class);

    /**
     * Each timestamp builds its own SimpleDateFormat with this pattern rather than sharing one
     * instance.
     */
    public static final String FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * When false, init loads nothing and the maps keep whatever they already hold.
     */
    @Value("${use.base.slice:true}")
    private boolean useBaseSlice;

    /**
     * Organization code to split code, static and shared by every instance; the loaders put only
     * non-null values, which ConcurrentHashMap requires.
     */
    public static final Map<String, String> ORGANIZATION_MAP = new ConcurrentHashMap();

    /**
     * Lowercased collection name to the field name used for the split condition.
     */
    public static final Map<String, String> COLLECTION_MAP = new ConcurrentHashMap();

    @Autowired
    LettuceConnectionFactory lettuceConnectionFactory;

    public void initOrganizationMap(RedisConnection conn) {
        long beginTimeMillis = System.currentTimeMillis();
        try {
            // The range 0 to -1 takes every member of the sorted set, in score order.
            Set<byte[]> zSet = conn.zRange(SliceCode.Locator.STAMP_SHOPCODE_KEY.getBytes(), 0, -1);
            // While pipelined, each hGetAll is queued and returns no value; the replies come back
            // together from closePipeline.
            conn.openPipeline();
            Iterator<byte[]> iter = zSet.iterator();
            while (iter.hasNext()) {
                String organizationCode = new String(iter.next());
                String hashKey = String.format(SliceCode.Locator.HASH_SHOPCODE_KEY_FORMAT, organizationCode);
                conn.hGetAll(hashKey.getBytes(StandardCharsets.UTF_8));
            }
            // One reply per queued hGetAll, in the same order; a hash that does not exist comes
            // back empty and fails the field check below.
            List<Object> resultList = conn.closePipeline();
            for (Object item : resultList) {
                // Keyed by content: a byte[] key of a plain map is found only by the same array.
                Map<byte[], byte[]> dataMap = new TreeMap<>(Arrays::compare);
                dataMap.putAll((Map<byte[], byte[]>) item);
                // Both fields must be present; the key stored is the organizationCode inside the
                // hash, not the sorted-set member.
                if (null != dataMap.get("organizationCode".getBytes(StandardCharsets.UTF_8)) && null != dataMap.get("splitCode".getBytes(StandardCharsets.UTF_8))) {
                    String organizationCode = new String(dataMap.get("organizationCode".getBytes(StandardCharsets.UTF_8)));
                    String splitCode = new String(dataMap.get("splitCode".getBytes(StandardCharsets.UTF_8)));
                    // The net effect is that the hash value wins: with A mapped to "2" and the
                    // hash saying "3", A becomes "3", and an equal value is left alone.
                    if (!ORGANIZATION_MAP.containsKey(organizationCode)) {
                        ORGANIZATION_MAP.put(organizationCode, splitCode);
                    } else {
                        String k = ORGANIZATION_MAP.get(organizationCode);
                        if (null != k && !k.equals(splitCode)) {
                            ORGANIZATION_MAP.put(organizationCode, splitCode);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Leaving pipelined mode matters because init passes the same connection on to
            // initCollectionMap.
            if (conn.isPipelined()) {
                conn.closePipeline();
            }
            // The map may be left partly filled when the failure comes after some entries were
            // copied.
            log.info(e.getMessage());
        } finally {
            long endTimeMillis = System.currentTimeMillis();
            // Logged on success and on failure alike; the fourth value is the moment of
            // formatting.
            log.info(String.format(
                    "SliceBase.initOrganizationMap() ---> " +
                            "starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]",
                    new SimpleDateFormat(FORMAT_PATTERN).format(new Date(beginTimeMillis)),
                    new SimpleDateFormat(FORMAT_PATTERN).format(new Date(endTimeMillis)),
                    endTimeMillis - beginTimeMillis,
                    new SimpleDateFormat(FORMAT_PATTERN).format(new Date())));
        }
    }

    /**
     * Same steps as initOrganizationMap, over the collection sorted set and hashes.
     */
    public void initCollectionMap(RedisConnection conn) {
        long beginTimeMillis = System.currentTimeMillis();
        try {
            Set<byte[]> zSet = conn.zRange(SliceCode.Collection.STAMP_COLLECTION_KEY.getBytes(StandardCharsets.UTF_8), 0, -1);
            conn.openPipeline();
            Iterator<byte[]> iter = zSet.iterator();
            while (iter.hasNext()) {
                String collectionName = new String(iter.next());
                String hashKey = String.format(SliceCode.Collection.HASH_COLLECTION_KEY_FORMAT, collectionName);
                conn.hGetAll(hashKey.getBytes(StandardCharsets.UTF_8));
            }
            List<Object> resultList = conn.closePipeline();
            for (Object item : resultList) {
                // Keyed by content: a byte[] key of a plain map is found only by the same array.
                Map<byte[], byte[]> dataMap = new TreeMap<>(Arrays::compare);
                dataMap.putAll((Map<byte[], byte[]>) item);
                // Hashes without both collection and fieldname are skipped.
                if (null != dataMap.get("collection".getBytes(StandardCharsets.UTF_8)) && null != dataMap.get("fieldname".getBytes(StandardCharsets.UTF_8))) {
                    // Kept lowercased, as getPartionSplitObject looks it up.
                    String collectionName = new String(dataMap.get("collection".getBytes(StandardCharsets.UTF_8))).toLowerCase();
                    String fieldname = new String(dataMap.get("fieldname".getBytes(StandardCharsets.UTF_8)));
                    if (!COLLECTION_MAP.containsKey(collectionName)) {
                        COLLECTION_MAP.put(collectionName, fieldname);
                    } else {
                        String k = COLLECTION_MAP.get(collectionName);
                        if (null != k && !k.equals(fieldname)) {
                            COLLECTION_MAP.put(collectionName, fieldname);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (conn.isPipelined()) {
                conn.closePipeline();
            }
            log.info(e.getMessage());
        } finally {
            long endTimeMillis = System.currentTimeMillis();
            log.info(String.format(
                    "SliceBase.initCollectionMap() ---> " +
                            "starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]",
                    new SimpleDateFormat(FORMAT_PATTERN).format(new Date(beginTimeMillis)),
                    new SimpleDateFormat(FORMAT_PATTERN).format(new Date(endTimeMillis)),
                    endTimeMillis - beginTimeMillis,
                    new SimpleDateFormat(FORMAT_PATTERN).format(new Date())));
        }
    }

    /**
     * The lock is on this instance only; because the maps are static, inits on separate instances
     * are not serialized by it.
     */
    public synchronized void init(){
        if (useBaseSlice) {
            // The connection is closed in finally even if a loader throws past its own catch.
            RedisConnection conn = getConnection(false);
            try {
                initOrganizationMap(conn);
                initCollectionMap(conn);
            } finally {
                conn.close();
            }
            log.info("分片码完成初始化到内存中");
        }
    }

    /**
     * Returns the live static map, so a change made through it affects every lookup.
     */
    public Map<String, String> getCollectionMap() {
        return COLLECTION_MAP;
    }

    public Map<String, String> getOrganizationMap() {
        return ORGANIZATION_MAP;
    }

    private RedisConnection getConnection(boolean enableTransactionSupport) {
        RedisConnection connection = lettuceConnectionFactory.getConnection();
        return connection;
    }

    /**
     * True only when the organization is known and the table name equals some collection key
     * ignoring case, e.g. "Orders" matches "orders"; the keys are scanned one by one.
     */
    public static boolean isTableWrapper(String tableName, String organizationCode) {
        if (ORGANIZATION_MAP.containsKey(organizationCode)) {
            Set<String> collectionSet = COLLECTION_MAP.keySet();
            for (String collectionName : collectionSet) {
                if (tableName.equalsIgnoreCase(collectionName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null unless isTableWrapper matches. For example, with orders mapped to shop_id and
     * S1 mapped to 03, ("Orders", "S1") gives field shop_id and code 03.
     */
    public SplitObject getPartionSplitObject(String collectionName, String organizationCode) {
        SplitObject splitObject = null;
        // Lowercasing lets the exact get on COLLECTION_MAP find the lowercased key that
        // isTableWrapper matched.
        String tableName = collectionName.toLowerCase();
        if (isTableWrapper(tableName, organizationCode)) {
            splitObject = new SplitObject();
            String fieldName = COLLECTION_MAP.get(tableName);
            String splitCode = ORGANIZATION_MAP.get(organizationCode);
            splitObject.setFieldName(fieldName);
            splitObject.setSplitCode(splitCode);
            log.info(String.format("分片号-》【%1$s】-----分片字段-》【%2$s】---门店号-》【%3$s】", splitCode, fieldName, organizationCode));
        }
        return splitObject;
    }

    /**
     * Returns only the split code, or an empty string when the table or organization does not
     * match; case is handled inside isTableWrapper.
     */
    public String getPartionWhere(String collectionName, String organizationCode) {
        String partitionKey = "";
        if (isTableWrapper(collectionName, organizationCode)) {
            partitionKey = ORGANIZATION_MAP.get(organizationCode);
            log.debug(String.format("分片号-》【%1$s】--------门店号-》【%2$s】", partitionKey, organizationCode));
        }
        return partitionKey;
    }

    /**
     * Pairs a split code with the column it applies to, as returned by getPartionSplitObject.
     */
    public static class SplitObject {

        private String splitCode;

        private String fieldName;

        public String getSplitCode() {
            return splitCode;
        }

        public void setSplitCode(String splitCode) {
            this.splitCode = splitCode;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public String toString() {
            return "SliceCode{" +
                    "splitCode='" + splitCode + '\'' +
                    ", fieldName='" + fieldName + '\'' +
                    '}';
        }

        /**
         * For example, field shop_id with code 03 gives shop_id='03'.
         */
        public String toSqlString() {
            return fieldName + "='" + splitCode + "'";
        }

    }

}
