/*
 * Declares the AI token operations: the feature switch, company and user token balances,
 * allocation and transfer, Stripe token purchases and billing, usage analytics, audit logs, group
 * membership and AI terms acceptance. Every operation except deAllocateTokens returns a
 * ResponseEntity<Object>, so both the status code and the untyped body come from the
 * implementation. Several requests arrive as untyped maps rather than DTOs.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.AITokenConsumption;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;

/**
 * Service interface for AI Tokens Management
 */
public interface AITokensService {

    // AI Features Configuration
    ResponseEntity<Object> getAIFeaturesStatus() throws Exception;
    ResponseEntity<Object> enableAIFeatures(boolean enabled) throws Exception;

    // Company Token Management
    ResponseEntity<Object> getCompanyTokens() throws Exception;
    ResponseEntity<Object> getCompanyUsers() throws Exception;
    ResponseEntity<Object> getCompanyGroups() throws Exception;

    // Token Consumption
    ResponseEntity<Object> consumeTokens(AITokenConsumption.Module module, int tokens) throws Exception;
    /**
     * The request is an untyped map, so its key names and value types form an unwritten contract
     * between the caller and the implementation.
     */
    ResponseEntity<Object> allocateToUser(Map<String, Object> allocationRequest) throws Exception;

    // Stripe Payment Integration
    ResponseEntity<Object> purchaseTokensWithStripe(Map<String, Object> paymentRequest) throws Exception;
    /**
     * Takes the confirmation map as a separate call after purchaseTokensWithStripe, so a purchase
     * spans two requests.
     */
    ResponseEntity<Object> confirmTokensPurchase(Map<String, Object> paymentConfirmation) throws Exception;
    ResponseEntity<Object> getTokensPricing() throws Exception;

    // Billing and Payment Methods
    ResponseEntity<Object> getSavedPaymentMethods() throws Exception;
    ResponseEntity<Object> getBillingInfo() throws Exception;
    ResponseEntity<Object> saveBillingInfo(Map<String, Object> billingInfo) throws Exception;
    ResponseEntity<Object> removePaymentMethod(String paymentMethodId) throws Exception;

    // Token Analytics
    ResponseEntity<Object> getUserTokenSummary(String userId) throws Exception;
    /**
     * Takes page and size as primitive ints, so both are always present.
     */
    ResponseEntity<Object> getConsumptionHistory(String userId, int page, int size) throws Exception;
    ResponseEntity<Object> getConsumptionStatistics(String userId) throws Exception;
    ResponseEntity<Object> getCompanyUsageStatistics() throws Exception;

    // Advanced Token Management
    ResponseEntity<Object> bulkAllocateTokens(List<String> userIds, int tokensPerUser, String reason, String notes) throws Exception;
    ResponseEntity<Object> revokeAllocation(String allocationId, String reason) throws Exception;
    ResponseEntity<Object> transferTokens(Map<String, Object> transferRequest) throws Exception;
    ResponseEntity<Object> getMonthlyUsage() throws Exception;
    /**
     * Unlike the other operations it returns nothing, so any failure reaches the caller only as an
     * exception.
     */
    void deAllocateTokens(String userId) throws Exception;

    // Payment History
    ResponseEntity<Object> getPaymentHistory() throws Exception;
    
    /**
     * Every filter and sort option is a String, and page and itemsPerPage are boxed Integers that
     * may be null.
     */
    ResponseEntity<Object> getAuditLogs(String searchQuery, String action, String userFilter, String dateFilter, String sortField, String sortOrder, Integer page, Integer itemsPerPage) throws Exception;
    
    // Group Token Management
    ResponseEntity<Object> updateGroupMembers(Map<String, Object> updateRequest) throws Exception;
    
    // User Token Check
    ResponseEntity<Object> checkUserTokens(String userId) throws Exception;
    
    // AI Terms Management
    ResponseEntity<Object> getAITerms() throws Exception;
    /**
     * Receives the raw HttpServletRequest alongside the acceptance body, so details of the HTTP
     * request itself are available to the implementation.
     */
    ResponseEntity<Object> acceptAITerms(Map<String, Object> termsAcceptanceRequest, HttpServletRequest request) throws Exception;
    ResponseEntity<Object> getTermsAcceptanceStatus() throws Exception;
}
