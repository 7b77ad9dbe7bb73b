/*
 * Spring Data MongoDB repository over PaymentTransactions documents keyed by String, declaring a
 * single-result lookup by ID.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.PaymentTransactions;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PaymentDetailsRepository extends MongoRepository<PaymentTransactions,String> {
    PaymentTransactions findById (String id);
}
