/*
 * Keeps a set of account IDs as a JSON array in one fixed S3 object, and lets callers read the
 * set, add or remove one ID, or replace the whole set. Spring runs init once after injecting the
 * Environment, and init builds the shared static S3 client from configured keys and region. Every
 * static method uses that client, so none may run before the bean is initialised. Add, remove and
 * replace are synchronized on the class, so calls from this process don't interleave their
 * read-then-write steps; getActiveAccounts is not synchronized.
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
import org.springframework.stereotype.Component;

@Component
public class S3CacheUtil {
    private static final String BUCKET_NAME = "webhook-lambda-cache";
    private static final String FILE_KEY = "activeCache.json";
    /**
     * One shared mapper serves every static method, both to parse the stored list and to write
     * sets back as JSON arrays.
     */
    private static final ObjectMapper mapper = new ObjectMapper();


    @Autowired
    private Environment env;
    /**
     * Static so the static methods can reach it; it stays null until init has run, so any call
     * before then fails with a NullPointerException.
     */
    private static AmazonS3 s3Client;

    /**
     * Runs once after env is injected; the region falls back to us-east-1 when aws.region is
     * unset, but the two key properties have no default.
     */
    @PostConstruct
    public void init() {
        // 1. Create BasicAWSCredentials
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(
                env.getProperty("sqs.aws.accessKey"),
                env.getProperty("sqs.aws.secretKey")
        );

        // 2. Inject these statically, so other static methods can use them
        s3Client = AmazonS3ClientBuilder.standard()
                .withRegion(env.getProperty("aws.region", "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .build();
    }


    /**
     * Downloads the whole object, reads it as text and parses it as a JSON list; duplicate IDs in
     * the file collapse to one. The returned HashSet is a fresh copy, so callers may change it
     * without touching S3. A missing object or malformed JSON surfaces as the thrown exception.
     */
    public static Set<String> getActiveAccounts() throws Exception {
        S3Object s3Object = s3Client.getObject(BUCKET_NAME, FILE_KEY);
        String json = IOUtils.toString(s3Object.getObjectContent());

        List<String> list = mapper.readValue(json, List.class);
        return new HashSet<>(list);
    }

    /**
     * Read-modify-write: fetches the current set, adds the ID (no change if it is already there)
     * and overwrites the object. Example: a stored ["a"] with blockAccount("b") is written back as
     * a, b in HashSet order.
     */
    public static synchronized void blockAccount(String almAccountId) throws Exception {
        Set<String> accounts = getActiveAccounts();
        accounts.add(almAccountId);

        // The whole object is replaced, and the written order follows the HashSet, not the order
        // in which IDs were added.
        String updatedJson = mapper.writeValueAsString(accounts);
        s3Client.putObject(new PutObjectRequest(BUCKET_NAME, FILE_KEY,
                new java.io.ByteArrayInputStream(updatedJson.getBytes(StandardCharsets.UTF_8)),
                null));
    }

    /**
     * Same cycle as blockAccount but removes the ID; removing an absent ID still rewrites the
     * object with the unchanged set.
     */
    public static synchronized void unblockAccount(String almAccountId) throws Exception {
        Set<String> accounts = getActiveAccounts();
        accounts.remove(almAccountId);

        String updatedJson = mapper.writeValueAsString(accounts);
        s3Client.putObject(new PutObjectRequest(BUCKET_NAME, FILE_KEY,
                new java.io.ByteArrayInputStream(updatedJson.getBytes(StandardCharsets.UTF_8)),
                null));
    }

    public static void main(String v[]) throws Exception {
        Environment env = new StandardEnvironment();
    }

    /**
     * Overwrites the object without reading it first, so any stored ID missing from accountIds is
     * dropped. Duplicates collapse, an empty list writes [], and null is rejected before anything
     * is sent.
     */
    public static synchronized void regenerateAccounts(List<String> accountIds) throws Exception {
        if (accountIds == null) throw new IllegalArgumentException("accountIds cannot be null");

        // Replace the entire file with the given accounts
        Set<String> uniqueAccounts = new HashSet<>(accountIds);

        String updatedJson = mapper.writeValueAsString(uniqueAccounts);
        s3Client.putObject(new PutObjectRequest(BUCKET_NAME, FILE_KEY,
                new java.io.ByteArrayInputStream(updatedJson.getBytes(StandardCharsets.UTF_8)),
                null));
    }

}
