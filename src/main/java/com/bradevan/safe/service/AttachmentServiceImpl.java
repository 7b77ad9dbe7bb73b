package com.bradevan.safe.service;

import com.mongodb.gridfs.GridFSFile;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AttachmentRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.AttachmentUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.Attachment;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.gridfs.GridFsOperations;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * This class is used as an implementation for storing, fetching and removing
 * attachments and their data
 */

@Component("AttachmentService")
@Transactional
public class AttachmentServiceImpl implements AttachmentService {

	/**
	 * Attachments are saved through attachmentRepository as metadata records. Their content is
	 * stored separately through AttachmentUtils, keyed by each attachment's reference key.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AttachmentServiceImpl.class);
	
	private AttachmentUtils attachmentUtils;

	/** Mongo DB Db Initilization */
	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	AttachmentRepository attachmentRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;
	
	@Autowired
	private CustomRepository customRepository;

	@Autowired
	private GridFsOperations gridFsOperations;

	/*********************************************************************************************************************************************************
	 * Creates an attachment object in the DB and setting flag if the object is an
	 * image
	 * 
	 * 
	 * @param imageList Image details
	 * @return Saved Image List
	 **********************************************************************************************************************************************************/

	@Override
	public List<Attachment> saveAttachmentasImage(List<Map<String, Object>> imageList) {

		List<Attachment> savedAttachments = new ArrayList<Attachment>();

		// Each image is saved as soon as it is built. If a later entry throws, the entries before
		// it have already been written.
		for (Map<String, Object> image : imageList) {
			Attachment newImage = new Attachment();
			// The "fileName", "fileType" and "contentType" values are cast straight to String. A
			// non-String value throws ClassCastException.
			newImage.setFilename((String) image.get("fileName"));
			newImage.setFileType((String) image.get("fileType"));
			// The sequence is set only when one is supplied. An unparsable value still reaches
			// setSequence, as null.
			if (PropertyValidator.isValid(image.get("sequence"))) {
				newImage.setSequence(getSequenceFromObject(image.get("sequence")));
			}

			String dataURL = (String) image.get("dataURL");

			// This keeps only the text after the first comma of a data URL, e.g.
			// "data:image/png;base64,iVBO" gives "iVBO". A value with no comma throws
			// ArrayIndexOutOfBoundsException, and a missing "dataURL" throws NullPointerException.
			String base64Image = dataURL.split(",")[1];
			// The basic decoder throws IllegalArgumentException on any character outside the
			// Base64 alphabet, including line breaks.
			byte[] imageBytes = Base64.getDecoder().decode(base64Image);

			// A missing "fileType" makes isImageType throw NullPointerException.
			if (isImageType(newImage.getFileType())) {
				newImage.setIsImage(true);
				newImage.setImage(true);
			}

			newImage.setContentType((String) image.get("contentType"));
			// The MIME type is taken from "fileType", not from "contentType".
			newImage.setMimeType((String) image.get("fileType"));

			// The random reference key is what fetchAttachmentData and removeAttachmentasImage
			// later use to find the stored content.
			newImage.setReferenceKey(UUID.randomUUID().toString());

			newImage.setAttachmentData(imageBytes);

			Attachment savedImage = attachmentRepository.save(newImage);
			savedAttachments.add(savedImage);

		}

		return savedAttachments;
	}

