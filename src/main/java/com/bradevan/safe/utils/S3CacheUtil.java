/*
 * Keeps a set of account ids as a JSON array in one S3 object, with static methods to read the
 * set, add or remove one id, or replace the whole set. init, run as a PostConstruct hook once the
 * environment is injected, builds the shared static client from configured credentials and region,
 * and the static methods rely on it having run. Each single-id update reads the current set,
 * changes it and writes the full JSON back.
 */
package com.bradevan.safe.utils;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.util.IOUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;

public class S3CacheUtil {

    private static final String BUCKET_NAME = "webhook-lambda-cache";
    private static final String FILE_KEY = "activeCache.json";

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Static so the static methods can reach it; it is assigned only in init.
     */
    private static AmazonS3 s3Client;
    @Autowired
    private Environment env;
    
    @PostConstruct
    public void init() {
    	// Credentials come from the sqs.aws.accessKey and sqs.aws.secretKey properties, and the
    	// region defaults to us-east-1 when aws.region is unset.
    	BasicAWSCredentials awsCreds = new BasicAWSCredentials(env.getProperty("sqs.aws.accessKey"),
				env.getProperty("sqs.aws.secretKey"));

        s3Client = AmazonS3ClientBuilder.standard().
        		withRegion(env.getProperty("aws.region", "us-east-1")).
        		withCredentials(new AWSStaticCredentialsProvider(awsCreds)).
        		build();
    }
    
    /**
     * The stored JSON must be an array; it is copied into a new mutable HashSet, so duplicates
     * collapse and callers may change the result.
     */
    public static Set<String> getActiveAccounts() throws Exception {

        S3Object s3Object = s3Client.getObject(BUCKET_NAME, FILE_KEY);

        String json = IOUtils.toString(s3Object.getObjectContent());

        List<String> list = mapper.readValue(json, List.class);

        return new HashSet<>(list);
    }

    /**
     * Synchronized on the class lock so the read-modify-write steps of the three writers do not
     * interleave within one JVM.
     */
    public static synchronized void blockAccount(String almAccountId) throws Exception {

        Set<String> accounts = getActiveAccounts();

        // Adding an id that is already present leaves the set unchanged, but the object is still
        // rewritten.
        accounts.add(almAccountId);

        String updatedJson = mapper.writeValueAsString(accounts);

        // Replaces the whole object with the serialised set; the set's order in the JSON is
        // unspecified.
        s3Client.putObject(new PutObjectRequest(
                BUCKET_NAME,
                FILE_KEY,
                new ByteArrayInputStream(updatedJson.getBytes(StandardCharsets.UTF_8)),
                null
        ));
    }

    public static synchronized void unblockAccount(String almAccountId) throws Exception {

        Set<String> accounts = getActiveAccounts();

        // Removing an absent id is a no-op on the set, but the object is still rewritten.
        accounts.remove(almAccountId);

        String updatedJson = mapper.writeValueAsString(accounts);

        s3Client.putObject(new PutObjectRequest(
                BUCKET_NAME,
                FILE_KEY,
                new ByteArrayInputStream(updatedJson.getBytes(StandardCharsets.UTF_8)),
                null
        ));
    }

    public static void main(String[] args) throws Exception {

    	new StandardEnvironment();
    }

    /**
     * Overwrites the stored set with the given ids without reading the current contents. A null
     * list is rejected, and an empty list writes an empty array.
     */
    public static synchronized void regenerateAccounts(List<String> accountIds) throws Exception {

        if (accountIds == null) {
            throw new IllegalArgumentException("accountIds cannot be null");
        }

        // Remove duplicates
        Set<String> uniqueAccounts = new HashSet<>(accountIds);

        String updatedJson = mapper.writeValueAsString(uniqueAccounts);

        s3Client.putObject(new PutObjectRequest(
                BUCKET_NAME,
                FILE_KEY,
                new ByteArrayInputStream(updatedJson.getBytes(StandardCharsets.UTF_8)),
                null
        ));
    }

}
