/*
 * Tests a broker plug-in that keeps the selectors of consumers on virtual-topic queues, running an
 * embedded ActiveMQ broker with S3Proxy over an in-memory jclouds blob store on the loopback
 * address. The proxy starts once per class, each test gets a fresh bucket in the shared blob
 * store, and startBroker builds the plug-in, optionally giving it S3 storage aimed at the proxy's
 * port. Tests subscribe and close consumers, publish to VirtualTopic.Orders and check which
 * message a queue yields first, or read the bucket through a separately initialized storage. The
 * broker started by a test is stopped after it.
 */
package com.evvidor.activemq.selectoraware.broker;

import static org.junit.Assert.*;

import com.evvidor.activemq.selectoraware.storage.DJSubscriptionCacheStorage;
import com.evvidor.activemq.selectoraware.storage.S3.DJSubscriptionCacheStorageAWSS3;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.region.DestinationInterceptor;
import org.apache.activemq.broker.region.virtual.VirtualDestination;
import org.apache.activemq.broker.region.virtual.VirtualDestinationInterceptor;
import org.apache.activemq.broker.region.virtual.VirtualTopic;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ConsumerInfo;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the plug-in in an embedded broker, with S3Proxy on 127.0.0.1 standing in for AWS S3.
 */
public class DJSubQueueSelectorCacheBrokerPluginTest {
	/**
	 * These names follow the Consumer.<name>.<virtual topic> pattern, so messages sent to topic
	 * VirtualTopic.Orders are forwarded to these queues.
	 */
	private static final String A = "Consumer.A.VirtualTopic.Orders";
	private static final String B = "Consumer.B.VirtualTopic.Orders";
	private static final String C = "Consumer.C.VirtualTopic.Orders";
	private static S3Proxy s3Proxy;
	private static BlobStore blobStore;
	/**
	 * Static counter, so each test in the run gets a new bucket name and sees no selectors left by
	 * earlier tests.
	 */
	private static int buckets = 0;
	private String bucket;
	private BrokerService broker;
	private Connection connection;

	@BeforeClass
	public static void startS3Proxy() throws Exception {
		// Set as JVM-wide properties before any storage is built, so that code reading these
		// properties finds them.
		System.setProperty("aws.accessKeyId", "identity");
		System.setProperty("aws.secretAccessKey", "credential");
		System.setProperty("aws.region", "us-east-1");
		// The transient provider keeps blobs in memory; the same store serves the proxy and the
		// test's own bucket creation.
		blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
		// Port 0 lets the OS choose a free port, which storage() later reads back through getPort.
		s3Proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:0")).build();
		s3Proxy.start();
		while (!"STARTED".equals(s3Proxy.getState())) Thread.sleep(10);
	}

	@AfterClass
	public static void stopS3Proxy() throws Exception {
		s3Proxy.stop();
	}

	@Before
	public void createBucket() {
		// Pre-increment, so the first test uses "bucket1".
		bucket = "bucket" + ++buckets;
		blobStore.createContainerInLocation(null, bucket);
	}

	@After
	public void stopBroker() throws Exception {
		// A new instance is made for each test, so broker is null when the test never called
		// startBroker.
		if (null != broker) broker.stop();
	}

	/**
	 * With init false the storage is only configured; the storage test expects init to throw for a
	 * bucket that was never created.
	 */
	private DJSubscriptionCacheStorageAWSS3 storage(String bucket, boolean init) throws Exception {
		DJSubscriptionCacheStorageAWSS3 storage = new DJSubscriptionCacheStorageAWSS3();
		storage.setBucket(bucket);
		storage.setEndpoint("http://127.0.0.1:" + s3Proxy.getPort());
		if (init) storage.init();
		return storage;
	}

