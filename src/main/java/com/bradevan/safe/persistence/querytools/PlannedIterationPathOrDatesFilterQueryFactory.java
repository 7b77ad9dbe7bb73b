/*
 * Builds a MongoDB filter from a map of iteration path names. The map is passed as ruleValue. A
 * path counts as planned when its attributes carry both a startDate and a finishDate key. An item
 * passes when its tfsIterationPath is one of the planned names, or when it has both a StartDate
 * and an EndDate that are not null.
 */
package com.bradevan.safe.persistence.querytools;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Filter to accept only Items from iteration paths which are planned and let other items pass
 */
@Component
public class PlannedIterationPathOrDatesFilterQueryFactory implements RTItemFetchRuleQueryFactory {

    @Override
    public DBObject createQuery(String artId, Object ruleValue) {
        // ruleValue must be a non-null Map of path name to a map of details; anything else fails
        // here with a cast exception or a NullPointerException.
        List<String> plannedIterationPathsNames = fetchPlannedIterationPathsNames((Map<String, Object>) ruleValue);

        BasicDBList iterationPathConditions = new BasicDBList();
        // These three conditions are joined by $and below. If no path is planned, $in gets an
        // empty list, which matches nothing, so only the date branch can let an item through.
        iterationPathConditions.add(new BasicDBObject("fields.tfsIterationPath", new BasicDBObject("$exists", true)));
        iterationPathConditions.add(new BasicDBObject("fields.tfsIterationPath", new BasicDBObject("$ne", null)));
        iterationPathConditions.add(new BasicDBObject("fields.tfsIterationPath", new BasicDBObject("$in", plannedIterationPathsNames)));

        BasicDBList dateConditions = new BasicDBList();
        // Both dates must be present and not null; an item with only a StartDate fails this
        // branch.
        dateConditions.add(new BasicDBObject("fields.StartDate", new BasicDBObject("$exists", true).append("$ne", null)));
        dateConditions.add(new BasicDBObject("fields.EndDate", new BasicDBObject("$exists", true).append("$ne", null)));
        BasicDBObject dateCriteria = new BasicDBObject("$and", dateConditions);

        BasicDBList orConditions = new BasicDBList();
        orConditions.add(new BasicDBObject("$and", iterationPathConditions)); // Planned iteration paths
        orConditions.add(dateCriteria);
        // An item matches if either branch holds, so an item with both dates passes whatever its
        // iteration path is.
        BasicDBObject query = new BasicDBObject("$or", orConditions);

        return query;
    }

    private List<String> fetchPlannedIterationPathsNames(Map<String, Object> tfsIterationsMap) {
        List<String> plannedIterationPathsNames = new ArrayList<>();

        tfsIterationsMap.forEach((key, value) -> {
            // Each value must itself be a map, and its attributes entry may be missing, which
            // leaves the path out.
            Map<String, Object> attributes = (Map<String, Object>) ((Map<String, Object>) value).get("attributes");

            // Only key presence is tested, so a startDate key mapped to null still counts as
            // planned. For example, P1 with both keys and P2 with only startDate give the list
            // [P1].
            if ((attributes != null) && attributes.containsKey("startDate") && attributes.containsKey("finishDate")) {
                plannedIterationPathsNames.add(key);
            }
        });

        return plannedIterationPathsNames;
    }
}
