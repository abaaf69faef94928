package com.ai.bmg.metadata.redis.repository;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Keeps the tenant code of each used sign (bcof:sign:&lt;SIGN&gt;) and of each issued token
 * (bcof:token:&lt;TOKEN&gt;) in Redis for a given number of seconds, on localhost:6379.
 */
public class AppTokenRepository {
	private final JedisPool pool = new JedisPool();

	public void saveSignInfo(String sign, String tenantCode, long seconds) {
		save("bcof:sign:" + sign, tenantCode, seconds);
	}

	public String getSignValue(String sign) {
		return get("bcof:sign:" + sign);
	}

	public void saveAppTokenInfo(String token, String tenantCode, long seconds) {
		save("bcof:token:" + token, tenantCode, seconds);
	}

	/**
	 * Null once the token has expired or was never issued.
	 */
	public String getAppToken(String token) {
		return get("bcof:token:" + token);
	}

	private void save(String key, String tenantCode, long seconds) {
		try(Jedis jedis = pool.getResource()) {
			jedis.setex(key, seconds, tenantCode);
		}
	}

	private String get(String key) {
		try(Jedis jedis = pool.getResource()) {
			return jedis.get(key);
		}
	}
}
