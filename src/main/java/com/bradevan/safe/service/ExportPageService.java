/*
 * Exposes two operations: parse a raw export payload into an ExportPageRequest, and send that
 * request, returning bytes.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.dto.ExportPageRequest;

public interface ExportPageService {

	public byte[] sendExportRequest(ExportPageRequest exportPageRequest) throws Exception;

	public ExportPageRequest convertToExportPageRequest(String requestPayloadForExport) throws Exception;

}
