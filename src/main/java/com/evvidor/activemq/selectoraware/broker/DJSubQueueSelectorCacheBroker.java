/*
 * Records, for each qualified destination name, the selectors its consumers use, and keeps that
 * map in step with a pluggable storage. addConsumer adds each consumer's selector under the
 * broker's lock, with a missing selector stored as TRUE, and writes that destination's whole set
 * to storage. A thread started in the constructor reloads storage into the map every syncInterval
 * ms. Reloads use putAll, so a stored set replaces the local set of the same destination, while
 * destinations known only locally stay. If storage init fails, the storage is dropped and the
 * broker works from memory alone.
 */
package com.evvidor.activemq.selectoraware.broker;

import com.evvidor.activemq.selectoraware.storage.DJSubscriptionCacheStorage;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.region.Subscription;
import org.apache.activemq.command.ConsumerInfo;
import org.apache.activemq.plugin.SubQueueSelectorCacheBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DJSubQueueSelectorCacheBroker extends SubQueueSelectorCacheBroker {
	private static final Logger LOG = LoggerFactory
			.getLogger(DJSubQueueSelectorCacheBroker.class);
	
	private ConcurrentHashMap<String, Set<String>> subSelectorCache = new ConcurrentHashMap<String, Set<String>>();
	private DJSubscriptionCacheStorage cacheStorage = null;
	/**
	 * Volatile because stop writes it on a caller's thread while the sync loop reads it.
	 */
	private volatile boolean running = true;
	private Thread syncThread = null;
	/**
	 * Read before each sleep, so a new value takes effect from the next pass.
	 */
	private long syncInterval = 60000;
	
	public DJSubQueueSelectorCacheBroker(Broker next, File persistFile) {
		super(next, persistFile);
	}
	
	public DJSubQueueSelectorCacheBroker(Broker next, DJSubscriptionCacheStorage cs, long syncInterval) {
		super(next, null);
		LOG.info("*Creating DJSubQueueSelectorCacheBroker");
		this.syncInterval = syncInterval;
		this.cacheStorage = cs;
		// On failure the storage becomes null, which syncCache and tryPersist check, so no later
		// call reaches the storage.
		try {
			cacheStorage.init();
		} catch (Exception e) {
			cacheStorage = null;
			LOG.error(e.getLocalizedMessage(), e);
		}
		// The first load runs before the constructor returns, not after the first interval.
		syncCache();
		syncThread = new Thread(this, "DJSelectorCacheSyncThread");
		syncThread.start();
	}
	
	@Override
	public void stop() throws Exception {
		running = false;
		if (null != syncThread) {
			// The interrupt ends the sleep, so the loop runs one last syncCache before it sees
			// running is false; join waits for it so no reload overlaps super.stop().
			syncThread.interrupt();
			syncThread.join();
		}
		super.stop();
	}
	
	@Override
	public Subscription addConsumer(ConnectionContext context, ConsumerInfo info)
			throws Exception {
		
		String destinationName = info.getDestination().getQualifiedName();
		String clientID = "unknown";
		if (null != info.getClientId()) clientID = info.getClientId();
		String endPointName = "unknown";
		if (null != info.getFrom() && null != info.getFrom().getName()) endPointName = info.getFrom().getName();
		String subscriptionName = "unknown";
		if (null != info.getSubscriptionName()) subscriptionName = info.getSubscriptionName();
		// Looked up again for every consumer.
		String hostname = getLocalHostname();
		LOG.info("DJCaching consumer consumerID [{}], clientID [{}] fromEnd[{}] subscription[{}] on a {}", 
				info.getConsumerId(), clientID, endPointName, subscriptionName, destinationName);
		String selector = info.getSelector();
		if (selector == null) {
			selector = "TRUE";
			LOG.info("TRUE Selector for: " + destinationName);
		}
		// A new set enters the map only through syncNewConsumer, so a skipped consumer leaves no
		// entry.
		// The lock spans the read and the put, so no other consumer or sync comes between them.
		synchronized (this) {
			// An existing set is the one already in the map, so adding to it changes the cache in
			// place.
			Set<String> selectors = subSelectorCache.get(destinationName);
			if (selectors == null) {
				selectors = Collections.synchronizedSet(new HashSet<String>());
			}
			// Selector-less consumers on "Selector" queues from clients on this host are not cached
			if ("TRUE" == selector &&
					null != destinationName && destinationName.startsWith("queue://Selector") && clientID.startsWith("ID:"+hostname)) {
				LOG.info("Skipping TRUE Selector for: " + destinationName + " client: " + clientID);
			} else {
				// A repeated selector leaves the set unchanged, but the set is still written to
				// storage again.
				selectors.add(selector);
				syncNewConsumer(destinationName, selectors);
			}
		}
		
		return super.addConsumer(context, info);
	}
	
	
	private void syncNewConsumer(String destinationName, Set<String> selectors) {
		LOG.info("DJ Syncing New Consumer: " + destinationName);
		// The monitor is reentrant, so this also works when called from inside addConsumer's lock.
		synchronized (this) {
			subSelectorCache.put(destinationName, selectors);
			// Storage is written under the lock, so a slow write holds up other consumer adds and
			// reloads.
			tryPersist(destinationName, selectors);
		}
		
	}
	
	/**
	 * Writes the destination's full selector set; errors are only logged, so a storage fault never
	 * fails the consumer add.
	 */
	private void tryPersist(String destinationName, Set<String> selectors) {
		if (null == cacheStorage) return;
		try {
			LOG.info("*Persisting cache storage: " + destinationName + " selectors: " + selectors.size());
			cacheStorage.persistConsumerSubscription(destinationName, selectors);
			LOG.info("Persisted cache storage");
		} catch (Exception e) {
			LOG.error(e.getLocalizedMessage(), e);
		}
	}
	
	String getLocalHostname() {
		String hostname = "unknown";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		return hostname;
	}
	
	/**
	 * An unknown destination gets a fresh empty set that is not put in the map.
	 */
	public Set<String> getSelector(String destination) {
		Set<String> selectors =  subSelectorCache.get(destination);
		if (null == selectors) selectors = new HashSet<String>();
		return selectors;
		
	}


	private void syncCache() {
		if (null == cacheStorage) {
			LOG.warn("NOT syncing cache from plugin, as init failed.");
			return;
		}
		LOG.info("DJ Syncing selector cache....");
		synchronized (this) {
			try {
				// If the read throws, the map keeps its current contents.
				ConcurrentHashMap<String, Set<String>> storageMap = cacheStorage.readCache();
				subSelectorCache.putAll(storageMap);
				LOG.info("DJ Synced selector cache....");
			} catch (Exception e) {
				LOG.error(e.getLocalizedMessage(), e);
			}
		}
		
	}	
	
	/**
	 * Reloads from storage every syncInterval ms, e.g. 60000 gives one read a minute, until stop().
	 * The base constructor also starts a thread on this, before these fields are set; it ends here.
	 */
	public void run() {
		if (Thread.currentThread() != syncThread) return;
		while (running) {
			LOG.debug("Sleeping for ms: " + syncInterval);
			// An interrupt only ends the sleep early; running alone ends the loop.
			try {Thread.sleep(syncInterval);} catch (InterruptedException e){}
			syncCache();
		}
	}


	public DJSubscriptionCacheStorage getCacheStorage() {
		return cacheStorage;
	}


	public void setCacheStorage(DJSubscriptionCacheStorage cacheStorage) {
		this.cacheStorage = cacheStorage;
	}


	public ConcurrentHashMap<String, Set<String>> getSubSelectorCache() {
		return subSelectorCache;
	}


	public void setSubSelectorCache(
			ConcurrentHashMap<String, Set<String>> subSelectorCache) {
		this.subSelectorCache = subSelectorCache;
	}


	public long getSyncInterval() {
		return syncInterval;
	}


	public void setSyncInterval(long syncInterval) {
		this.syncInterval = syncInterval;
	}
}
