/*
 * Stores uploaded multipart files as BinaryFile records holding the bytes, original name and
 * content type, and loads or deletes them by id.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.BinaryFile;
import com.bradevan.safe.persistence.repository.BinaryFileRepository;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileUploaderServiceImpl implements FileUploaderService{
	
	@Autowired
	BinaryFileRepository binaryFileRepository;
	
	@Override
	public BinaryFile uploadPhoto(MultipartFile multiPartFile) {
		BinaryFile newBinaryFile = new BinaryFile();
		try {
			newBinaryFile.setData(multiPartFile.getBytes());
			newBinaryFile.setFileName(multiPartFile.getOriginalFilename());
			newBinaryFile.setFileType(multiPartFile.getContentType());
			
			// Reassigns to the instance the repository returns, so the caller gets the saved
			// record.
			newBinaryFile = binaryFileRepository.save(newBinaryFile);
			
		} catch (IOException error) {
			// getBytes can throw a checked IOException; it is rethrown unchecked to fit the
			// interface signature.
			throw new RuntimeException(error);
		}
		return newBinaryFile;
    }

	@Override
	public BinaryFile getImage(String Id) {
		return binaryFileRepository.findById(Id);
    }
	
	@Override
	public boolean clearImage(String fileid) {		
		binaryFileRepository.delete(fileid);
		// True is returned unconditionally, so it does not report whether a record existed.
		return true;
	}
	
	
}
