/*
 * Contract for the company stats service: it refreshes all stats, reads them for the console, and
 * saves a company's billing details and premium flag.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.KendisStats;

import java.util.Date;
import java.util.List;

public interface KendisStatsService {

    void syncKendisStatsForCompanyData();

    List<KendisStats> kendisStatsFetchForConsole();

    void saveCompanyDetails(String companyId, String urlPrefix, Date packageExpiryDate, Date nextPaymentDate, long userCount, Boolean isPremium);
}
