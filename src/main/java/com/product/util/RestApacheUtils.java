/*
 * Posts and gets REST resources through Jersey clients borrowed from a lazily created
 * commons-pool2 pool, always returning each client in a finally block. A remote URL of the form
 * ${...} is first resolved by asking the lookup service configured as the bean
 * omni.serviceEnvQuery. doPost does this resolution before posting, but doGet uses the URL as
 * given. Each borrow prints pool statistics, and each request or failure is printed to standard
 * output.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.product.model.ServiceResponse;
import com.product.model.UrlConfigBean;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.util.StringUtils;

/**
 * REST client helper backed by a pool of Jersey clients.
 */
public class RestApacheUtils {
	private String username;
	private String password;
	/**
	 * Volatile so the unsynchronized null check in getClientPool sees a fully built pool published
	 * by initClientPool.
	 */
	private volatile ObjectPool<Client> poolInstance = null;

	public RestApacheUtils(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Synchronized with a second null check, so threads racing past the first check still create
	 * only one pool.
	 */
	private synchronized void initClientPool() {
		if (poolInstance == null) {
			int poolSize = 1000;
			int maxWait = 5000;
			GenericObjectPoolConfig poolcfg = new GenericObjectPoolConfig();
			if (poolSize > 0) {
				poolcfg.setMaxTotal(poolSize);
				poolcfg.setMaxIdle(poolSize);
				// With poolSize 1000 this keeps a minimum of 500 idle clients and allows up to
				// 1000 in total.
				poolcfg.setMinIdle(poolSize >= 2 ? poolSize / 2 : poolSize);
			}
			if (maxWait > 0) {
				// When all 1000 clients are borrowed, borrowObject waits up to 5000 ms and then
				// throws, which surfaces through the request methods.
				poolcfg.setMaxWaitMillis(maxWait);
			}
			poolInstance = new GenericObjectPool<Client>(new RestClientApacheFactory(username, password), poolcfg) {
				private DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

				@Override
				public Client borrowObject() throws Exception {
					// Prints a snapshot of the pool counters on every borrow, before delegating to
					// the normal borrow.
					StringBuffer buffer = new StringBuffer();
					buffer.append(String.format("RestApacheUtils.CurrentDate:%1$s ", format.format(LocalDateTime.now())));
					buffer.append(String.format("BorrowedCount:%1$d ", getBorrowedCount()));
					buffer.append(String.format("CreatedCount:%1$d ", getCreatedCount()));
					buffer.append(String.format("DestroyedCount:%1$d ", getDestroyedCount()));
					buffer.append(String.format("MaxBorrowWaitTimeMillis:%1$d ", getMaxBorrowWaitTimeMillis()));
					buffer.append(String.format("NumActive:%1$d ", getNumActive()));
					buffer.append(String.format("NumIdle:%1$d ", getNumIdle()));
					buffer.append(String.format("NumWaiters:%1$d ", getNumWaiters()));
					buffer.append(String.format("ReturnedCount:%1$d", getReturnedCount()));
					System.out.println(buffer.toString());
					return super.borrowObject();
				}
			};
		}
	}

	public ObjectPool<Client> getClientPool() {
		if (poolInstance == null) {
			initClientPool();
		}
		return poolInstance;
	}

	/**
	 * Goes through getClientPool, so closing an instance that never made a request first creates
	 * the pool.
	 */
	public void close() {
		getClientPool().close();
	}

	public String doPost(String remoteURL, String value) throws Exception {
		return doPost(remoteURL, null, null, value, String.class);
	}

	public String doPost(String remoteURL, MultivaluedMap<String, String> params, String value) throws Exception {
		return doPost(remoteURL, params, null, value, String.class);
	}

	public <T> T doPost(String remoteURL, MultivaluedMap<String, String> params, String value, Class<T> classzz)
			throws Exception {
		return doPost(remoteURL, params, null, value, classzz);
	}

	/**
	 * Returns the URL unchanged unless it starts with ${ and ends with }. In that case the lookup
	 * service is queried and its data is used on return code "0", with the original expression
	 * returned otherwise.
	 */
	public String onQueryServiceURI(String remoteURL, MultivaluedMap<String, String> params) throws Exception {
		System.out.println(String.format("onQueryServiceURI(%1$s,%2$s)", remoteURL, params));
		if (remoteURL.startsWith("${") && remoteURL.endsWith("}")) {
			// query service
			System.out.println("start query service env...");
			UrlConfigBean urlConfigBean = (UrlConfigBean) SpringBeanFactory.getBean("omni.serviceEnvQuery");
			if (urlConfigBean == null) {
				System.out.println("not config Bean:[omni.serviceEnvQuery]...");
				StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
				StringBuffer buffer = new StringBuffer();
				buffer.append(String.format("query:%1$s parameter:%2$s", remoteURL, params) + "\r\n");
				// Starts at 1 to leave out the getStackTrace frame itself, so the dump begins at
				// this method.
				for (int i = 1; i < stacks.length; i++) {
					String trackInfo = stacks[i].toString();
					buffer.append("\r\n" + trackInfo);
				}
				System.out.println(String.format("-------------------------------\r\n%1$s\r\n===============================\r\n",
						buffer.toString()));
				throw new Exception("未配置服务工厂地址的Bean:[omni.serviceEnvQuery].");
			} else {
				// The lookup sends only the expression, as "service", in a map of its own: the
				// caller's params, which may be null, are left as they are.
				MultivaluedMap<String, String> query = new MultivaluedMapImpl();
				query.add("service", remoteURL);
				// Borrows and returns its own pooled client, and this finishes before onPost
				// borrows one, so a resolving post never holds two clients at once.
				String result = doGet(urlConfigBean.getRemoteURL(), query, String.class);

				ServiceResponse response = JSON.parseObject(result, ServiceResponse.class);
				if (response != null && response.getReturncode().equals("0")) {
					String targetURL = response.getData().toString();
					System.out.println(
							String.format("successful query service env[%1$s],envConfig:[%2$s]", remoteURL, targetURL));
					return targetURL;
				} else {
					return remoteURL;
				}
			}
		}
		return remoteURL;

	}

	public <T> T doPost(String remoteURL, MultivaluedMap<String, String> params, String type, String value,
			Class<T> classzz) throws Exception {
		String targetURL = onQueryServiceURI(remoteURL, params);
		// Falls back to the original URL when the lookup answers with an empty address.
		if (StringUtils.isEmpty(targetURL)) {
			targetURL = remoteURL;
		}
		return onPost(targetURL, params, type, value, classzz);
	}

	private <T> T onPost(String remoteURL, MultivaluedMap<String, String> params, String type, String value,
			Class<T> classzz) throws Exception {
		// Starts as the raw URL so the failure log still names a URL when borrowing itself fails.
		String targetURL = remoteURL;
		Client client = null;

		try {
			client = getClientPool().borrowObject();
			WebResource webResource = client.resource(remoteURL);
			if (params != null) {
				webResource = webResource.queryParams(params);
			}
			// Recorded after query parameters are applied, so logs show the full request URI.
			targetURL = webResource.getURI().toString();

			System.out.println(String.format("当前请求:%1$s\r\n当前参数:%2$s", targetURL, value));
			T response = null;
			// A non-empty type is sent as the request content type, and otherwise Jersey's default
			// is used.
			if (!StringUtils.isEmpty(type)) {
				response = webResource.type(type).post(classzz, value);
			} else {
				response = webResource.post(classzz, value);
			}
			return response;
		} catch (Exception e) {
			System.out.println(String.format("当前请求URL:%1$s\r\nPOST数据:%2$s\r\n返回异常:%3$s",
					targetURL, value, e.getMessage()));
			e.printStackTrace();
			throw e;
		} finally {
			// Null when borrowing failed, in which case there is nothing to return. A failed
			// return is only logged so it cannot hide the request's own result or exception.
			if (client != null) {
				try {
					getClientPool().returnObject(client);
				} catch (Exception e) {
					System.out.println(e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	public String doGet(String remoteURL) throws Exception {
		return doGet(remoteURL, null, String.class);
	}

	public String doGet(String remoteURL, MultivaluedMap<String, String> params) throws Exception {
		return doGet(remoteURL, params, String.class);
	}

	public <T> T doGet(String remoteURL, MultivaluedMap<String, String> params, Class<T> classzz) throws Exception {
		return doGet(remoteURL, params, null, classzz);
	}

	/**
	 * Unlike doPost, this does not resolve ${...} URLs, and the lookup in onQueryServiceURI calls
	 * it with a real address.
	 */
	public <T> T doGet(String remoteURL, MultivaluedMap<String, String> params, String type, Class<T> classzz)
			throws Exception {
		String targetURL = remoteURL;
		Client client = null;
		try {
			client = getClientPool().borrowObject();
			WebResource webResource = client.resource(remoteURL);
			if (params != null) {
				webResource = webResource.queryParams(params);
			}
			WebResource.Builder builder = webResource.getRequestBuilder();
			if (!StringUtils.isEmpty(type)) {
				builder = builder.type(type);
			}
			targetURL = webResource.getURI().toString();
			T response = builder.get(classzz);
			System.out.println(String.format("当前请求URL:%1$s\r\n返回数据:%2$s", targetURL, response.toString()));
			return response;
		} catch (Exception e) {
			System.out.println(String.format("当前请求URL:%1$s\r\n返回异常:%2$s", targetURL, e.getMessage()));
			e.printStackTrace();
			throw e;
		} finally {
			if (client != null) {
				try {
					getClientPool().returnObject(client);
				} catch (Exception e) {
					System.out.println(e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
}
