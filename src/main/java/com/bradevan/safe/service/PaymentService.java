package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.vos.PaymentChargeVO;

import java.util.Map;

/**
 * Service APIs for handling the Payment
 *
 */
public interface PaymentService {

	/**
	 * Charge
	 * @param company
	 * @param currency
	 * @param description
	 * @param updateCard
	 * @param forceCharge
	 * @return chargeVO
	 * @throws Exception
	 */
	public PaymentChargeVO charge(Company company, String currency, String description, boolean updateCard,
			boolean forceCharge) throws Exception;

	/**
	 * Update the Payment Plan
	 * @param company
	 */
	public void updatePaymentPlan(Company company);

	/**
	 * The map is untyped, so its keys and value types are not checked at compile time.
	 */
	String createInvoice(Map invoiceMap);

	/**
	 * Unlike updatePaymentPlan, this returns a company and may throw.
	 */
	public Company fixPaymentPlanForCompany(Company company ) throws Exception;

}
