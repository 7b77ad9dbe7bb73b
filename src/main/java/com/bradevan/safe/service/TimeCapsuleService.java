/*
 * Declares the operations on time capsules: seeding defaults, counting, listing, fetching, adding,
 * editing, reordering and deleting them.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.TimeCapsule;

import java.util.HashMap;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public interface TimeCapsuleService {
	void setDefaultTimeCapsules();

	int getCount();

	List<TimeCapsule> getTimeCapsules();

	/**
	 * params carries "timeCapsuleId" and "sequence", with the sequence passed as a string holding
	 * a number.
	 */
	ResponseEntity<Object> updateSequence(HashMap<String, Object> params) throws Exception;

	boolean saveEditedTimeCapsules(List<TimeCapsule> timeCapsules) throws Exception;

    TimeCapsule getTimeCapsule(String id);

    void deleteTimeCapsule(String id);

	TimeCapsule addTimeCapsule(TimeCapsule timeCapsule) throws Exception;
}
