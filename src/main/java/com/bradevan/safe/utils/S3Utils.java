/*
 * Wraps S3 access for two buckets. The first is a configured bucket of incoming webhook payloads,
 * which can be listed, read oldest first and deleted key by key. The second is a fixed upload
 * bucket for attachments, which can be written to and read through short-lived presigned GET URLs.
 * The @PostConstruct method loads the webhook bucket name and the shared static credentials from
 * the Environment. Every method builds its S3 client from those credentials, so none works before
 * that method has run, including the static ones called without an instance.
 */
package com.bradevan.safe.utils;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.bradevan.safe.vos.Attachment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class S3Utils {

    @Autowired
    private Environment env;

    private String bucketName;
    private static String uploadBucket = "kendis-uploads";
    /**
     * Static so the static upload and URL methods can use it; S3UtilsPost sets it.
     */
    private static AWSCredentials credentails;
    private static final Logger LOGGER = LoggerFactory.getLogger(S3Utils.class);

    @PostConstruct
    public void S3UtilsPost() {
        bucketName = env.getProperty("aws.s3.jira.webhook.bucket");
        credentails = new BasicAWSCredentials(env.getProperty("aws.accessKey"),
                env.getProperty("aws.secretKey"));
    }

    /**
     * Lists at most size keys, which S3 returns in key order, then sorts only that page by
     * last-modified time and downloads each object as a string. The result therefore holds at most
     * size payloads, oldest first among those fetched.
     */
    public List<String> getWebhookData(int size) {
        List<String> webhooks = new ArrayList<>();
        TransferManager tm = new TransferManager(credentails);

        ListObjectsRequest listReq = new ListObjectsRequest();
        listReq.setBucketName(bucketName);
        listReq.setMaxKeys(size);

        List<S3ObjectSummary> s3ObjectSummaries = tm.getAmazonS3Client().listObjects(listReq).getObjectSummaries();

        s3ObjectSummaries.sort(new Comparator<S3ObjectSummary>() {
            @Override
            public int compare(S3ObjectSummary o1, S3ObjectSummary o2) {
                // Ascending lastModified, so the oldest payload of the page comes first in the
                // result.
                return o1.getLastModified().compareTo(o2.getLastModified());
            }
        });

        for(S3ObjectSummary s3ObjectSummary : s3ObjectSummaries) {
            S3Object object = tm.getAmazonS3Client().getObject(bucketName, s3ObjectSummary.getKey());
            InputStream objectData = object.getObjectContent();
            webhooks.add(convertStreamToString(objectData));
        }
        return webhooks;

    }

    /*
        To upload a new file to amazon s3 server.
     */
    public static void uploadFile(Attachment attachment) {
        try {
            String existingBucketName = uploadBucket;
            String fileName = attachment.getFilename();

            // The object key is the file name up to its first dot, then "-", then the old
            // filepath, and it is written back into the attachment so the caller sees the stored
            // key. Example: "report.v2.pdf" with filepath "123" gives "report-123". When the file
            // name is not valid, the filepath is used unchanged.
            if (PropertyValidator.isValid(fileName)) {
                if(fileName.contains(".")) {
                    fileName = fileName.substring(0,fileName.indexOf("."));
                }
                fileName = fileName +"-"+attachment.getFilepath();
                attachment.setFilepath(fileName);
            }

            ByteArrayInputStream inpuStream = new ByteArrayInputStream(attachment.getAttachmentData());
            TransferManager tm = new TransferManager(credentails);
            ObjectMetadata meta = new ObjectMetadata();;
            // The content type comes from the attachment's MIME type; the data is already held in
            // memory as a byte array.
            meta.setContentType(attachment.getMimeType());

            PutObjectRequest putObjectRequest = new PutObjectRequest(existingBucketName,
                    attachment.getFilepath(), inpuStream,meta);

            tm.getAmazonS3Client().putObject(putObjectRequest);

        } catch (Exception ex) {
            // Upload errors are logged and passed on to the caller.
            LOGGER.error("Error while sending email :"+StringUtils.getTraceString(ex));
            throw new RuntimeException(ex);
        }
    }

    /**
     * Signing is done locally from the static credentials without a request to S3, so a URL comes
     * back even for a key that does not exist.
     */
    public static String getSecureUrl(String schemaName, String fileName, boolean isProfile) throws Exception {

        AmazonS3Client s3 = new AmazonS3Client(credentails);
        Calendar calendar = Calendar.getInstance();
        // Presigned url expires after 5 minutes.
        calendar.add(Calendar.MINUTE, 5);

        URL url = null;
        url = s3.generatePresignedUrl(uploadBucket, fileName, calendar.getTime(), HttpMethod.GET);

        return url.toString();
    }

    /**
     * Deletes from the webhook bucket, not the upload bucket; S3 reports success even when the key
     * is absent.
     */
    public void deleteKey(String key) {
        TransferManager tm = new TransferManager(credentails);
        tm.getAmazonS3Client().deleteObject(bucketName, key);
    }

    /**
     * The \A delimiter matches only at the start of input, so one next() returns the whole stream,
     * and an empty stream gives an empty string; the Scanner decodes with the platform default
     * charset.
     */
    static String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
