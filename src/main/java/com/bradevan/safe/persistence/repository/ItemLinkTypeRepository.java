/*
 * Spring Data MongoDB repository for ItemLinkType documents, looked up or deleted by ALM account
 * id, by reference name, or by the system flag.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ItemLinkType;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ItemLinkTypeRepository extends MongoRepository<ItemLinkType, String> {
	ItemLinkType findByAlmAccountId(String almAccountId);

	/**
	 * Derived delete that removes every link type of that account.
	 */
	void deleteByAlmAccountId(String almAccountId);

	ItemLinkType findByReferenceName(String referenceName);

	List<ItemLinkType> findBySystem(Boolean system);
}
