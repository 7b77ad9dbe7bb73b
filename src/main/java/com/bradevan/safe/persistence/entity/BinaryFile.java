/*
 * Stores an uploaded file's name, type and raw bytes inside the document itself.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * An uploaded file stored in the database.
 */
@Getter
@Setter
public class BinaryFile extends BaseEntity {

	private String fileName;

	private String fileType;

	private byte[] data;

}
