/*
 * Keeps three static in-memory lookup tables of sharding configuration loaded from Redis hashes:
 * per table the column it is sliced on and its rule, and per "field:value" pair a split code.
 * onRefreshSliceRedis is the single loading path, run once after Spring injects the bean and again
 * every hour. It reloads only when the use.base.slice flag is on and the MyBatis config file
 * declares an ExecutorSliceNewWrapper interceptor. Each reload finds matching keys with KEYS,
 * reads every hash through hgetAll and fills the maps, which other code reads through
 * isTableWrapper and the getters.
 */
package com.product.storage.slice.filter.standard;

import com.product.util.SpringContext;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.builder.xml.XMLConfigBuilder;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class SliceBaseNew implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(SliceBaseNew.class);
    public final static String FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Defaults to true when the property is absent; false turns every refresh into a no-op, so the
     * maps stay empty from startup on.
     */
    @Value("${use.base.slice:true}")
    private boolean useBaseSlice;
    /**
     * Spring resource location of the MyBatis XML that isSliceInterceptor parses; a classpath:
     * prefix is resolved by DefaultResourceLoader.
     */
    @Value("${mybatisPath:classpath:mybatis-config.xml}")
    private String mybatisPath;

    /**
     * 缓存 "字段名:字段值" 到分片码的映射
     */
    public  static  final Map<String, String> ORGANIZATION_MAP = new ConcurrentHashMap<>();

    /**
     * Table name to the column it is sliced on, taken from the fieldname field of each
     * dbslice:tableconfig hash; static and concurrent so readers see updates while a refresh
     * writes.
     */
    public  static  final Map<String, String> COLLECTION_MAP = new ConcurrentHashMap<>();

    /**
     * Table name to the rule field of the same hash; a table is treated as sliced only when it has
     * entries here and in COLLECTION_MAP.
     */
    public  static  final Map<String, String> RULE_MAP = new ConcurrentHashMap<>();

    /**
     * Builds field:value keys from each split-code hash: key
     * dbslice:splitcodeconfig:organizationCode holding organizationCode=A01 and splitCode=S1
     * stores organizationCode:A01 -> S1. Entries are only added or overwritten here, so one whose
     * hash disappeared stays in the map.
     */
    public void initOrganizationMap( StringRedisTemplate stringRedisTemplate){
        long beginTimeMillis = System.currentTimeMillis();
        try{
            Set<String> keys = stringRedisTemplate.keys("dbslice:splitcodeconfig*");
            Map<String,Map> splitcodemap =hgetAll(stringRedisTemplate, keys);
            for(String key : splitcodemap.keySet()){
                // The third colon-separated part names the hash field holding the value; a key
                // with fewer parts throws, and the catch below ends the whole pass, keeping
                // entries already stored.
                String[] keyParts = key.split(":");
                String fieldName = keyParts[2]; // dbslice:splitcodeconfig:organizationCode
                Map map = splitcodemap.get(key);
                // Hashes missing either field are skipped without logging.
                if(map.containsKey(fieldName) && map.containsKey("splitCode")){
                    String fieldValue = map.get(fieldName).toString();
                    String splitCode =  map.get("splitCode").toString();
                    ORGANIZATION_MAP.put(fieldName+":"+fieldValue,splitCode);
                }
            }
        }catch (Exception e){
            // Failures are logged and swallowed so a Redis error during startup or the hourly job
            // does not propagate; the maps keep whatever they already held.
            e.printStackTrace();
            log.error(e.getMessage());
        } finally {
            long endTimeMillis = System.currentTimeMillis();
            // Logs start, end and elapsed milliseconds even when loading failed.
            log.info(String.format("SliceBaseNew.initOrganizationMap() ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]",
                    (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date(beginTimeMillis)),
                    (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date(endTimeMillis)),
                    (endTimeMillis- beginTimeMillis), (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date())));
        }
    }
    /**
     * Reloads per-table slicing config from dbslice:tableconfig* hashes, each expected to carry
     * collection and optionally fieldname and rule.
     */
    public void initCollectionMap( StringRedisTemplate stringRedisTemplate){
        long beginTimeMillis = System.currentTimeMillis();
        try{
            Set<String> keys = stringRedisTemplate.keys("dbslice:tableconfig*");
            Map<String,Map> tablemap =hgetAll(stringRedisTemplate, keys);
            // A table whose config is gone from Redis is no longer sliced.
            List<Object> tables = tablemap.values().stream().map(map -> map.get("collection")).toList();
            // Pruning happens before the puts and the maps are never cleared, so tables still
            // configured keep their entries throughout and readers never see an empty map
            // mid-refresh; nulls from hashes lacking collection match no key.
            COLLECTION_MAP.keySet().retainAll(tables);
            RULE_MAP.keySet().retainAll(tables);
            for(String key : tablemap.keySet()){
                Map map = tablemap.get(key);
                if(map.containsKey("collection")){
                    String tableName = map.get("collection").toString();
                    // A table whose hash lost fieldname or rule keeps its previous value in that
                    // map, since only tables absent from Redis are pruned.
                    if(map.containsKey("fieldname")){
                        COLLECTION_MAP.put(tableName,map.get("fieldname").toString());
                    }
                    if(map.containsKey("rule")){
                        RULE_MAP.put(tableName,map.get("rule").toString());
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            log.error(e.getMessage());
        } finally {
            long endTimeMillis = System.currentTimeMillis();
            log.info(String.format("SliceBase.initCollectionMap() ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]",
                    (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date(beginTimeMillis)),
                    (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date(endTimeMillis)),
                    (endTimeMillis- beginTimeMillis), (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date())));
        }
    }

    public Map<String, String> getCollectionMap() { return COLLECTION_MAP; }

    public Map<String, String> getOrganizationMap() { return ORGANIZATION_MAP; }

    public Map<String, String> getRuleMap() { return RULE_MAP; }

    /**
     * 是否是分表
     */
    public static boolean isTableWrapper(String tableName){
        // Needs both the slicing column and the rule; a table configured with only one of them
        // counts as not sliced.
        if(RULE_MAP.containsKey(tableName) && COLLECTION_MAP.containsKey(tableName)){
            return true;
        }
        return false;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        onRefreshSliceRedis();
    }

    /**
     * Mutable holder pairing a split code with the column and value it came from; no code here
     * sets its fields.
     */
    public static class SplitObject {
        private String splitCode;
        private String fieldName ;
        private String splitField ;
        private String splitFieldValue ;

        public SplitObject() {
        }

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

        public String getSplitField() {
            return splitField;
        }

        public void setSplitField(String splitField) {
            this.splitField = splitField;
        }

        public String getSplitFieldValue() {
            return splitFieldValue;
        }

        public void setSplitFieldValue(String splitFieldValue) {
            this.splitFieldValue = splitFieldValue;
        }

        @Override
        public String toString() {
            return "SplitObject{" +
                    "splitCode='" + splitCode + '\'' +
                    ", fieldName='" + fieldName + '\'' +
                    ", splitField='" + splitField + '\'' +
                    ", splitFieldValue='" + splitFieldValue + '\'' +
                    '}';
        }

        /**
         * Renders fieldName='splitCode', e.g. org_code and S1 give org_code='S1'; splitField and
         * splitFieldValue play no part.
         */
        public String toSqlString(){
            return fieldName + "='"
                    + splitCode + "'";
        }
    }

    /**
     * Runs one HGETALL per key inside a single RedisCallback, so all reads share one connection.
     * Keys and values are decoded with the platform default charset, and keys whose hash is
     * missing or empty are left out, so callers see only populated hashes.
     */
    public static Map<String , Map> hgetAll(StringRedisTemplate redisTemplate, Set<String> keys){
        return redisTemplate.execute((RedisCallback<Map<String, Map>>) con -> {
            Iterator<String> it = keys.iterator();
            Map<String,Map> mapList = new HashMap(8);
            while(it.hasNext()){
                String key = it.next();
                Map<byte[], byte[]> result = con.hGetAll(key.getBytes());
                if (CollectionUtils.isEmpty(result)) {
                    continue;
                }
                Map ans = new HashMap(result.size());
                for (Map.Entry<byte[], byte[]> entry : result.entrySet()) {
                    ans.put(new String(entry.getKey()), new String(entry.getValue()));
                }
                mapList.put(key,ans);
            }
            return mapList;
        });
    }

    /**
     * Spring cron fields start with seconds then minutes, so this fires at second 0 of minute 2 of
     * every hour.
     */
    @Scheduled(cron = "0 02 * * * ?")
    public void  onRefreshSliceRedisTimer() {
        onRefreshSliceRedis();
    }

    public void  onRefreshSliceRedis() {
        // The && short-circuits, so the MyBatis XML is parsed only when the flag is on.
        if (this.useBaseSlice && isSliceInterceptor()) {
            log.info("onRefreshSliceRedis------begin");
            // Looked up by bean name through SpringContext on each refresh; a null result skips
            // loading but still logs the end marker.
            StringRedisTemplate stringRedisTemplate = SpringContext.getBean("stringRedisTemplate", StringRedisTemplate.class);
            if (stringRedisTemplate != null) {
                initCollectionMap(stringRedisTemplate);
                initOrganizationMap(stringRedisTemplate);
                log.info("分片码完成初始化到内存中");
            }
            log.info("onRefreshSliceRedis------end");
        }

    }

    /**
     * Parses the MyBatis XML with XMLConfigBuilder, which instantiates each declared plugin, and
     * reports whether any is an ExecutorSliceNewWrapper. A missing or unparsable file is caught
     * and yields false, which disables refreshing.
     */
    public Boolean isSliceInterceptor(){
        ResourceLoader resourceLoader = new DefaultResourceLoader();
        Resource resource = resourceLoader.getResource(this.mybatisPath);
        try (InputStream inputStream = resource.getInputStream()) {
            XMLConfigBuilder xmlConfigBuilder = new XMLConfigBuilder(inputStream);
            Configuration configuration = xmlConfigBuilder.parse();
            List<Interceptor> interceptors = configuration.getInterceptors();
            for(Interceptor interceptor:interceptors){
                if(interceptor instanceof ExecutorSliceNewWrapper ){
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();

        }
        return false;
    }



}
