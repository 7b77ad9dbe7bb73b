package com.bradevan.safe.service;

import com.bradevan.safe.vos.Attachment;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * Contract for storing attachment data in the cms and linking it to workspaces or items. Removal
 * is split across three calls. removeAttachment takes an attachment id, removeAttachmentData takes
 * a storageKey, and removeAttachmentfromWorkspace takes a workspace id, attachment id and
 * reference key. The upload methods declare Exception, so callers must handle or rethrow it.
 */
public interface AttachmentService {

	/**
	 * Saves attachment data for workspace or project
	 * 
	 * @param attachment
	 * @return
	 */
	public abstract Attachment saveAttachment(Attachment attachment);

	/**
	 * Saves attachment data
	 * 
	 * @param attachment
	 * @return
	 */
	public abstract String writeAttachmentData(Attachment attachment);

	/**
	 * @param attachment
	 * @param entityId
	 * @return
	 */
	public abstract boolean addAttachmentstoWorkspace(List<Attachment> attachment, String entityId);

	/**
	 * Fetches the list of data from cms for attachments
	 * 
	 * @param attachments
	 * @return
	 */
	public abstract List<Attachment> fetchAttachmentData(List<Attachment> attachments);

	/**
	 * @param metas
	 * @return
	 */
	public abstract List<Attachment> saveAttachmentasImage(List<Map<String, Object>> metas);

	/**
	 * @param query
	 * @return
	 */
	public abstract long removeAttachmentasImage(Map<String, Object> query);

	/**
	 * @param attchmentIDs
	 * @return
	 */
	public abstract List<Attachment> getAttachments(List<String> attchmentIDs);

	/**
	 * @param workspaceId
	 * @return
	 */
	public abstract List<Attachment> getAttachments(String workspaceId);

	/**
	 * @param attachmentId
	 * @return
	 */
	public abstract boolean removeAttachment(String attachmentId);

	/**
	 * @param workspaceId
	 * @param attachmentId
	 * @param refKey
	 */
	public abstract void removeAttachmentfromWorkspace(String workspaceId, String attachmentId, String refKey);

	/**
	 * @param storageKey
	 * @return
	 */
	public abstract boolean removeAttachmentData(String storageKey);

	/**
	 * Uploads attachment in the cms
	 * 
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public abstract Attachment uploadAttachmentForItem(MultipartFile file) throws Exception;

	/**
	 * save attachment sequences
	 * 
	 * @param metas
	 * @param workspaceId
	 * @return
	 */
	public abstract boolean saveAttachmentSequences(List<Map<String, Object>> metas, String workspaceId);

	/**
	 * Upload image in the cms
	 * 
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public abstract String uploadImage(MultipartFile file) throws Exception;

	public String uploadImageFromBase64(String base64Data, String filename) throws Exception;
}
