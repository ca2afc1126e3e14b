/*
 * Sends HTTP GET and POST calls through RestBaseUtils, and keeps a lazily built, process-wide pool
 * of Jersey Clients. Each doPost overload fills in nulls until it reaches the six-argument form.
 * That form first resolves the first ${...} expression in the URL by asking a lookup service,
 * configured as the bean omni.serviceEnvQuery, through doGet, and then hands the resolved URL to
 * onPost. The doGet overloads narrow the same way but send the URL without resolving it. Both
 * paths turn the first value of each parameter into a {name} placeholder in the query string and
 * pass the name-to-value map alongside, with a new trace ID and -1 for both timeouts.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.product.model.ServiceResponse;
import com.product.model.UrlConfigBean;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.util.StringUtils;

/**
 * http服务调用，GET，POST
 */
public class RestUtils {

    /**
     * Assigned only inside initClientPool; being volatile, a thread that reads it as non-null in
     * getClientPool also sees the fully built pool.
     */
    public static volatile ObjectPool<Client> poolInstance = null;

    /**
     * 初始化client池对象
     */
    private static synchronized void initClientPool() {
        // Rechecked under the class lock, so two threads that both saw null in getClientPool build
        // only one pool.
        if (poolInstance == null) {
            int poolSize = 1000;
            int maxWait = 5000;
            GenericObjectPoolConfig connectionPool = new GenericObjectPoolConfig();
            if (poolSize > 0) {
                //最大总量
                connectionPool.setMaxTotal(poolSize);

                //最大空闲对象个数
                connectionPool.setMaxIdle(poolSize);
                //最小空闲个数，少于数量尝试创建补充
                connectionPool.setMinIdle(poolSize >= 2 ? (poolSize / 2) : poolSize);
            }
            //获取新对象的等待时间
            if (maxWait > 0) {
                connectionPool.setMaxWaitMillis(maxWait);
            }

            // These setters run after the block above and override it, so the pool ends with
            // maxTotal and maxIdle at 1000, minIdle at 0 and a borrow wait of 5000 ms.
            connectionPool.setMaxTotal(poolSize); //设置总量
            connectionPool.setMaxIdle(poolSize); //最大空闲对象个数
            connectionPool.setMinIdle(0); //最小空闲连接数
            connectionPool.setMaxWaitMillis(maxWait); //获取新对象的等待时间
            connectionPool.setTestOnBorrow(false); //让获取的对象效验是否可用，执行 factory 中的 validate 方法
            // RestClientFactory does not override validateObject, so the BasePooledObjectFactory
            // default returns true and every returned Client passes this check.
            connectionPool.setTestOnReturn(true); //让归还的对象效验是否可用，执行 factory 中的 validate 方法

            //空闲时校验对象
            connectionPool.setTestWhileIdle(true);
            // A negative idle time evicts nothing on idle time alone, and a non-positive run
            // interval starts no evictor thread, so idle Clients stay pooled; testWhileIdle only
            // acts during evictor runs.
            connectionPool.setMinEvictableIdleTimeMillis(-1);
            connectionPool.setTimeBetweenEvictionRunsMillis(-1);

            // Anonymous subclass, so that every borrow first prints the pool's counters to
            // standard output.
            poolInstance = new GenericObjectPool<Client>(new RestClientFactory(), connectionPool) {
                private DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

                // The counters are read before super.borrowObject, so they show the state just
                // before this borrow. A borrow that then waits the full 5000 ms and fails has
                // still printed them.
                @Override
                public Client borrowObject() throws Exception {
                    //可查看统计数据
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(String.format("RestUtils.CurrentDate:%1$s ",format.format(LocalDateTime.now())));
                    buffer.append(String.format("BorrowedCount:%1$d ",this.getBorrowedCount()));
                    buffer.append(String.format("CreatedCount:%1$d ",this.getCreatedCount()));
                    buffer.append(String.format("DestroyedCount:%1$d ",this.getDestroyedCount()));
                    buffer.append(String.format("MaxBorrowWaitTimeMillis:%1$d ",this.getMaxBorrowWaitTimeMillis()));
                    buffer.append(String.format("NumActive:%1$d ",this.getNumActive()));
                    buffer.append(String.format("NumIdle:%1$d ",this.getNumIdle()));
                    buffer.append(String.format("NumWaiters:%1$d ",this.getNumWaiters()));
                    buffer.append(String.format("ReturnedCount:%1$d",this.getReturnedCount()));
                    System.out.println(buffer.toString());
                    return super.borrowObject();
                }
            };

        }
    }

