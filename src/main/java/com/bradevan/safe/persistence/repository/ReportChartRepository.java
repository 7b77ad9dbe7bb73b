/*
 * Spring Data MongoDB repository for ReportChart documents, adding a query that lists every chart
 * of one sessionBoardId.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ReportChart;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ReportChartRepository extends MongoRepository<ReportChart, String> {

    List<ReportChart> findBySessionBoardId(String sessionBoardId);

}
