/*
 * Serializable holder for the options of one export request: output formats, a list of HTML
 * fragments held as string maps, page orientation, client URL, file name, scale, and whether to
 * send the result as binary. It has no behavior beyond reading and writing these fields.
 */
package com.bradevan.safe.persistence.entity.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * This class is not going to persist to DB It just carries the data
 *
 */
public class ExportPageRequest implements Serializable {

	private String format;

	private String fileFormat;

	private List<Map<String, String>> html;

	private String orientation;

	private String clientURL;

	/**
	 * Primitive, so it reads false until set, while the object-typed options stay null until set.
	 */
	private boolean sendAsBinary;
	
	private String fileName;
	
	/**
	 * Boxed Double, so an unset scale is null rather than 0.
	 */
	private Double scale;

	public String getFormat() {
		return format;
	}

	public void setFormat(final String format) {
		this.format = format;
	}

	public String getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(final String fileFormat) {
		this.fileFormat = fileFormat;
	}

	public List<Map<String, String>> getHtml() {
		return html;
	}

	public void setHtml(List<Map<String, String>> html) {
		this.html = html;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public String getClientURL() {
		return clientURL;
	}

	public void setClientURL(final String clientURL) {
		this.clientURL = clientURL;
	}

	public boolean isSendAsBinary() {
		return sendAsBinary;
	}

	public void setSendAsBinary(boolean sendAsBinary) {
		this.sendAsBinary = sendAsBinary;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Double getScale() {
		return scale;
	}

	public void setScale(Double scale) {
		this.scale = scale;
	}
}
