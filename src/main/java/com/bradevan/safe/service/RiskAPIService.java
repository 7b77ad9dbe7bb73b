package com.bradevan.safe.service;

import java.util.HashMap;

/**
 * Risk register and risk lookups. Lookups take fields and expand, and list calls page with startAt
 * and pageLimit.
 */
public interface RiskAPIService {
	public HashMap<String, Object> getListOfRiskRegister(String fields,String expand,int startAt , int pageLimit) throws  Exception;
	public HashMap<String, Object> getListOfRiskByRiskRegister(String riskRegisterId, String fields,String expand,int startAt , int pageLimit) throws  Exception ;
	public HashMap<String, Object> getRiskRegisterLinkToTheBoard(String activeSessionId, String fields, String expand) throws Exception;
	public HashMap<String, Object> getRiskRegisterLinkedBoards(String riskRegisterId, int startAt , int pageLimit) throws Exception;
	public HashMap<String, Object> getRiskById(String id,String fields, String expand) throws Exception;
}
