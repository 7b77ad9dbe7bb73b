package com.bradevan.safe.utils;

public class SequenceUtils {

    /**
     * Generate sequences on reorder.
     * On dragging the items, need to regenerate the sequence.
     */
    public static double generateSequenceOnReorder(Double sequenceOfPrevItem, Double sequenceOfNextItem) {
        // With prev 2 and next 3 the result is 2.5. With no prev and next 1 it is 0.5. With prev 4
        // and no next it is 5.
        if(sequenceOfNextItem == null) {
            if(sequenceOfPrevItem == null) {
                return 1D;
            }
            return sequenceOfPrevItem + 1D;
        } else {
            if (sequenceOfPrevItem == null) {
                return sequenceOfNextItem / 2;
            } else {
                return (sequenceOfPrevItem + sequenceOfNextItem) / 2;
            }
        }
    }

    /**
     * Generate sequence for new items.
     * When new item is being added, need to regenerate sequence for newitem.
     */
    public static double generateNewItemSequence(Double sequenceOfLastItem) {
        // A null last item means the list is empty, so the first item gets 1.
        if(sequenceOfLastItem == null) {
            return 1D;
        }
        return sequenceOfLastItem + 1D;
    }
}
