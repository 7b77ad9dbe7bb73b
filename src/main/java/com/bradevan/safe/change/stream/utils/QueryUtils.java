package com.bradevan.safe.change.stream.utils;

import com.mongodb.BasicDBObject;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.utils.DBUtils;

import java.util.Arrays;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Builders for aggregation stages that load an item's references after a change-stream event.
 */
public class QueryUtils {

    /**
     * Builds the reference projection stage of the aggregation pipeline.
     * This stage projects specified fields from the parent document and related references.
     *
     * @return The BasicDBObject representing the reference projection stage.
     */
    public static BasicDBObject itemRefProjectionStage() {
        // Projection for parent references
        BasicDBObject parentProjection = DBUtils.createCondition(
                new BasicDBObject("$eq", Arrays.asList("$parent", null)),
                "$$REMOVE",
                new BasicDBObject()
                        .append("_id", "$parent._id")
                        .append("title", "$parent.title")
                        .append("type", "$parent.type")
                        .append("storyPoints", "$parent.storyPoints")
                        .append("tenant", "$parent.tenant")
        );

        // Projection for issueType references
        BasicDBObject issueTypeProjection = DBUtils.createCondition(
                new BasicDBObject("$eq", Arrays.asList("$issueType", null)),
                "$$REMOVE",
                new BasicDBObject("_id", "$issueType.$id")
        );

        // Projection for itemType references
        BasicDBObject itemTypeProjection = DBUtils.createCondition(
                new BasicDBObject("$eq", Arrays.asList("$itemType", null)),
                "$$REMOVE",
                new BasicDBObject("_id", "$itemType.$id")
        );

        // Projection for itemLinks references
        BasicDBObject itemLinksProjection = DBUtils.createCondition(
                new BasicDBObject("$eq", Arrays.asList("$itemLinks", null)),
                "$$REMOVE",
                new BasicDBObject("$map", new BasicDBObject()
                        .append("input", "$itemLinks")
                        .append("as", "link")
                        .append("in", new BasicDBObject("_id", "$$link.$id"))

                )
        );

        // Complete projection
        return new BasicDBObject("$project", new BasicDBObject()
                .append("_id", 1)
                .append("status._id", 1)
                .append("status.rowStatus", 1)
                .append("status.archive", 1)
                .append("status.tenant", 1)
                .append("status.category", 1)
                .append("sessionBoards._id", 1)
                .append("sessionBoards.session", 1)
                .append("sessionBoards.rowStatus", 1)
                .append("sessionBoards.archive", 1)
                .append("sessionBoards.tenant", 1)
                .append("teamContainers._id", 1)
                .append("teamContainers.rowStatus", 1)
                .append("teamContainers.archive", 1)
                .append("teamContainers.tenant", 1)
                .append("teamContainers.team", DBUtils.baseEntityProjection())
                .append("teamContainers.container", DBUtils.baseEntityProjection())
                .append("parent", parentProjection)
                .append("issueType", issueTypeProjection)
                .append("itemType", itemTypeProjection)
                .append("itemLinks", itemLinksProjection)
        );
    }

    /**
     * Builds the grouping stage of the aggregation pipeline.
     * This stage groups the documents by _id and retains the first occurrence of various fields.
     *
     * @return The BasicDBObject representing the grouping stage.
     */
    public static BasicDBObject itemRefGroupStage() {
        // Complete grouping stage
        return new BasicDBObject("$group", new BasicDBObject()
                .append("_id", "$_id")
                .append("status", new BasicDBObject("$first", "$status"))
                .append("sessionBoards", new BasicDBObject("$first", "$sessionBoards"))
                .append("teamContainers", new BasicDBObject("$push", "$teamContainers"))
                .append("parent", new BasicDBObject("$first", "$parent"))
                .append("issueType", new BasicDBObject("$first", "$issueType"))
                .append("itemType", new BasicDBObject("$first", "$itemType"))
                .append("itemLinks", new BasicDBObject("$first", "$itemLinks"))
        );
    }

    /**
     * Creates a match stage to find an item by its ID and tenant.
     *
     * @param fullDocument The full document retrieved from the change stream.
     * @return The BasicDBObject representing the match stage for finding the item.
     */
    public static BasicDBObject createMatchStageToFindById(Document fullDocument) {
        // _id must be an ObjectId: another type throws ClassCastException, and a missing _id fails
        // at id.toString().
        ObjectId id = fullDocument.get("_id", ObjectId.class);
        // A missing tenant becomes an empty string. The match then requires that exact tenant
        // value instead of dropping the tenant condition.
        String tenant = fullDocument.get("tenant") != null ? fullDocument.get("tenant", String.class) : "";
        Item item = new Item();
        item.setId(id.toString());

        // Match stage to filter based on the item's ID and tenant
        return new BasicDBObject("$match", new BasicDBObject()
                .append("_id", id)
                .append("tenant", tenant));
    }


}
