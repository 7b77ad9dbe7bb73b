/*
 * Builds the MongoDB filter for items that have neither a StartDate nor an EndDate and whose
 * iteration path is absent, null or unplanned. A path is unplanned when its attributes are missing
 * or lack a startDate or finishDate key, which is the exact reverse of the planned factory's test.
 * An item with just one of the two dates set matches neither this filter nor the planned one.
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
 * Matches items that have no start/end dates and whose iteration path is missing, null or unplanned
 */
@Component
public class UnplannedIterationPathOrDatesFilterQueryFactory implements RTItemFetchRuleQueryFactory {

    @Override
    public DBObject createQuery(String artId, Object ruleValue) {
        // Unlike the planned factory, a null ruleValue is allowed here and gives an empty list.
        List<String> unplannedIterationPathsNames = fetchUnPlannedIterationPathsNames((Map<String, Object>) ruleValue);

        // date conditions
        BasicDBList startDateOptions = new BasicDBList();
        // Each date may be absent or null, so each is tested through its own $or.
        startDateOptions.add(new BasicDBObject("fields.StartDate", new BasicDBObject("$exists", false)));
        startDateOptions.add(new BasicDBObject("fields.StartDate", null));

        BasicDBList endDateOptions = new BasicDBList();
        endDateOptions.add(new BasicDBObject("fields.EndDate", new BasicDBObject("$exists", false)));
        endDateOptions.add(new BasicDBObject("fields.EndDate", null));

        BasicDBObject startDateMissingOrNull = new BasicDBObject("$or", startDateOptions);
        BasicDBObject endDateMissingOrNull = new BasicDBObject("$or", endDateOptions);

        // The two date tests are joined by $and below, so both dates must be missing or null for
        // an item to match.
        BasicDBList dateConditionsMissingOrNull = new BasicDBList();
        dateConditionsMissingOrNull.add(startDateMissingOrNull);
        dateConditionsMissingOrNull.add(endDateMissingOrNull);

        // iteration path conditions
        BasicDBList tfsIterationPathOptions = new BasicDBList();

        // case when field missing or iteration path value is null
        tfsIterationPathOptions.add(new BasicDBObject("fields.tfsIterationPath", new BasicDBObject("$exists", false)));
        // Together with the line above, this matches items that have no iteration path at all,
        // whatever the rule value holds.
        tfsIterationPathOptions.add(new BasicDBObject("fields.tfsIterationPath", null));

        // only add the $in clause when there are unplanned iteration paths
        if(!unplannedIterationPathsNames.isEmpty())
            tfsIterationPathOptions.add(new BasicDBObject("fields.tfsIterationPath", new BasicDBObject("$in", unplannedIterationPathsNames)));


        // When no path is unplanned, this $or keeps only the two missing-or-null options, so no
        // $in is built from an empty list.
        BasicDBObject tfsIterationPathCondition = new BasicDBObject("$or", tfsIterationPathOptions);

        BasicDBList andConditions = new BasicDBList();
        andConditions.add(new BasicDBObject("$and", dateConditionsMissingOrNull));
        andConditions.add(tfsIterationPathCondition);

        // Date conditions and iteration path condition must both hold.
        return new BasicDBObject("$and", andConditions);
    }

    private List<String> fetchUnPlannedIterationPathsNames(Map<String, Object> tfsIterationsMap) {
        List<String> unplannedIterationPathsNames = new ArrayList<>();
        // A null map skips the loop, and the later isEmpty guard then leaves out the $in clause.
        if(tfsIterationsMap!= null){
            tfsIterationsMap.forEach((key, value) -> {
                Map<String, Object> attributes = (Map<String, Object>) ((Map<String, Object>) value).get("attributes");

                // For example, P1 with both keys and P2 with attributes holding only startDate
                // give [P2]; a path whose value has no attributes entry is added as well.
                if ((attributes == null) || !attributes.containsKey("startDate") || !attributes.containsKey("finishDate")) {
                    unplannedIterationPathsNames.add(key);
                }
            });
        }

        return unplannedIterationPathsNames;
    }
}
