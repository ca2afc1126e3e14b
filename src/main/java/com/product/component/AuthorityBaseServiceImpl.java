/*
 * Reads data-range permissions from Redis. Each method builds a key from a fixed prefix and the
 * session's data range id, reads the members of that Redis set, and returns them as a list. The
 * list is empty when the key is absent. getDataRangeShopCode goes one step further and maps each
 * shop id to the shopCode field of that shop's hash.
 */
package com.product.component;

import com.product.model.ServiceSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

public class AuthorityBaseServiceImpl {
	
	private static Logger log = LoggerFactory.getLogger(AuthorityBaseServiceImpl.class);
	
	@Autowired
	StringRedisTemplate redisTemplate;
	
	/**
	 * 根据servicessession从redis获取数据权限的类目，然后构造listarr返回
	 * @param serviceSession
	 * @return listarr
	 */
	public List<String> getDataRangeCategory(ServiceSession serviceSession){
		List<String> cidList = new ArrayList<>();
		String key = "datarangecategoryref:"+serviceSession.getDataRangeId();
		// A missing key returns an empty list, never null.
		if(redisTemplate.hasKey(key)) {
			// Redis sets have no order, so the list order is whatever the set iteration yields.
			Set<String> cidSets = redisTemplate.opsForSet().members(key);
			if(!cidSets.isEmpty()) {
				cidList.addAll(cidSets);
			}
		}
		return cidList;
	}
	/**
	 * 根据servicessession从redis获取数据权限的公司，然后构造listarr返回
	 * @param serviceSession
	 * @return listarr
	 */
	public List<String> getDataRangeBusiCompany(ServiceSession serviceSession){
		List<String> oidList = new ArrayList<>();
		String key = "datarangebusicompanyref:"+serviceSession.getDataRangeId();
		if(redisTemplate.hasKey(key)) {
			Set<String> oidSets = redisTemplate.opsForSet().members(key);
			if(!oidSets.isEmpty()) {
				oidList.addAll(oidSets);
			}
		}
		return oidList;
	}
	
	/**
	 * 获取数据权限店铺数组列表
	 * @param serviceSession
	 * @return
	 */
	public  List<String> getDataRangeShop(ServiceSession serviceSession) {
		List<String> oidList = new ArrayList<>();
		String key = "datarangeshopref:"+serviceSession.getDataRangeId();
		if(redisTemplate.hasKey(key)) {
			Set<String> oidSets = redisTemplate.opsForSet().members(key);
			if(!oidSets.isEmpty()) {
				oidList.addAll(oidSets);
			}
		}
		return oidList;
	}

	/**
	 * 获取数据权限店铺code数组列表
	 * @param serviceSession
	 * @return
	 */
	public List<String> getDataRangeShopCode(ServiceSession serviceSession) {
		List<String> oidList = new ArrayList<>();
		List<String> shopcodeList = new ArrayList<>();
		// This reads the same set key as getDataRangeShop but returns codes instead of ids.
		String key = "datarangeshopref:"+serviceSession.getDataRangeId();
		if(redisTemplate.hasKey(key)) {
			Set<String> oidSets = redisTemplate.opsForSet().members(key);
			if(!oidSets.isEmpty()) {
				oidList.addAll(oidSets);
			}
			if(oidList.size() > 0) {
				for(String rid : oidList) {
					// Each shop id costs one Redis hash read. A shop hash without a shopCode field
					// adds a null entry to the result.
					Object o = redisTemplate.opsForHash().get("shop:"+rid, "shopCode");
					shopcodeList.add((String) o);
				}
			}
		}
		return shopcodeList;
	}
	
	/**
	 * 获取数据权限机构数组列表
	 * @param serviceSession
	 * @return
	 */
	public List<String> getDataRangeOrg(ServiceSession serviceSession) {
		List<String> oidList = new ArrayList<>();
		String key = "datarangeorgref:"+serviceSession.getDataRangeId();
		if(redisTemplate.hasKey(key)) {
			Set<String> oidSets = redisTemplate.opsForSet().members(key);
			if(!oidSets.isEmpty()) {
				oidList.addAll(oidSets);
			}
		}
		return oidList;
	}
}
