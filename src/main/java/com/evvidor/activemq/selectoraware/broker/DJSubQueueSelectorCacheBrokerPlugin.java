/*
 * Installs a DJSubQueueSelectorCacheBroker in front of the given broker, passing it the storage
 * and sync interval set on this plugin. Storage must be set before installPlugin, because the
 * broker's constructor calls init on it at once. If no storage is set, that init call throws, the
 * broker catches it and runs from memory.
 */
package com.evvidor.activemq.selectoraware.broker;

import com.evvidor.activemq.selectoraware.storage.DJSubscriptionCacheStorage;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DJSubQueueSelectorCacheBrokerPlugin implements BrokerPlugin {
	private static final Logger LOG = LoggerFactory
			.getLogger(DJSubQueueSelectorCacheBrokerPlugin.class);
	
	DJSubscriptionCacheStorage cacheStorage = null;
	DJSubQueueSelectorCacheBroker selectorCacheBroker = null;
	/**
	 * Used unless a setter runs; the string default below does not change it on its own.
	 */
	private long syncInterval = 15000;
	
	private String readCacheInterval = "60000";
		
	
	public DJSubscriptionCacheStorage getCacheStorage() {
		return cacheStorage;
	}

	public void setCacheStorage(DJSubscriptionCacheStorage cacheStorage) {
		System.out.println("#PT# set cache storage");
		this.cacheStorage = cacheStorage;
		
	}
	public DJSubQueueSelectorCacheBrokerPlugin() {
		System.out.println("#PT# *DJSubQueueSelectorCacheBrokerPlugin*");
		LOG.info("#PT# *DJSubQueueSelectorCacheBrokerPlugin");
	}

	@Override
	public Broker installPlugin(Broker broker) throws Exception {
		LOG.info("installPlugin DJSubQueueSelectorCacheBrokerPlugin");
		selectorCacheBroker = new DJSubQueueSelectorCacheBroker(broker, cacheStorage, syncInterval);
		return selectorCacheBroker;
	}

	public DJSubQueueSelectorCacheBroker getSelectorCacheBroker() {
		return selectorCacheBroker;
	}

	public void setSelectorCacheBroker(
			DJSubQueueSelectorCacheBroker selectorCacheBroker) {
		this.selectorCacheBroker = selectorCacheBroker;
	}

	public long getSyncInterval() {
		return syncInterval;
	}

	/**
	 * Also passes the value to an installed broker, which applies it after its current sleep.
	 */
	public void setSyncInterval(long syncInterval) {
		this.syncInterval = syncInterval;
		if (null != selectorCacheBroker) selectorCacheBroker.setSyncInterval(this.syncInterval);
	}

	public String getReadCacheInterval() {
		return readCacheInterval;
	}

	public void setReadCacheInterval(String readCacheInterval) {
		this.readCacheInterval = readCacheInterval;
		// Non-numeric text throws here, after readCacheInterval has changed but before
		// syncInterval does.
		this.syncInterval = Long.parseLong(this.readCacheInterval);
		if (null != selectorCacheBroker)
			selectorCacheBroker.setSyncInterval(this.syncInterval);
	}

	
}
