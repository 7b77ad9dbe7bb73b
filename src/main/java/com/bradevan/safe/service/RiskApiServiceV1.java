package com.bradevan.safe.service;

import java.util.HashMap;

/**
 * Second risk contract. It adds register lookup by id or key and register metadata, and keeps
 * limit and offset paging for lists.
 */
public interface RiskApiServiceV1  {
	
	public HashMap<String, Object> getListOfRiskRegister(String almId,String token,int limit , int offset) throws  Exception;
	public HashMap<String, Object> getRiskRegisterByIdOrKey(String almId, String token,String id) throws Exception;
	public HashMap<String, Object> getRiskRegisterMetadata(String token) throws Exception;
	
	public HashMap<String, Object> getRiskRegisterLinkedBoards(String token, int limit , int offset) throws Exception;
	public HashMap<String, Object> getListOfRiskByRiskRegister(String almId, String riskRegisterKey,String token,int limit , int offset) throws  Exception ;
	public HashMap<String, Object> getRiskById(String almId,String id, String token) throws Exception;
	public HashMap<String, Object> getRiskRegisterLinkToTheBoard(String almId, String token, String boardId) throws Exception;
}
