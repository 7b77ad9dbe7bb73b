/*
 * Spring Data MongoDB repository for PaymentDetails documents, adding a single-result query on the
 * stripeSource field.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.PaymentDetails;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PaymentRecordRepository extends MongoRepository<PaymentDetails,String> {
    PaymentDetails findByStripeSource(String stripeSource);
}
