package com.bradevan.safe.utils;

import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Status;

import java.util.List;
import java.util.Map;

/**
 * Utility class to calculate completion percentage for Items (User Stories and Tasks)
 * based on different calculation methods.
 */
public class CompletionPercentageCalculator {

    /**
     * Calculates completion percentage based on status count method.
     * Completion = (Count of completed child items / Total count of child items) * 100
     * 
     * Rules:
     * - If item is User Story and its status is Done, return 100%
     * - If item has no child items and status is Done, return 100%
     * - If no data available, return 0%
     * 
     * @param item The parent item (User Story or Task)
     * @param childItemsMap Map of child items grouped by parent ID
     * @return Completion percentage (0-100)
     */
    public static Double calculateCompletionByStatus(Item item, Map<String, List<Item>> childItemsMap) {
        if (item == null) {
            return 0.0;
        }

        boolean isStory = Item.USER_STORY.equals(item.getType());
        boolean isDone = isStatusDone(item.getStatus());

        // Rule 1: User Story with Done status = 100%
        if (isStory && isDone) {
            return 100.0;
        }

        // Get child items
        List<Item> childItems = null;
        if (childItemsMap != null && item.getId() != null) {
            // A null map or id counts as no children. Only direct children are counted, not
            // grandchildren.
            childItems = childItemsMap.get(item.getId());
        }

        // Rule 2: No child items and Done status = 100%
        if (!isStory && (childItems == null || childItems.isEmpty()) && isDone) {
            return 100.0;
        }

        // If no child items, return 0 (no data available)
        if (childItems == null || childItems.isEmpty()) {
            return 0.0;
        }

        // Calculate based on child items
        int totalChildren = childItems.size();
        int doneChildren = 0;

        for (Item child : childItems) {
            if (isStatusDone(child.getStatus())) {
                doneChildren++;
            }
        }

        // Avoid division by zero
        if (totalChildren > 0) {
            // Multiplies before dividing, so 2 of 3 done gives 200/3 = 66.67.
            return (double) (doneChildren * 100) / totalChildren;
        }

        return 0.0;
    }

    /**
     * Calculates completion percentage based on estimate points method.
     * Completion = (Complete Estimate / Total Estimate) * 100
     * 
     * Rules:
     * - If item is User Story and its status is Done, return 100%
     * - If item has no child items and status is Done, return 100%
     * - If no data available, return 0%
     * 
     * @param item The parent item (User Story or Task)
     * @param childItemsMap Map of child items grouped by parent ID
     * @return Completion percentage (0-100)
     */
    public static Double calculateCompletionByEstimate(Item item, Map<String, List<Item>> childItemsMap) {
        if (item == null) {
            return 0.0;
        }

        boolean isStory = Item.USER_STORY.equals(item.getType());
        boolean isDone = isStatusDone(item.getStatus());

        // Rule 1: User Story with Done status = 100%
        if (isStory && isDone) {
            return 100.0;
        }

        // Get child items
        List<Item> childItems = null;
        if (childItemsMap != null && item.getId() != null) {
            childItems = childItemsMap.get(item.getId());
        }

        // Rule 2: No child items and Done status = 100%
        if (!isStory && (childItems == null || childItems.isEmpty()) && isDone) {
            return 100.0;
        }

        // If no child items, return 0 (no data available)
        if (childItems == null || childItems.isEmpty()) {
            return 0.0;
        }

        // Calculate based on estimate
        double totalStoryPoints = 0.0;
        double doneStoryPoints = 0.0;

        for (Item child : childItems) {
            // Missing points count as 0. Done children of 3 and 0 points with an open child of 5
            // give 3*100/8 = 37.5. When every child has zero points the result is 0, even if all
            // are done.
            Double storyPoints = child.getStoryPoints();
            if (storyPoints == null) {
                storyPoints = 0.0;
            }

            totalStoryPoints += storyPoints;

            if (isStatusDone(child.getStatus())) {
                doneStoryPoints += storyPoints;
            }
        }

        // Avoid division by zero
        if (totalStoryPoints > 0.0) {
            return (doneStoryPoints * 100.0) / totalStoryPoints;
        }

        return 0.0;
    }

    /**
     * Checks if a status category is "Done".
     * 
     * @param status The status to check
     * @return true if status category is "Done", false otherwise
     */
    private static boolean isStatusDone(Status status) {
        if (status == null) {
            return false;
        }

        String category = status.getCategory();
        if (category == null) {
            return false;
        }

        // Category match ignores case, so "DONE" also counts. A status without a category counts
        // as not done.
        return "Done".equalsIgnoreCase(category);
    }
}
