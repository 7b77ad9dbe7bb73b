/*
 * Keeps attachment bytes in GridFS through the gridFsTemplate of the supplied Mongo configuration.
 * Each stored file gets metadata holding the attachment's reference key and the logged-in user's
 * tenant. retrieveData and removeData both find files by that metadata key, so the reference key
 * given to storeData is the key later passed to them. Each method catches any exception, logs it,
 * and reports failure by returning false or null instead of throwing.
 */
package com.bradevan.safe.utils;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFSDBFile;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.vos.Attachment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Stores, retrieves and removes attachment data in GridFS.
 */
public class AttachmentUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(AttachmentUtils.class);

    /**
     * Store data boolean.
     *
     * @param attachment  the attachment
     * @param mongoConfig the mongo config
     * @return the boolean
     */
    public static boolean storeData(Attachment attachment, AppConfig.MongoConfig mongoConfig) {


        try {
            // The tenant is read from the current user context; if that lookup fails, the
            // exception is caught below and storeData returns false.
            DBObject metaData = new BasicDBObject();
            metaData.put("key", attachment.getReferenceKey());
            metaData.put("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant());
            InputStream stream = new ByteArrayInputStream(attachment.getAttachmentData());

            Object fileID = mongoConfig.gridFsTemplate().store(stream, attachment.getFilename(), attachment.getContentType(), metaData);
            fileID.toString();

            return true;
        } catch (Exception ex) {
            LOGGER.error("Error while sending email :" + StringUtils.getTraceString(ex));
        }
        return false;
    }

    /**
     * Retrieve data byte [ ].
     *
     * @param key         the key
     * @param mongoConfig the mongo config
     * @return the byte [ ]
     */
    public static byte[] retrieveData(String key, AppConfig.MongoConfig mongoConfig) {

        try {

            // Matches the "key" entry that storeData put into the file metadata; when several
            // files share a key, only the first one returned is read.
            List<GridFSDBFile> list = mongoConfig.gridFsTemplate().
                    find(new Query(Criteria.where("metadata.key").is(key)));

            if (list == null) {
                return null;

            }

            InputStream inputStream = list.get(0).getInputStream();

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // Copies the stream in 1024-byte chunks until read returns -1; for example, a
            // 2500-byte file takes reads of 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];

            int len;

            while ((len = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }

            return byteArrayOutputStream.toByteArray();

        } catch (Exception ex) {
            LOGGER.error("Error while retrieving attachment: " + StringUtils.getTraceString(ex));
        }

        return null;
    }

    /**
     * Remove data boolean.
     *
     * @param key         the key
     * @param mongoConfig the mongo config
     * @return the boolean
     */
    public static boolean removeData(String key, AppConfig.MongoConfig mongoConfig) {
        try {

            // Deletes every GridFS file whose metadata key matches; true only means no exception
            // was thrown, including when nothing matched.
            mongoConfig.gridFsTemplate().
                    delete(new Query(Criteria.where("metadata.key").is(key)));
            return true;

        } catch (Exception ex) {
            LOGGER.error("Error while removing attachment :" + StringUtils.getTraceString(ex));
        }
        return false;

    }
}
