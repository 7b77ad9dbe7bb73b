/*
 * Spring Data MongoDB repository for Invitation documents, with paging, lookup by text inside
 * inviteJson, and counts of invitations not archived.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Invitation;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface InvitationRepository extends MongoRepository<Invitation,String>{

	Invitation findById(String id);
	void deleteById(String id);
	/**
	 * Paged results carry only id and inviteJson; other fields stay unset.
	 */
	@Query(value ="{}", fields = "{ 'id' : 1, 'inviteJson' : 1}")
	Page<Invitation> findAll(Pageable pageable);
	@Override
	List<Invitation> findAll();
	/**
	 * Matches an invitation whose inviteJson contains the given text as a substring, not by a
	 * separate email field.
	 */
	Invitation findOneByInviteJsonContains(String email);
	Long countByTenantAndArchiveFalse(String tenant);
	Long countByArchiveFalse();
}
