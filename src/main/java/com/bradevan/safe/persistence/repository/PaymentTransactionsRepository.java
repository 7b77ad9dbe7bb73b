/*
 * Spring Data MongoDB repository for payment transactions; besides an id lookup it lists the
 * transactions of a company for one package type, sorted by creation time.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.PaymentTransactions;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PaymentTransactionsRepository extends MongoRepository<PaymentTransactions, String> {

    /**
     * This derived query returns the entity itself, or null when no document matches.
     */
    PaymentTransactions findById(String id);

    /**
     * Both finders return the same transactions, oldest first here and newest first below.
     */
    List<PaymentTransactions> findByCompanyAndPackageTypeOrderByCreatedOnAsc(Company company, String packageType);
    
    List<PaymentTransactions> findByCompanyAndPackageTypeOrderByCreatedOnDesc(Company company, String packageType);

}
