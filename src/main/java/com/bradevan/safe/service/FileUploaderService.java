/*
 * Declares storing an uploaded file, loading it by id and deleting it by id.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.BinaryFile;

import org.springframework.web.multipart.MultipartFile;

public interface FileUploaderService {
	BinaryFile uploadPhoto(MultipartFile image) ;
    BinaryFile getImage(String id);
	boolean clearImage(String fileid);
}
