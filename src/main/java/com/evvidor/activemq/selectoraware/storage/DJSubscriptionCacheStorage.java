/*
 * Contract for the selector cache store: init once, read every destination's set, and write one
 * destination's full set.
 */
package com.evvidor.activemq.selectoraware.storage;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public interface DJSubscriptionCacheStorage {
	void init() throws Exception;


	ConcurrentHashMap<String, Set<String>> readCache() throws Exception;


	void persistConsumerSubscription(String destinationName,
			Set<String> selectors) throws Exception;
}
