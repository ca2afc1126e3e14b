package com.product.storage.slice.filter;

import com.product.storage.slice.constant.SliceCode;
import com.product.util.SpringContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;

/**
 * Caches the organization and collection maps read from Redis. The fields are static, so every
 * instance shares them.
 */
public class SliceBase {
	protected static Logger log = LoggerFactory.getLogger(SliceBase.class);

	/**
	 * SimpleDateFormat is not thread-safe. It is used only from the load methods, which are called
	 * only inside the synchronized init.
	 */
	private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static Map<String,String> organizationMap;
	private static Map<String,String> collectionMap;
	
	private void initOrganizationMap(RedisConnection conn) {
		long beginTimeMillis=System.currentTimeMillis();

		try {
			// The range 0 to -1 returns every member of the stamp set.
			Set<byte[]> zSet= conn.zRange(SliceCode.Locator.STAMP_SHOPCODE_KEY.getBytes(),0, -1);
			// Each hGetAll is only queued here. closePipeline returns all the replies in the order
			// they were queued.
			conn.openPipeline();
			Iterator<byte[]> iter=zSet.iterator();
			while(iter.hasNext()) {
				String organizationCode= new String(iter.next());
				String hashKey=String.format(
					SliceCode
						.Locator
						.HASH_SHOPCODE_KEY_FORMAT, 
					organizationCode
				);
				conn.hGetAll(hashKey.getBytes());
			}
			List<Object> resultList=conn.closePipeline();
			for(Object item:resultList) {
				// Each hash must hold organizationCode and splitCode. If either is missing, the
				// load stops and keeps only the entries already put.
				Map<byte[], byte[]> dataMap=(Map<byte[], byte[]>)item;
				String organizationCode=new String(
					dataMap.get(
						"organizationCode".getBytes()
					)
				);
				String splitCode=new String(
					dataMap.get(
						"splitCode".getBytes()
					)
				);
				organizationMap.put(organizationCode, splitCode);
			}
		} catch (Exception e) {
			// The pipeline is closed on failure so the same connection can still serve
			// initCollectionMap.
			if(conn.isPipelined())
			{
				conn.closePipeline();
			}
			log.info(e.getMessage());
		}
		finally {
			long endTimeMillis=System.currentTimeMillis();
			log.info(
				String.format(
					"SliceBase.initOrganizationMap() ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]",
					formatter.format(new Date(beginTimeMillis)),
					formatter.format(new Date(endTimeMillis)),
					(endTimeMillis-beginTimeMillis),
					formatter.format(new Date())
				)
			);	
		}
	}
	
	private void initCollectionMap(RedisConnection conn) {
		long beginTimeMillis=System.currentTimeMillis();

		try {
			Set<byte[]> zSet= conn.zRange(SliceCode.Collection.STAMP_COLLECTION_KEY.getBytes(),0, -1);
			conn.openPipeline();
			Iterator<byte[]> iter=zSet.iterator();
			while(iter.hasNext()) {
				String collectionName= new String(iter.next());
				String hashKey=String.format(
					SliceCode
						.Collection
						.HASH_COLLECTION_KEY_FORMAT, 
					collectionName
				);
				conn.hGetAll(hashKey.getBytes());
			}
			List<Object> resultList=conn.closePipeline();
			for(Object item:resultList) {
				// Each hash must hold collection and fieldname. Stored names are used as given,
				// while lookups lower-case the table name.
				Map<byte[], byte[]> dataMap=(Map<byte[], byte[]>)item;
				String collectionName=new String(
					dataMap.get(
						"collection".getBytes()
					)
				);
				String fieldname=new String(
					dataMap.get(
						"fieldname".getBytes()
					)
				);
				collectionMap.put(collectionName, fieldname);
			}
		} catch (Exception e) {
			if(conn.isPipelined())
			{
				conn.closePipeline();
			}
			log.info(e.getMessage());
		}
		finally {
			long endTimeMillis=System.currentTimeMillis();
			log.info(
				String.format(
					"SliceBase.initCollectionMap() ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]",
					formatter.format(new Date(beginTimeMillis)),
					formatter.format(new Date(endTimeMillis)),
					(endTimeMillis-beginTimeMillis),
					formatter.format(new Date())
				)
			);	
		}
	}

	/**
	 * Entries are only added or overwritten here, never removed.
	 */
	private synchronized void init() {
		if(organizationMap==null) {
			organizationMap=new HashMap<String,String>();
		}
		if(collectionMap==null) {
			collectionMap=new HashMap<String,String>();
		}

		// The connection is closed in finally even if a load fails.
		RedisConnection conn=this.getConnection(false);
		try {
			this.initOrganizationMap(conn);
			this.initCollectionMap(conn);
		}
		finally {
			conn.close();
		}
		
	}
	
	public Map<String,String> getCollectionMap(){
		if((collectionMap==null)||(organizationMap==null)) {
			this.init();
		}
		// If either map is empty, every call reloads both maps, so with no Redis data each lookup
		// goes back to Redis.
		if(collectionMap.isEmpty()||organizationMap.isEmpty()) {
			this.init();
		}
		return collectionMap;
	}
	public Map<String,String> getOrganizationMap(){
		if((collectionMap==null)||(organizationMap==null)) {
			this.init();
		}
		if(collectionMap.isEmpty()||organizationMap.isEmpty()) {
			this.init();
		}
		return organizationMap;
	}	

	private RedisConnection getConnection(boolean enableTransactionSupport) {
		RedisConnection response=
			SpringContext
				.getContext()
				.getBean("jedisConnectionFactory",RedisConnectionFactory.class)
				.getConnection();
		// MULTI is started only on request; init passes false.
		if(enableTransactionSupport)
		{
			response.multi();
		}
		return response;
	}
}