	/**
	 * Normalises a loosely typed sequence to Double. A Double is returned as is and an Integer is
	 * widened (3 gives 3.0). Anything else goes through toString, so Long 4 gives 4.0 and "2.5"
	 * gives 2.5. A null or unparsable value yields null, and a parse failure is also logged.
	 */
	private Double getSequenceFromObject(Object image) {

		if (image == null) {
			return null;
		}

		try {
			if (image instanceof Double) {
				return (Double) image;
			}

			if (image instanceof Integer) {
				return ((Integer) image).doubleValue();
			}

			String sequence = image.toString();
			return Double.parseDouble(sequence);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return null;
	}

	/*********************************************************************************************************************************************************
	 * Checks if the given input type is an image
	 * 
	 * 
	 * @param fileType Type of File
	 * @return Flag if it is an image or not
	 *
	 **********************************************************************************************************************************************************/

	private boolean isImageType(String fileType) {
		// This is a substring match, so "image/png" and "image/svg+xml" both count as images. A
		// null type throws NullPointerException.
		return fileType.contains("image");
	}

	/*********************************************************************************************************************************************************
	 * This is used to upload an attachment. It persists the file meta data and
	 * then writes the file content
	 *
	 * @param file
	 * @return Attachment - Saved file details
	 *********************************************************************************************************************************************************/
	@Override
	public Attachment uploadAttachmentForItem(final MultipartFile file) throws Exception {
		// Metadata is saved first so the attachment has an id and reference key before its content
		// is written.
		Attachment persistedAttachment;
		try {
			/* Persist the file meta data in Mongo DB */
			persistedAttachment = persistAttachmentObjects(file);
			/* Upload the file content in the Mongo DB */
			if (writeAttachmentData(persistedAttachment) == null) {
				throw new IllegalStateException("Attachment content could not be stored");
			}

		} catch (Exception e) {
			LOGGER.error("Error while saving the attachment data in the database", e);
			throw (e);
		}
		return persistedAttachment;
	}
	
	/*********************************************************************************************************************************************************
	 * This is used to update sequence of the attachments for an item. It also validates the
	 * input parameters and map the sequence values in a db call.
	 *
	 * @param sequencesForAttachments
	 * @param workSpaceId 
	 * @return Save flag
	 *********************************************************************************************************************************************************/
	@Override
	public boolean saveAttachmentSequences(List<Map<String, Object>> sequencesForAttachments, String workSpaceId) {

		// Null or empty input returns false before any lookup.
		if (!PropertyValidator.isValid(sequencesForAttachments)) {
			return false;
		}

		// Entries without an id are skipped. If an id repeats, the later entry's sequence wins.
		Map<String, Double> attachmentIdMap = createSeqByAttachmentIdMap(sequencesForAttachments);

		List<String> attachmentIds = new LinkedList<>(attachmentIdMap.keySet());

		// Ids with no stored attachment are dropped silently. The method returns false only when
		// none of them match.
		List<Attachment> attachments = attachmentRepository.findByIdIn(attachmentIds);

		if (!PropertyValidator.isValid(attachments)) {
			return false;
		}

		attachments.forEach(attachment -> attachment.setSequence(attachmentIdMap.get(attachment.getId())));

		List<Attachment> savedAttachments = attachmentRepository.save(attachments);

		// toMap throws IllegalStateException if two saved attachments share an id.
		Map<String, Attachment> attachmentMap = savedAttachments.stream()
				.collect(Collectors.toMap(Attachment::getId, attachment -> attachment));

		// The workspace keeps its own embedded copies of its attachments, so the new sequences are
		// copied onto them too. This lookup runs after the attachments are already saved. A
		// missing workspace therefore fails with NullPointerException after the sequences have
		// changed.
		WorkSpace workSpace = workSpaceRepository.findById(workSpaceId);

		workSpace.getAttachments().stream().filter(attachment -> attachmentMap.containsKey(attachment.getId()))
				.forEach(attachment -> attachment.setSequence(attachmentMap.get(attachment.getId()).getSequence()));

		workSpaceRepository.save(workSpace);

		return true;
	}
	
	/**
	 * Creates a map of input attachment id and sequence
	 * @param sequenceForAttachments
	 * @return
	 */
	private Map<String, Double> createSeqByAttachmentIdMap(List<Map<String, Object>> sequenceForAttachments) {
		Map<String, Double> seqByAttachmentId = new HashMap<>();
		
		// This returns an empty map, never null, for null or empty input.
		if (!PropertyValidator.isValid(sequenceForAttachments)) {
			return seqByAttachmentId;
		}
		
		sequenceForAttachments.forEach(map -> {
			if (PropertyValidator.isValid(map.get("id"))) {
				// The stored sequence is null when "sequence" is absent or cannot be parsed.
				seqByAttachmentId.put(map.get("id").toString(), getSequenceFromObject(map.get("sequence")));
			}
		});
		
		return seqByAttachmentId;
	}

	/*********************************************************************************************************************************************************
	 * Persists the attachment data and creates a new attachment id per file
	 *
	 * @param image
	 * @return Saved attachment
	 *********************************************************************************************************************************************************/
	private Attachment persistAttachmentObjects(final MultipartFile image) throws Exception {
		Attachment savedImage;
		try {
			Attachment newImage = new Attachment();
			// A null content type makes isImageType throw NullPointerException before anything is
			// saved.
			newImage.setFilename(image.getOriginalFilename());
			newImage.setFileType(image.getContentType());

			if (isImageType(newImage.getFileType())) {
				newImage.setIsImage(true);
				newImage.setImage(true);
			}

			newImage.setReferenceKey(UUID.randomUUID().toString());

			// The whole file is read into memory here. An IOException is logged and rethrown.
			newImage.setAttachmentData(image.getBytes());

			newImage.setMimeType(image.getContentType());

			savedImage = attachmentRepository.save(newImage);

		} catch (Exception e) {
			LOGGER.error("Error while saving the attachment data in the database", e);
			throw (e);
		}
		return savedImage;
	}

	/*********************************************************************************************************************************************************
	 * Add Attachemnts to the work space
	 *
	 * @param savedAttachments
	 * @param id
	 * @return Save flag
	 *********************************************************************************************************************************************************/

	@Override
	public boolean addAttachmentstoWorkspace(List<Attachment> savedAttachments, String id) {

		WorkSpace currentWorkspace = null;

		// An empty list returns false without looking up the workspace.
		if (savedAttachments.size() > 0) {

			// The id is matched against either the workspace id or its key. An unknown value
			// throws NullPointerException on the next line.
			currentWorkspace = workSpaceRepository.findByIdOrKey(id, id);

			// Existing attachments are appended to in place, with no duplicate check. When there
			// are none, the caller's own list becomes the workspace's list.
			if (currentWorkspace.getAttachments() != null && currentWorkspace.getAttachments().size() > 0) {
				for (int i = 0; i < savedAttachments.size(); i++) {
					currentWorkspace.getAttachments().add(savedAttachments.get(i));
				}
			} else {
				currentWorkspace.setAttachments(savedAttachments);
			}

			currentWorkspace = workSpaceRepository.save(currentWorkspace);

			return true;

		}

		return false;
	}

	/*********************************************************************************************************************************************************
	 * Writes the attachment data to Mongo DB
	 *
	 * @param toWrite
	 * @return attachment id if written, otherwise null
	 *********************************************************************************************************************************************************/

	@Override
	public String writeAttachmentData(Attachment toWrite) {
		boolean isWritten = false;
		String attachmentId = null;

		// This returns the attachment id only when storeData reports success, and null otherwise.
		isWritten = AttachmentUtils.storeData(toWrite, mongoConfig);
		if (isWritten) {
			attachmentId = toWrite.getId();
		}

		return attachmentId;

	}

	/*********************************************************************************************************************************************************
	 * Retrieves the attachment data from Mongo DB
	 *
	 * @param List<Attachment>
	 * @return List<Attachment> - List of attachment along with their corresponding
	 *         data
	 *********************************************************************************************************************************************************/

	@Override
	public List<Attachment> fetchAttachmentData(List<Attachment> attachments) {

		boolean isFetched = false;

		List<Attachment> attachmentWithData = new ArrayList<Attachment>();

		// The passed-in Attachment objects are modified, not copied. The returned list holds the
		// same instances, now carrying their content, in input order.
		for (int i = 0; i < attachments.size(); i++) {

			byte[] imageBytes = AttachmentUtils.retrieveData(attachments.get(i).getReferenceKey(), mongoConfig);

			attachments.get(i).setAttachmentData(imageBytes);
			attachmentWithData.add(attachments.get(i));

		}

		return attachmentWithData;
	}

	/*********************************************************************************************************************************************************
	 * Fetches Metadata details of the attachments of a workspace
	 *
	 * @param String - Workspace ID or key
	 * @return List<Attachment>
	 *********************************************************************************************************************************************************/

	@Override
	public List<Attachment> getAttachments(final String id) {

		List<Attachment> retrievedAttachments = null;

		WorkSpace currentWorkspace;

		try {

			// Any failure here, including an unknown workspace, is logged and turned into a null
			// return. A workspace without attachments also returns null, so callers must handle
			// null.
			currentWorkspace = workSpaceRepository.findByIdOrKey(id, id);
			return (currentWorkspace.getAttachments() != null) ? currentWorkspace.getAttachments()
					: retrievedAttachments;

		} catch (Exception e) {
			LOGGER.error("Error while getting Attachment:" + StringUtils.getTraceString(e));
		}

		return retrievedAttachments;

	}

	/*********************************************************************************************************************************************************
	 * Delete Attachments
	 *
	 * @param Image ID
	 * @return long - Number of images deleted
	 *********************************************************************************************************************************************************/

	@Override
	public long removeAttachmentasImage(Map<String, Object> image) {

		long deleteCount = 0L;

		// Both values are cast to String, so a non-String value throws ClassCastException.
		String attachmentId = (String) image.get("id");

		String referenceKey = (String) image.get("referenceKey");

		// The id takes precedence, and the reference key is used only when no id is given. With
		// neither, nothing is deleted and 0 is returned.
		if (attachmentId != null) {
			deleteCount = attachmentRepository.deleteById(attachmentId);
		}

		else if (referenceKey != null) {
			deleteCount = attachmentRepository.deleteByReferenceKey(referenceKey);
		}

		return deleteCount;
	}

	/*********************************************************************************************************************************************************
	 *Removes the workspace attachment reference
	 *
	 * @param Work Space Attachments
	 * @param Image ID
	 *
	 *********************************************************************************************************************************************************/

	@Override
	public void removeAttachmentfromWorkspace(String workspaceId, String attachmentId, String refKey) {
		
		long deleteCount = 0L;
		// Only the workspace id and attachment id are passed to the repository.
		customRepository.deleteAttachmentFromWorkspace(workspaceId, attachmentId);
		
	}


	/*********************************************************************************************************************************************************
	 * Delete Attachment Data in Mongo DB
	 *
	 * @param Image Reference Key
	 * 
	 * @return Delete Status
	 *********************************************************************************************************************************************************/

	@Override
	public boolean removeAttachmentData(final String referenceKey) {
		try {

			// Any exception is logged and reported as false.
			return AttachmentUtils.removeData(referenceKey, mongoConfig);
		} catch (Exception ex) {
			LOGGER.error("Error while deleting attachment: " + StringUtils.getTraceString(ex));
			return false;
		}

	}



	/*********************************************************************************************************************************************************
	 * Remove Attachment
	 *
	 * @param Attachment id
	 * @return always false
	 *********************************************************************************************************************************************************/

	@Override
	public boolean removeAttachment(final String id) {
		attachmentRepository.delete(id);
		return false;
	}

	@Override
	public Attachment saveAttachment(Attachment attachment) {
		return null;
	}

	@Override
	public List<Attachment> getAttachments(List<String> ids) {
		return null;
	}
	
	
	/*********************************************************************************************************************************************************
	 * Upload Image
	 *
	 * @param Image
	 * @return String
	 *********************************************************************************************************************************************************/
	@Override
	public String uploadImage(MultipartFile file) throws Exception {
		// The file is streamed straight into GridFS, and no Attachment record is created. The
		// caller gets back only the GridFS file id as a string.
		GridFSFile gridFSFile = mongoConfig.gridFsTemplate().store(file.getInputStream(), file.getOriginalFilename(), file.getContentType());
		return gridFSFile.getId().toString();
	}

	/** Stores the base64 image in GridFS under filename and returns its GridFS file id. */
	@Override
	public String uploadImageFromBase64(String base64Data, String filename) throws Exception {
		return AttachmentUtils.uploadImageFromBase64(base64Data, filename, mongoConfig);
	}
}
