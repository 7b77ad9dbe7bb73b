/*
 * Tracks one company's token balances for one month: complementary tokens left, purchased tokens
 * in total and left, tokens consumed, tokens allocated, and the time of the last reset. Every
 * field is mapped to a MongoDB document field of the same name. The only constructor fixes
 * company, month and year and stamps the reset time. Counters are plain longs with unchecked
 * setters.
 */
package com.bradevan.safe.persistence.entity;

import java.time.LocalDateTime;

import org.springframework.data.mongodb.core.mapping.Field;

//this is stored at company level
public class MonthlyTokenStats extends BaseEntity {

    @Field("companyId")
    private String companyId;

    @Field("companyName")
    private String companyName;
    
    /**
     * Month is free text while year is an int, and nothing checks either value.
     */
    @Field("month")
    private String month;

    @Field("year")
    private int year;

    /**
     * LocalDateTime carries no zone, so this is the server's local clock time.
     */
    @Field("resetDate")
    private LocalDateTime resetDate;

    /**
     * All counters start at 0. Nothing keeps remaining at or below total, and the setters accept
     * negative values.
     */
    @Field("remainingComplementaryTokens")
    private long remainingComplementaryTokens;

    @Field("totalPurchasedTokens")
    private long totalPurchasedTokens;

    @Field("remainingPurchasedTokens")
    private long remainingPurchasedTokens;

    @Field("totalTokensConsumed")
    private long totalTokensConsumed;

    @Field("totalTokensAllocated")
    private long totalTokensAllocated;

    /**
     * No no-argument constructor is declared, so every instance built in code must supply a
     * company and a period. resetDate is set to LocalDateTime.now() here and changes afterwards
     * only through setResetDate.
     */
    public MonthlyTokenStats(String companyId, String companyName, String month, int year) {
        this.companyId = companyId;
        this.companyName = companyName;
        this.month = month;
        this.year = year;
        this.resetDate = LocalDateTime.now();
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public LocalDateTime getResetDate() {
        return resetDate;
    }

    public void setResetDate(LocalDateTime resetDate) {
        this.resetDate = resetDate;
    }

    public long getRemainingComplementaryTokens() {
        return remainingComplementaryTokens;
    }

    public void setRemainingComplementaryTokens(long remainingComplementaryTokens) {
        this.remainingComplementaryTokens = remainingComplementaryTokens;
    }

    public long getTotalPurchasedTokens() {
        return totalPurchasedTokens;
    }

    public void setTotalPurchasedTokens(long totalPurchasedTokens) {
        this.totalPurchasedTokens = totalPurchasedTokens;
    }

    public long getRemainingPurchasedTokens() {
        return remainingPurchasedTokens;
    }

    public void setRemainingPurchasedTokens(long remainingPurchasedTokens) {
        this.remainingPurchasedTokens = remainingPurchasedTokens;
    }

    public long getTotalTokensConsumed() {
        return totalTokensConsumed;
    }

    public void setTotalTokensConsumed(long totalTokensConsumed) {
        this.totalTokensConsumed = totalTokensConsumed;
    }

    public long getTotalTokensAllocated() {
        return totalTokensAllocated;
    }

    public void setTotalTokensAllocated(long totalTokensAllocated) {
        this.totalTokensAllocated = totalTokensAllocated;
    }
}
