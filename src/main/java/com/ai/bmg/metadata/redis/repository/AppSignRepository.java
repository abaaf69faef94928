package com.ai.bmg.metadata.redis.repository;

import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * A tenant's appKey and secretKey, kept in the Redis hash bcof:appSign:&lt;TENANT_CODE&gt;.
 */
public class AppSignRepository {
	private final JedisPool pool;

	/**
	 * A null pool takes the default one on localhost:6379.
	 */
	public AppSignRepository(JedisPool pool) {
		this.pool = pool == null ? new JedisPool() : pool;
	}

	/**
	 * An empty map when the tenant has none.
	 */
	public Map<String, String> getAppSignInfo(String tenantCode) {
		try(Jedis jedis = pool.getResource()) {
			return jedis.hgetAll("bcof:appSign:" + tenantCode);
		}
	}
}
