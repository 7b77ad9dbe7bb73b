/*
 * Stores, fetches and deletes attachment bytes in MongoDB GridFS through the GridFsTemplate from
 * AppConfig.MongoConfig. storeData tags each file with a metadata key and the logged-in user's
 * tenant; retrieveData and removeData find files by that metadata key. These three catch every
 * exception, log it, and return false or null. uploadImageFromBase64 decodes a base64 or data-URL
 * image, stores it with filename and tenant metadata but no key, and returns the new GridFS id,
 * throwing on bad input.
 */
package com.bradevan.safe.utils;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSFile;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.vos.Attachment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class AttachmentUtils {

    private final static Logger LOGGER = LoggerFactory.getLogger(AttachmentUtils.class);

    public static boolean storeData(Attachment attachment, AppConfig.MongoConfig mongoConfig) {


        try {
            final DBObject metaData = new BasicDBObject();
            metaData.put("key", attachment.getReferenceKey());
            // Requires a logged-in user in the user context; failures here end in the catch and a
            // false result.
            metaData.put("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant());
            final InputStream stream = new ByteArrayInputStream(attachment.getAttachmentData());
            mongoConfig.gridFsTemplate().store(stream, attachment.getFilename(),
                    attachment.getContentType(), metaData).toString();
            return true;
        } catch (final Exception ex) {
            LOGGER.error("Error while sending email :" + StringUtils.getTraceString(ex));
            return false;
        }
    }

    public static byte[] retrieveData(String key, AppConfig.MongoConfig mongoConfig) {
        try {

            final List<GridFSDBFile> gridFsFiles = mongoConfig.gridFsTemplate()
                    .find(new Query(Criteria.where("metadata.key").is(key)));
            // Only the first matching file is read; an empty match list throws inside the try and
            // so also yields null.
            if (gridFsFiles == null) {
                return null;
            }

            final InputStream is = gridFsFiles.get(0).getInputStream();
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies the stream in 1 KB chunks until read returns -1, giving the full file
            // contents.
            for (int len; (len = is.read(buffer)) != -1;) {
                outputStream.write(buffer, 0, len);
            }
            return outputStream.toByteArray();

        } catch (final Exception ex) {
            LOGGER.error("Error while retrieving attachment: " + StringUtils.getTraceString(ex));
            return null;
        }
    }

    public static boolean removeData(String key, AppConfig.MongoConfig mongoConfig) {
        try {
            mongoConfig.gridFsTemplate()
                    .delete(new Query(Criteria.where("metadata.key").is(key)));
            return true;
        } catch (final Exception ex) {
            LOGGER.error("Error while removing attachment :" + StringUtils.getTraceString(ex));
            return false;
        }
    }

    public static String uploadImageFromBase64(String base64Data, String filename, AppConfig.MongoConfig mongoConfig) throws Exception {
        if (!PropertyValidator.isValid(base64Data)) {
            throw new IllegalArgumentException("Base64 data is required");
        }
        
        // Extract content type and base64 content
        String contentType = "image/png"; // default content type
        String base64Content = base64Data;
        
        // A data URL such as "data:image/jpeg;base64,AAAA" yields content type "image/jpeg" (from
        // "image/" up to ";") and content "AAAA"; input with more than one comma is decoded whole.
        if (base64Data.contains(",")) {
            String[] parts = base64Data.split(",");
            if (parts.length == 2) {
                String header = parts[0];
                if (header.contains("image/")) {
                    int start = header.indexOf("image/");
                    int end = header.indexOf(";", start);
                    if (end > start) {
                        contentType = header.substring(start, end);
                    }
                }
                base64Content = parts[1];
            }
        }
        
        // Decode base64 to bytes
        byte[] imageBytes = Base64.getDecoder().decode(base64Content);
        
        // Create input stream from bytes
        InputStream inputStream = new ByteArrayInputStream(imageBytes);
        
        // Create metadata
        DBObject metaData = new BasicDBObject();
        metaData.put("filename", filename);
        // Tenant is added only when both the user context and its logged-in user are valid, so
        // uploads without a user still succeed.
        if (PropertyValidator.isValid(UserContextUtil.getUserContext()) && 
            PropertyValidator.isValid(UserContextUtil.getUserContext().getLoggedInUser())) {
            metaData.put("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant());
        }
        
        // Store the image
        GridFSFile gridFSFile = mongoConfig.gridFsTemplate().store(inputStream, filename, contentType, metaData);
        
        LOGGER.info("Successfully uploaded base64 image to MongoDB GridFS: {} with ID: {}", filename, gridFSFile.getId().toString());
        // Returns the GridFS object id as text; decode or store errors propagate to the caller.
        return gridFSFile.getId().toString();
    }
}
