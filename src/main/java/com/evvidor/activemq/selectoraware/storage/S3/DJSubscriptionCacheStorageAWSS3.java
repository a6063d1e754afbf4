package com.evvidor.activemq.selectoraware.storage.S3;

import com.evvidor.activemq.selectoraware.storage.DJSubscriptionCacheStorage;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Keeps one object a destination in an S3 bucket: the key is the URL-encoded qualified destination
 * name, the body its selectors, each URL-encoded and ended by a newline. Credentials and region come
 * from the AWS SDK's default chains; endpoint, when set, points at an S3-compatible server.
 */
public class DJSubscriptionCacheStorageAWSS3 implements DJSubscriptionCacheStorage {
	private static final Logger LOG = LoggerFactory
			.getLogger(DJSubscriptionCacheStorageAWSS3.class);
	private static final String UTF8 = "UTF-8";

	private String bucket = null;
	private String endpoint = null;
	private S3Client s3 = null;

	/**
	 * Throws when the bucket can't be reached, so the broker drops this storage.
	 */
	@Override
	public void init() throws Exception {
		S3ClientBuilder builder = S3Client.builder()
				.requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED);
		if (null != endpoint) builder.endpointOverride(URI.create(endpoint)).forcePathStyle(true);
		s3 = builder.build();
		s3.headBucket(b -> b.bucket(bucket));
		LOG.info("Using S3 bucket [{}] at [{}]", bucket, null == endpoint ? "AWS" : endpoint);
	}

	@Override
	public ConcurrentHashMap<String, Set<String>> readCache() throws Exception {
		ConcurrentHashMap<String, Set<String>> cache = new ConcurrentHashMap<String, Set<String>>();
		for (S3Object object : s3.listObjectsV2Paginator(b -> b.bucket(bucket)).contents()) {
			String body = s3.getObjectAsBytes(b -> b.bucket(bucket).key(object.key())).asUtf8String();
			String[] lines = body.split("\n", -1);
			Set<String> selectors = Collections.synchronizedSet(new HashSet<String>());
			for (int i = 0; i < lines.length - 1; i++) selectors.add(URLDecoder.decode(lines[i], UTF8));
			cache.put(URLDecoder.decode(object.key(), UTF8), selectors);
		}
		return cache;
	}

	@Override
	public void persistConsumerSubscription(String destinationName,
			Set<String> selectors) throws Exception {
		StringBuilder body = new StringBuilder();
		synchronized (selectors) {
			for (String selector : selectors) body.append(URLEncoder.encode(selector, UTF8)).append('\n');
		}
		String key = URLEncoder.encode(destinationName, UTF8);
		s3.putObject(b -> b.bucket(bucket).key(key), RequestBody.fromString(body.toString()));
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}
}