	/**
	 * Queues passed in are created at start, so the virtual topic already has those queues to
	 * forward to before any consumer exists.
	 */
	private DJSubQueueSelectorCacheBrokerPlugin startBroker(boolean withStorage, String readCacheInterval, String... queues) throws Exception {
		DJSubQueueSelectorCacheBrokerPlugin plugin = new DJSubQueueSelectorCacheBrokerPlugin();
		if (withStorage) plugin.setCacheStorage(storage(bucket, false));
		plugin.setReadCacheInterval(readCacheInterval);
		VirtualTopic topic = new VirtualTopic();
		// ">" matches every topic, so every topic is treated as a virtual topic.
		topic.setName(">");
		// Selector-aware forwarding sends a message to a queue only if it matches that queue's
		// selectors; the first test shows a closed consumer's selector still filters.
		topic.setSelectorAware(true);
		VirtualDestinationInterceptor interceptor = new VirtualDestinationInterceptor();
		interceptor.setVirtualDestinations(new VirtualDestination[] { topic });
		ActiveMQDestination[] destinations = new ActiveMQDestination[queues.length];
		for (int i = 0; i < queues.length; i++) destinations[i] = new ActiveMQQueue(queues[i]);
		broker = new BrokerService();
		broker.setPersistent(false);
		// Without a JMX connector the test opens no management port.
		broker.getManagementContext().setCreateConnector(false);
		broker.setPlugins(new BrokerPlugin[] { plugin });
		broker.setDestinationInterceptors(new DestinationInterceptor[] { interceptor });
		broker.setDestinations(destinations);
		// Port 0 again; connect() reads the real URI from the first connector.
		broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		connection = connect();
		// Started so that consumers created on this connection receive messages.
		connection.start();
		return plugin;
	}

	private Connection connect() throws Exception {
		return new ActiveMQConnectionFactory(broker.getTransportConnectors().get(0).getConnectUri()).createConnection();
	}

	/**
	 * The consumer is closed at once: only its registration and selector matter, and closing
	 * checks that the selector outlives it.
	 */
	private void subscribe(Connection c, String queue, String selector) throws Exception {
		Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createConsumer(session.createQueue(queue), selector).close();
	}

	/** Sends a message a color to topic VirtualTopic.Orders; returns the color of the first one on the queue. */
	private String firstColorOn(String queue, String... colors) throws Exception {
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = session.createProducer(session.createTopic("VirtualTopic.Orders"));
		for (String color : colors) {
			Message message = session.createMessage();
			message.setStringProperty("color", color);
			producer.send(message);
		}
		// Messages are sent in order, so the first one received is the first one the queue
		// accepted; null after 5000 ms without one.
		Message first = session.createConsumer(session.createQueue(queue)).receive(5000);
		return null == first ? null : first.getStringProperty("color");
	}

	private static Set<String> set(String... selectors) {
		return new HashSet<String>(Arrays.asList(selectors));
	}

	@Test
	public void selectorOfClosedConsumerKeepsRoutingAndReachesTheBucket() throws Exception {
		// A 60000 ms interval means no periodic sync runs, so the bucket must already hold the
		// selector right after subscribe returns.
		startBroker(true, "60000");
		subscribe(connection, A, "color='red'");
		assertEquals(set("color='red'"), storage(bucket, true).readCache().get("queue://" + A));
		// "blue" is sent first, so receiving "red" shows the queue dropped the non-matching
		// message.
		assertEquals("red", firstColorOn(A, "blue", "red"));
	}

	@Test
	public void addConsumerRecordsSelectorsInMemoryWithoutStorage() throws Exception {
		// No storage: selectors live only in memory, and a null selector is recorded as "TRUE".
		DJSubQueueSelectorCacheBroker cache = startBroker(false, "60000").getSelectorCacheBroker();
		subscribe(connection, A, null);
		subscribe(connection, "Selector.Q", null);
		assertEquals(set("TRUE"), cache.getSelector("queue://" + A));
		// The same null-selector subscribe leaves Selector.Q empty from this connection, yet
		// records "TRUE" from the connection with client ID "other"; an unknown queue gives an
		// empty set, not null.
		assertEquals(set(), cache.getSelector("queue://Selector.Q"));
		Connection other = connect();
		other.setClientID("other");
		subscribe(other, "Selector.Q", null);
		assertEquals(set("TRUE"), cache.getSelector("queue://Selector.Q"));
		assertEquals(set(), cache.getSelector("queue://Unknown"));
	}