    /**
     * 得到client池对象
     */
    public static ObjectPool<Client> getClientPool() {
        // Unsynchronized fast path; only callers that find the pool unbuilt take the lock.
        if (poolInstance == null) {
            initClientPool();
        }
        return poolInstance;
    }

    /**
     * 转储请求数据
     */
    private static void onDataDump(String filename, String targetURL, String postValue, String resultData) {
        // For URLs containing this marker, a framed record of URL, body, time and result is
        // written through DumpMsg; any other URL is skipped.
        if (targetURL.indexOf("omp-event-webin") >= 0) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            String current = formatter.format(new Date());
            StringBuffer buffer = new StringBuffer();
            buffer.append("-----------------------------------\r\n");
            buffer.append(String.format("targetURL=%1$s postValue=%2$s current=%3$s\r\n", targetURL, postValue, current));
            buffer.append("data:\r\n");
            buffer.append("===================================\r\n");
            buffer.append(resultData);
            buffer.append("\r\n===================================\r\n");
            DumpMsg.dump(filename, buffer.toString(), true);
        }
    }

    /**
     * Post请求
     */
    public static String doPost(String remoteURL, String value) throws Exception {
        // A typed null variable picks the RestCallback overload, because a bare null here would
        // match both three-argument doPost forms.
        RestCallback callback = null;
        return doPost(remoteURL, callback, value);
    }

    /**
     * Post请求
     */
    public static String doPost(String remoteURL, RestCallback callback, String value) throws Exception {
        // Null params and a null media type; the response is read as a String.
        return doPost(remoteURL, null, null, value, callback, String.class);
    }

    /**
     * Post请求
     */
    public static String doPost(String remoteURL, MultivaluedMap<String, String> params, String value) throws Exception {
        // The null lands on the RestCallback parameter, since value is a String and not a Class.
        return doPost(remoteURL, params, null, value);
    }

    /**
     * Post请求
     */
    public static String doPost(String remoteURL, MultivaluedMap<String, String> params, RestCallback callback, String value) throws Exception {
        return doPost(remoteURL, params, null, value, callback, String.class);
    }

    /**
     * Post请求
     */
    public static <T> T doPost(String remoteURL, MultivaluedMap<String, String> params, String value, Class<T> classzz) throws Exception {
        // Passes a null callback, reaching the five-argument form, which adds a null media type.
        return doPost(remoteURL, params, value, null, classzz);
    }

    /**
     * Post请求
     */
    public static <T> T doPost(String remoteURL, MultivaluedMap<String, String> params, String value, RestCallback callback, Class<T> classzz) throws Exception {
        return doPost(remoteURL, params, null, value, callback, classzz);
    }

    /**
     * 根据地址中的服务名表达式在服务查询中查找地址
     *
     * @param remoteURL
     * @param params
     * @return
     * @throws Exception
     */
    public static String onQueryServiceURI(String remoteURL, MultivaluedMap<String, String> params) throws Exception {
        System.out.println(String.format("onQueryServiceURI(%1$s,%2$s)", remoteURL, params));
        // Only the first expression is resolved; any later ones stay in the URL as written.
        String expressStr = findExpressFormStr(remoteURL);
        if (expressStr != null) {
            //通过配置的服务查询地址得到动态访问地址
            System.out.println("start query service env...");
            // The lookup address comes from the Spring context; without that bean, any URL holding
            // an expression fails.
            UrlConfigBean urlConfigBean = (UrlConfigBean) SpringBeanFactory.getBean("omni.serviceEnvQuery");
            if (urlConfigBean == null) {
                System.out.println("not config Bean:[omni.serviceEnvQuery]...");
                // Starts at index 1 to leave out the getStackTrace frame itself, then prints the
                // caller chain before throwing, so the failing call site can be found.
                StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
                StringBuffer buffer = new StringBuffer();
                buffer.append(String.format("query:%1$s parameter:%2$s", remoteURL, params) + "\r\n");
                for (int i = 1; i < stacks.length; i++) {
                    String trackInfo = stacks[i].toString();
                    buffer.append("\r\n" + trackInfo);
                }
                System.out.println(String.format("-------------------------------\r\n%1$s\r\n===============================\r\n",buffer.toString()));
                throw new Exception("未配置服务工厂地址的Bean:[omni.serviceEnvQuery].");
            } else {
                // The lookup sends only the expression, as "service", in a map of its own: the
                // caller's params, which may be null, are left as they are.
                MultivaluedMap<String, String> query = new MultivaluedMapImpl();
                query.add("service", expressStr);
                // doGet does not resolve expressions, so the lookup URL is used as configured and
                // the lookup cannot recurse into itself.
                String result = doGet(urlConfigBean.getRemoteURL(), query, String.class);
                ServiceResponse response = JSON.parseObject(result, ServiceResponse.class);
                // Any other return code, or a null parse result, falls through to return remoteURL
                // unchanged.
                if (response != null && response.getReturncode().equals("0")) {
                    String targetURL = response.getData().toString();
                    targetURL = remoteURL.replace(expressStr, targetURL);
                    System.out.println(String.format("successful query service env[%1$s],envConfig:[%2$s]", remoteURL, targetURL));
                    return targetURL;
                }
            }
        }
        //查询失败或没有配置表达式时直接返回外部传入参数
        return remoteURL;
    }

    /**
     * 解析${xxxx}表达式格式的字符串
     *
     * @param text 要判断的文本
     * @return
     */
    private static String findExpressFormStr(String text) {
        String matchStr = null;
        // An expression ends at its first '}', so "${a}/${b}" gives "${a}" and then "${b}".
        Pattern p = Pattern.compile("(\\$\\{[^}]*\\})");
        Matcher m = p.matcher(text);
        List<String> result = new ArrayList<String>();
        while (m.find()) {
            result.add(m.group());
        }
        // Null is returned when nothing matches; "${}" also counts as an expression, since the
        // character class allows zero characters.
        if (result.size() > 0) {
            matchStr = result.get(0);
        }
        return matchStr;
    }

    /**
     * Post请求
     */
    public static <T> T doPost(String remoteURL, MultivaluedMap<String, String> params, String type, String value, RestCallback callback, Class<T> classzz) throws Exception {
        String targetURL = onQueryServiceURI(remoteURL, params);
        // Happens when the lookup answers with empty data and the URL is only the expression:
        // ${svc} with data "" becomes "", so ${svc} is sent as given.
        if (StringUtils.isEmpty(targetURL)) {
            targetURL = remoteURL;
        }
        return onPost(targetURL, params, type, value, callback, classzz);
    }

    /**
     * 发送http post请求
     *
     * @return 返回结果
     */

    private static <T> T onPost(String remoteURL, MultivaluedMap<String, String> params, String type, String value, RestCallback callback, Class<T> classzz) throws Exception {

        //消息跟踪ID
        long traceID = UniqueID.getUniqueID();
        //连接超时时长
        int connectTimeout = -1;
        //返回超时时长
        int readTimeout = -1;
        //内容类型
        String mediaType = type;
        //反序列对象类型
        Class<T> responseType = classzz;

        // Collects the query-string template; the actual values go separately in paramsMap.
        StringBuffer buffer = new StringBuffer();

        Map<String, String> paramsMap = new HashMap<String, String>();
        if (params != null) {
            Set<String> keySet = params.keySet();
            for (String keyname : keySet) {
                // Only the first value of each key is sent: a key given 1 and then 2 goes out as
                // 1.
                String keyvalue = params.getFirst(keyname);
                paramsMap.put(keyname, keyvalue);

                String keyvalue_new = "{" + keyname + "}";
                // paramsMap grows by one per distinct key, so only the first key gets no leading
                // &: keys a and b give a={a}&b={b}.
                buffer.append(String.format("%1$s%2$s=%3$s", (paramsMap.size() > 1 ? "&" : ""), keyname, keyvalue_new));
            }
        }

        String templateURL;
        if (remoteURL.indexOf("?") > 0) {
            templateURL = String.format("%1$s&%2$s", remoteURL, buffer.toString());
        }
        else {
            templateURL = String.format("%1$s?%2$s", remoteURL, buffer.toString());
        }

        // The body value travels separately from the URL template and from the map whose entries
        // fill its placeholders.
        return RestBaseUtils.onHttpPost(traceID, connectTimeout, readTimeout, mediaType, templateURL, paramsMap, value, responseType, callback, null);
    }


    /**
     * Get请求
     */
    public static String doGet(String remoteURL) throws Exception {
        // Null params, null callback and null media type, with the response read as a String.
        return doGet(remoteURL, null, String.class);
    }

    /**
     * Get请求
     */
    public static String doGet(String remoteURL, MultivaluedMap<String, String> params) throws Exception {
        return doGet(remoteURL, params, String.class);
    }

    /**
     * Get请求
     */
    public static <T> T doGet(String remoteURL, MultivaluedMap<String, String> params, Class<T> classzz) throws Exception {
        return doGet(remoteURL, params, null, classzz);
    }

    /**
     * Get请求
     */
    public static <T> T doGet(String remoteURL, final MultivaluedMap<String, String> params, RestCallback callback, Class<T> classzz) throws Exception {
        return doGet(remoteURL, params, null, callback, classzz);
    }

    /**
     * Get请求
     */
    public static <T> T doGet(String remoteURL, final MultivaluedMap<String, String> params, String type, RestCallback callback, Class<T> classzz) throws Exception {
        //消息跟踪ID
        long traceID = UniqueID.getUniqueID();
        //连接超时时长
        int connectTimeout = -1;
        //返回超时时长
        int readTimeout = -1;
        //内容类型
        String mediaType = type;
        //反序列对象类型
        Class<T> responseType = classzz;

        StringBuffer buffer = new StringBuffer();

        Map<String, String> paramsMap = new HashMap<String, String>();
        if (params != null) {
            Set<String> keySet = params.keySet();
            for (String keyname : keySet) {
                String keyvalue = params.getFirst(keyname);
                paramsMap.put(keyname, keyvalue);

                // As in POST, values go in as {name} placeholders and are encoded when expanded.
                buffer.append(String.format("%1$s%2$s=%3$s", (paramsMap.size() > 1 ? "&" : ""), keyname, "{" + keyname + "}"));
            }
        }
        String templateURL;
        // Same query building as onPost; unlike the POST path, no ${...} expression is resolved
        // first.
        if (remoteURL.indexOf("?") > 0) {
            templateURL = String.format("%1$s&%2$s", remoteURL, buffer.toString());
        }
        else {
            templateURL = String.format("%1$s?%2$s", remoteURL, buffer.toString());
        }

        return RestBaseUtils.onHttpGet(traceID, connectTimeout, readTimeout, mediaType, templateURL, paramsMap, responseType, callback, null);
    }
}
