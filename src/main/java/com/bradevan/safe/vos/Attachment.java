/*
 * Holds a file's metadata (names, path, types, size, thumbnail and sort order) beside the
 * BaseEntity fields.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.BaseEntity;

import org.springframework.data.annotation.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * An uploaded file or image. The content itself lives in GridFS under referenceKey; attachmentData
 * only carries it in memory.
 */
@Getter
@Setter
public class Attachment extends BaseEntity {
	private String filename;
	private String filepath;
	private String fileType;
	private String contentType;
	private String mimeType;
	private String referenceKey;
	private String thumbURL;
	private long filesize;
	private Boolean isImage;
	/**
	 * Lombok generates getIsImage for isImage and isImage for image; the two fields are set
	 * separately.
	 */
	private boolean image;
	private Double sequence;
	@Transient
	private byte[] attachmentData;
}
