package com.evvidor.activemq.selectoraware.storage.S3;

import com.evvidor.activemq.selectoraware.storage.DJSubscriptionCacheStorage;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method does nothing and init never throws, so the broker keeps this storage; readCache
 * returns null.
 */
public class DJSubscriptionCacheStorageAWSS3 implements DJSubscriptionCacheStorage {
	private static final Logger LOG = LoggerFactory
			.getLogger(DJSubscriptionCacheStorageAWSS3.class);

	@Override
	public void init() throws Exception {
		
	}

	@Override
	public ConcurrentHashMap<String, Set<String>> readCache() throws Exception {
		return null;
	}

	@Override
	public void persistConsumerSubscription(String queue,
			Set<String> subscriptions) throws Exception {
		
	}

}
