package com.product.component;

import com.calnotor.redis.component.FtJedisPool;
import com.product.model.ServiceSession;
import com.product.util.SpringBeanFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

/**
 * Reads data-range id sets from Redis, keyed by the session's data range id. Each lookup returns
 * an empty list when the key is absent, the set is empty, or a Redis call throws.
 */
public class AuthorityBaseServiceImpl {

	private static Logger log = Logger.getLogger(AuthorityBaseServiceImpl.class);

	public List<String> getDataRangeCategory(ServiceSession serviceSession){

	    FtJedisPool jedisPool = (FtJedisPool) SpringBeanFactory.getBean("jedisPool");
		Jedis jedis = jedisPool.getResource();

		List<String> cidList =new ArrayList<String>();

		try {
			String key = "datarangecategoryref:" +serviceSession.getDataRangeId();
			if (jedis.exists(key)) {
				Set<String> cidSets = jedis.smembers(key);
				if (!cidSets.isEmpty()) {
					cidList.addAll(cidSets);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e.getCause());
		}finally {
			// Returns the connection to the pool on both the success and the failure path.
			jedis.close();
		}

		return cidList;
	}

	public List<String> getDataRangeBusiCompany(ServiceSession serviceSession){

	    FtJedisPool jedisPool = (FtJedisPool) SpringBeanFactory.getBean("jedisPool");
		Jedis jedis = jedisPool.getResource();

		List<String> oidList =new ArrayList<String>();

		try {
			String key = "datarangebusicompanyref:" +serviceSession.getDataRangeId();
			if (jedis.exists(key)) {
				Set<String> oidSets = jedis.smembers(key);
				if (!oidSets.isEmpty()) {
					oidList.addAll(oidSets);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e.getCause());
		}finally {
			jedis.close();
		}

		return oidList;
	}

	public List<String> getDataRangeShop(ServiceSession serviceSession){

	    FtJedisPool jedisPool = (FtJedisPool) SpringBeanFactory.getBean("jedisPool");
		Jedis jedis = jedisPool.getResource();

		List<String> oidList =new ArrayList<String>();

		try {
			String key = "datarangeshopref:" +serviceSession.getDataRangeId();
			if (jedis.exists(key)) {
				Set<String> oidSets = jedis.smembers(key);
				if (!oidSets.isEmpty()) {
					oidList.addAll(oidSets);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e.getCause());
		}finally {
			jedis.close();
		}

		return oidList;
	}

	public List<String> getDataRangeShopCode(ServiceSession serviceSession){

	    FtJedisPool jedisPool = (FtJedisPool) SpringBeanFactory.getBean("jedisPool");
		Jedis jedis = jedisPool.getResource();

		List<String> oidList =new ArrayList<String>();
		List<String> shopcodeList =new ArrayList<String>();

		try {
			// Uses the same key as getDataRangeShop, so the shop codes come from the same id set.
			String key = "datarangeshopref:" +serviceSession.getDataRangeId();
			if (jedis.exists(key)) {
				Set<String> oidSets = jedis.smembers(key);
				if (!oidSets.isEmpty()) {
					oidList.addAll(oidSets);
				}

				if (oidList.size() > 0){
					// Batches one HGET per shop id into a single round trip instead of one call
					// per id.
					Pipeline pipeline = jedis.pipelined();
					List<Response<String>> list=new ArrayList<Response<String>>();
					for (String rid : oidList) {
						list.add(pipeline.hget("shop:" + rid,"shopCode"));
					}
					// Response values can only be read after sync; calling get before it throws.
					pipeline.sync();

					for (Response<String> rep : list) {
						// Order follows oidList. A shop hash without a shopCode field adds a null
						// entry.
						shopcodeList.add(rep.get());
					}
				}


			}
		} catch (Exception e) {
			log.error(e.getMessage(),e.getCause());
		}finally {
			jedis.close();
		}

		return shopcodeList;
	}

    public List<String> getDataRangeOrg(ServiceSession serviceSession){

        FtJedisPool jedisPool = (FtJedisPool) SpringBeanFactory.getBean("jedisPool");
        Jedis jedis = jedisPool.getResource();

        List<String> oidList =new ArrayList<String>();

        try {
            String key = "datarangeorgref:" +serviceSession.getDataRangeId();
            if (jedis.exists(key)) {
                Set<String> oidSets = jedis.smembers(key);
                if (!oidSets.isEmpty()) {
                    oidList.addAll(oidSets);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(),e.getCause());
        }finally {
            jedis.close();
        }

        return oidList;
    }
}
