package com.bradevan.safe.service;

import java.util.HashMap;

/**
 * Risk register and risk lookups. Each call carries a token, and list calls page with limit and
 * offset.
 */
public interface RiskAPIService {
	public HashMap<String, Object> getListOfRiskRegister(String almId,String token,int limit , int offset) throws  Exception;
	public HashMap<String, Object> getListOfRiskByRiskRegister(String almId, String riskRegisterKey,String token,int limit , int offset) throws  Exception ;
	public HashMap<String, Object> getRiskRegisterLinkToTheBoard(String almId, String token, String boardId) throws Exception;
	public HashMap<String, Object> getRiskRegisterLinkedBoards(String token, int limit , int offset) throws Exception;
	public HashMap<String, Object> getRiskById(String almId,String id, String token) throws Exception;
}
