package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.vos.MappedFieldVO;

import java.util.ArrayList;
import java.util.Map;

import org.supercsv.prefs.CsvPreference;

/**
 * executeImport takes the field mapping built by mapCsvHeadersToFields. Its CsvPreference sets the
 * quote character, delimiter and line ending used to parse the rows.
 */
public interface ImportService {
	
	/**
	 * Map csv headers to fields
	 * @param filePath
	 * @return
	 */
	ArrayList<MappedFieldVO> mapCsvHeadersToFields(String filePath);
	
	/**
	 * Execute import
	 * @param requestData
	 * @param selectedBoard
	 * @param headers
	 *
	 * @return
	 */
	Object executeImport(Map<String, Object> requestData, SessionBoard selectedBoard, ArrayList<MappedFieldVO> headers, CsvPreference csvPreference);
	
}