	@Test
	public void readCacheIntervalSetsTheSyncInterval() throws Exception {
		DJSubQueueSelectorCacheBrokerPlugin plugin = startBroker(false, "30000");
		assertEquals(30000, plugin.getSelectorCacheBroker().getSyncInterval());
		// Changing the interval after start updates the running cache broker; non-numeric text
		// throws NumberFormatException.
		plugin.setReadCacheInterval("20000");
		assertEquals(20000, plugin.getSelectorCacheBroker().getSyncInterval());
		assertThrows(NumberFormatException.class, () -> plugin.setReadCacheInterval("soon"));
	}

	@Test(timeout = 30000)
	public void brokerStopReturns() throws Exception {
		startBroker(true, "60000");
		broker.stop();
	}

	@Test
	public void storageRoundTripsSetsAndRefusesMissingBucket() throws Exception {
		// Newline, quotes, percent, slashes, plus and spaces must survive the stored format
		// unchanged.
		Set<String> odd = set("a = 'x\ny'", "b LIKE '%//+ %'", "TRUE");
		// Each call uses a new storage instance, so the values come back through the bucket, not
		// through in-memory state.
		storage(bucket, true).persistConsumerSubscription("queue://" + A, odd);
		storage(bucket, true).persistConsumerSubscription("topic://T", set("c=1"));
		Map<String, Set<String>> cache = storage(bucket, true).readCache();
		assertEquals(2, cache.size());
		assertEquals(odd, cache.get("queue://" + A));
		assertEquals(set("c=1"), cache.get("topic://T"));
		assertThrows(Exception.class, () -> storage("missing", true));
	}

	@Test
	public void storedSelectorsRouteAtStartAndAfterEachSync() throws Exception {
		// Written before the broker starts, so the plug-in must load it at start; C's selector is
		// written later.
		storage(bucket, true).persistConsumerSubscription("queue://" + B, set("color='green'"));
		startBroker(true, "200", B, C);
		assertEquals("green", firstColorOn(B, "yellow", "green"));
		storage(bucket, true).persistConsumerSubscription("queue://" + C, set("color='blue'"));
		// At a 200 ms interval, 1500 ms allows about seven syncs to pick up C's selector.
		Thread.sleep(1500);
		assertEquals("blue", firstColorOn(C, "yellow", "blue"));
	}

	@Test(timeout = 30000)
	public void selectorAddedDuringASyncKeepsTheSyncedOnes() throws Exception {
		DJSubQueueSelectorCacheBroker cache = startBroker(false, "100").getSelectorCacheBroker();
		ConcurrentHashMap<String, Set<String>> stored = new ConcurrentHashMap<String, Set<String>>();
		stored.put("queue://" + A, Collections.synchronizedSet(set("color='green'")));
		CountDownLatch reading = new CountDownLatch(1), release = new CountDownLatch(1);
		// Replaces the storage after start with one whose readCache pauses until released, so a
		// selector can be added in the middle of a sync.
		cache.setCacheStorage(new DJSubscriptionCacheStorage() {
			public void init() {}
			public ConcurrentHashMap<String, Set<String>> readCache() throws Exception {
				reading.countDown();
				release.await();
				return new ConcurrentHashMap<String, Set<String>>(stored);
			}
			public void persistConsumerSubscription(String destinationName, Set<String> selectors) {
				stored.put(destinationName, selectors);
			}
		});
		// Waits until a sync is inside readCache.
		reading.await();
		ConsumerInfo info = new ConsumerInfo();
		info.setDestination(new ActiveMQQueue(A));
		info.setSelector("color='blue'");
		Thread add = new Thread(() -> {
			try {
				cache.addConsumer(new ConnectionContext(), info);
			} catch (Exception e) {
			}
		});
		add.start();
		while (Thread.State.BLOCKED != add.getState()) Thread.sleep(10);
		release.countDown();
		add.join();
		// Both the synced green selector and the concurrently added blue one must remain, so the
		// sync result may not overwrite the addition.
		assertEquals(set("color='green'", "color='blue'"), cache.getSelector("queue://" + A));
	}
}
