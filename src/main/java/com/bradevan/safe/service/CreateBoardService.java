/*
 * Declares creation of a TFS board from request data, returning a result map.
 */
package com.bradevan.safe.service;

import java.util.HashMap;

public interface CreateBoardService {

    public HashMap<String, Object> createTfsBoard(HashMap<String, Object> requestData) throws Exception;
}
