/*
 * Spring Data MongoDB repository for Widget documents with a bulk fetch by id list; ids that have
 * no document are absent from the result.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Widget;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface WidgetRepository extends MongoRepository<Widget, String>{
	
	public List<Widget> findByIdIn(List<String> widgetIds);
	
}
