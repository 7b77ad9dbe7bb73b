package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.MonthlyTokenStats;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

/**
 * month is matched as a String and year as an int, so stored documents must keep both fields in
 * those types for these queries to match.
 */
@Repository
public interface MonthlyTokenStatsRepository extends MongoRepository<MonthlyTokenStats, String> {
    
    /**
     * Find monthly token stats by company and month
     */
    Optional<MonthlyTokenStats> findByCompanyIdAndMonth(String companyId, String month);
    
    /**
     * Find all monthly token stats for a company
     */
    List<MonthlyTokenStats> findByCompanyIdOrderByYearDescMonthDesc(String companyId);
    
    /**
     * Find monthly stats by month (for admin across all companies)
     */
    List<MonthlyTokenStats> findByMonth(String month);
    
    /**
     * Find monthly stats by year
     */
    List<MonthlyTokenStats> findByYear(int year);
    
    /**
     * Check if stats exist for company and month
     */
    boolean existsByCompanyIdAndMonth(String companyId, String month);
}
