package com.bradevan.safe.utils;

import java.math.BigInteger;
import java.util.List;

/**
 * Utility class for LexoRank operations.
 * LexoRank is a lexicographical ranking system that allows for efficient sorting
 * using string comparison.
 */
public class LexoRankUtil {

    private static final int FIXED_LENGTH = 10;
    private static final int ALPHABET_SIZE = 26;
    private static final char FIRST_CHAR = 'a';
    private static final char LAST_CHAR = 'z';
    private static final char MIDDLE_CHAR = 'n'; // Middle of 'a' and 'z' for initial item
    private static final String START_POSITION = "aaa"; // Very small sequence
    private static final String END_POSITION = "zzz";   // Very large sequence

    /**
     * Compare two lexorank values.
     * 
     * @param rank1 first rank
     * @param rank2 second rank
     * @return negative if rank1 < rank2, 0 if equal, positive if rank1 > rank2
     */
    public static int compareLexoRanks(String rank1, String rank2) {

        // Null sorts before any rank. Non-null ranks use plain String.compareTo, so "ab" < "abc" <
        // "b".
        if (rank1 == null && rank2 == null) {
            return 0;
        }
        if (rank1 == null) {
            return -1;
        }
        if (rank2 == null) {
            return 1;
        }
        return rank1.compareTo(rank2);
    }

    /**
     * Pad a rank string to FIXED_LENGTH with 'a' characters to ensure proper sorting.
     * 
     * @param rank the rank string to normalize
     * @return normalized rank string, at least FIXED_LENGTH characters long
     */
    private static String normalizeRank(String rank) {
        if (rank == null) {
            return null;
        }
        
        // Padding with 'a' keeps a rank's numeric value at its own length and places it just after
        // the unpadded string, e.g. "aab" -> "aabaaaaaaa".
        StringBuilder sb = new StringBuilder(rank);
        
        // Pad with 'a' characters until it's at least FIXED_LENGTH
        while (sb.length() < FIXED_LENGTH) {
            sb.append(FIRST_CHAR);
        }
        
        return sb.toString();
    }

    /**
     * Generate the first LexoRank value.
     *
     * @return the first LexoRank string ("aaa")
     */
    public static String generateFirstLexoRank() {
        return START_POSITION;
    }

    /**
     * Generate the last LexoRank value.
     *
     * @return the last LexoRank string ("zzz")
     */
    public static String generateLastLexoRank() {
        return END_POSITION;
    }

    /**
     * Validate if a string is a valid LexoRank.
     *
     * @param rank the rank to validate
     * @return true if valid
     */
    public static boolean isValidLexoRank(String rank) {
        // Check if rank is not null and only contains letters between 'a' and 'z'
        if (rank == null || rank.isEmpty()) {
            return false;
        }
        
        for (char c : rank.toCharArray()) {
            if (c < FIRST_CHAR || c > LAST_CHAR) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Get the minimum possible lexo rank value.
     *
     * @return the minimum possible lexo rank
     */
    public static String getMinLexoRank() {
        return START_POSITION;
    }

    /**
     * Get the maximum possible lexo rank value.
     *
     * @return the maximum possible lexo rank
     */
    public static String getMaxLexoRank() {
        return END_POSITION;
    }

    /**
     * Generates a lexorank that sorts between the given left and right lexoranks.
     * This implementation uses BigInteger to avoid character overflow issues when generating ranks.
     *
     * @param left  the left lexorank, can be null
     * @param right the right lexorank, can be null
     * @return a new lexorank that will sort between the given ranks
     */
    public static String generateLexoRankBetween(String left, String right) {
        // Handle edge cases
        if (left == null) left = getMinLexoRank();
        // A missing bound defaults to "aaa" or "zzz".
        if (right == null) right = getMaxLexoRank();
        
        // When left >= right, the right bound is ignored and the result only follows left.
        if (compareLexoRanks(left, right) >= 0) {
            // If ranks are equal or misordered, create a rank after left
            return generateRankAfter(left);
        }
        
        // Ensure that we maintain at least one character between left and right if they're adjacent
        int maxLen = Math.max(left.length(), right.length());
        
        // Pad shorter string on the right with 'a'
        BigInteger leftValue = toBigInteger(padRight(left, maxLen));
        // Padding goes on the right because a trailing 'a' is digit 0. For example, "ab" pads
        // against "b" as "ab" (1) and "ba" (26).
        BigInteger rightValue = toBigInteger(padRight(right, maxLen));
        
        // Handle case where ranks are adjacent ('dz' and 'ea')
        BigInteger diff = rightValue.subtract(leftValue);
        // A gap of at most 1 leaves no value strictly between at this length, e.g. "dz" (103) and
        // "ea" (104); a deeper character is appended to the padded left instead.
        if (diff.compareTo(BigInteger.ONE) <= 0) {
            // Right is left followed by 'a's; only a shorter run of 'a's can sort between them
            if (diff.signum() == 0) {
                return right.length() - left.length() >= 2 ? left + FIRST_CHAR : generateRankAfter(left);
            }
            // Add another character to left, padded to right's length, to create space between them
            return padRight(left, maxLen) + MIDDLE_CHAR;
        }
        
        // Calculate midpoint
        BigInteger midpoint = leftValue.add(rightValue).shiftRight(1);
        
        // Convert back to lexorank format
        String midRank = fromBigInteger(midpoint, maxLen);
        
    // If midpoint equals left or right, append a character to left
    if (midRank != null && (midRank.equals(left) || midRank.equals(right))) {
            return left + MIDDLE_CHAR; // Append 'n' as middle value
        }
        
        return midRank;
    }
    
    /**
     * Converts a normalized lexorank string to a BigInteger value for arithmetic operations.
     * 
     * @param rank the normalized lexorank string
     * @return the BigInteger representation
     */
    private static BigInteger toBigInteger(String rank) {
        // Base-26 value with 'a' = 0, e.g. "ba" = 26 and "dz" = 103. Leading 'a's add nothing, and
        // characters outside a-z are not checked.
        BigInteger value = BigInteger.ZERO;
        for (int i = 0; i < rank.length(); i++) {
            int charValue = rank.charAt(i) - FIRST_CHAR;
            value = value.multiply(BigInteger.valueOf(ALPHABET_SIZE)).add(BigInteger.valueOf(charValue));
        }
        return value;
    }
    
    /**
     * Converts a BigInteger value back to a normalized lexorank string.
     * 
     * @param value the BigInteger value
     * @param targetLength the desired length of the resulting rank
     * @return the normalized lexorank string
     */
    private static String fromBigInteger(BigInteger value, int targetLength) {
        // A negative value maps to all 'a's of the target length, at least one character.
        if (value.compareTo(BigInteger.ZERO) < 0) {
            return repeatChar(FIRST_CHAR, Math.max(1, targetLength));
        }
        
        StringBuilder result = new StringBuilder();
        BigInteger base = BigInteger.valueOf(ALPHABET_SIZE);
        BigInteger remaining = value;
        
        // Special case for zero
        if (remaining.equals(BigInteger.ZERO)) {
            result.append(FIRST_CHAR);
        } else {
            // Use base-ALPHABET_SIZE representation (a-z are digits 0-25)
            while (remaining.compareTo(BigInteger.ZERO) > 0) {
                BigInteger[] divRem = remaining.divideAndRemainder(base);
                remaining = divRem[0];
                int digitIndex = divRem[1].intValue();
                result.append((char) (FIRST_CHAR + digitIndex));
            }
            
            result.reverse(); // We built the string in reverse order
        }
        
        // Ensure we have at least targetLength characters by padding with 'a'
        while (result.length() < targetLength) {
            // Padding on the left with 'a' keeps the value, e.g. 13 at length 2 gives "an". A
            // value of 26^targetLength or more yields a longer string.
            result.insert(0, FIRST_CHAR);
        }
        
        return result.toString();
    }
    
    /**
     * Creates a string with the specified character repeated n times.
     * 
     * @param ch the character to repeat
     * @param count number of repetitions
     * @return a string with the repeated character
     */
    private static String repeatChar(char ch, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(ch);
        }
        return sb.toString();
    }
    
    /**
     * Pads a string on the right with 'a' characters until it reaches the specified length.
     * 
     * @param str the input string
     * @param targetLength the target length
     * @return padded string
     */
    private static String padRight(String str, int targetLength) {
        // A string already long enough is returned as is and never truncated.
        if (str.length() >= targetLength) {
            return str;
        }
        
        StringBuilder sb = new StringBuilder(str);
        while (sb.length() < targetLength) {
            sb.append(FIRST_CHAR);
        }
        return sb.toString();
    }

    /**
     * Generate a rank that comes after the given rank using BigInteger arithmetic.
     * 
     * @param rank the reference rank
     * @return a new rank after the reference rank
     */
    public static String generateRankAfter(String rank) {
        // A null rank gives the padded start position "aaaaaaaaaa".
        if (rank == null) {
            return normalizeRank(START_POSITION);
        }
        
        if (!isValidLexoRank(rank)) {
            // For invalid rank, just append a character
            return normalizeRank(rank + FIRST_CHAR);
        }
        
        // Special case for END_POSITION
        if (rank.equals(END_POSITION)) {
            // "zzz" gains a trailing 'a' instead of carrying, giving "zzzaaaaaaa".
            return normalizeRank(rank + FIRST_CHAR);
        }
        
        // Convert the rank to its numeric value, keeping its length
        int targetLength = rank.length();
        BigInteger normalized = toBigInteger(rank);
        
        // Increment the value
        BigInteger newValue = normalized.add(BigInteger.ONE);
        
        // Convert back to rank format
        String result = fromBigInteger(newValue, targetLength);
        
        // Check for invalid results
        if (result.equals(rank)) {
            return normalizeRank(rank + FIRST_CHAR);
        }
        
        // Ensure the result is properly padded to FIXED_LENGTH
        return normalizeRank(result);
    }

    /**
     * Generate a rank that comes before the given rank using BigInteger arithmetic.
     * 
     * @param rank the reference rank
     * @return a new rank before the reference rank
     */
    public static String generateRankBefore(String rank) {
        // A null rank gives the padded end position "zzzaaaaaaa".
        if (rank == null) {
            // If no rank is provided, return the normalized END_POSITION
            return normalizeRank(END_POSITION);
        }
        
        if (!isValidLexoRank(rank)) {
            // For invalid rank, just append a character to ensure uniqueness
            return normalizeRank(rank + LAST_CHAR); 
        }
        
        // Special case: handle minimal values like "aaa" or "aaaa" etc.
        boolean isSmallest = isSmallest(rank);
        // A rank made only of 'a' has value 0 and cannot be decremented, so 'z' is appended
        // instead, e.g. "aaa" -> "aaazaaaaaa".
        if (isSmallest) {
            // For the smallest values, append a character to maintain correct sort order
            return normalizeRank(rank + LAST_CHAR);
        }
        
        // Convert the rank to its numeric value
        BigInteger normalizedValue = toBigInteger(rank);
        
        // Decrement by 1
        if (normalizedValue.compareTo(BigInteger.ZERO) <= 0) {
            // Extra safety check - this shouldn't trigger due to isSmallest check above
            return normalizeRank(rank + LAST_CHAR);
        }
        
        // For example, "ba" (26) becomes 25, which is left-padded to "az".
        BigInteger decremented = normalizedValue.subtract(BigInteger.ONE);
        
        // Convert back to rank format - maintain the same length as original
        String result = fromBigInteger(decremented, rank.length());
        
        // If the result is the same as the original, return a different value
        if (result.equals(rank)) {
            return normalizeRank(rank + LAST_CHAR);
        }
        
        // Ensure the result is properly padded to FIXED_LENGTH
        return normalizeRank(result);
    }
    
    /**
     * Checks if a rank is the smallest possible rank value.
     * Valid smallest ranks consist of only 'a' characters.
     * Even smaller values can exist after removing trailing 'a's, but this method
     * only identifies pure 'a' sequences as edge cases.
     * 
     * @param rank the rank to check
     * @return true if the rank is the smallest possible value ('a', 'aa', etc.)
     */
    public static boolean isSmallest(String rank) {
        // Null and empty strings are not smallest, and uppercase 'A' does not match.
        return rank != null && rank.matches("^a+$");
    }

    /**
     * Helper method to generate an even smaller relative rank
     */
    public static String generateEvenSmaller(String baseRank) {
        // Ranks of length 0 or 1 give "a". A null baseRank throws a NullPointerException.
        if (baseRank.length() <= 1) {
            return "a"; // In this rare case, just keep 'a'
        }
        
        // Remove last character
        return baseRank.substring(0, baseRank.length() - 1);
    }
    
    /**
     * Generate a valid LexoRank sequence for a given index.
     * This provides a simple way to assign sequence values based on position.
     *
     * @param index the index to generate a sequence for
     * @return a valid LexoRank string
     */
    public static String generateSequenceForIndex(int index) {
        // Negative indexes give the same "aaa" as index 0.
        if (index < 0) {
            return START_POSITION;
        }
        
        StringBuilder sequence = new StringBuilder();
        sequence.append(START_POSITION);
        
        if (index == 0) {
            return sequence.toString();
        }
        
        // Append the index in base ALPHABET_SIZE (a-z as digits) after START_POSITION
        StringBuilder suffix = new StringBuilder();
        int remaining = index;
        
        // Base-26 digits are appended least significant first and reversed below, e.g. 27 = 1*26 +
        // 1 gives "bb" and the result "aaabb".
        while (remaining > 0) {
            int charValue = remaining % ALPHABET_SIZE;
            suffix.append((char) (FIRST_CHAR + charValue));
            remaining /= ALPHABET_SIZE;
        }
        
        sequence.append(suffix.reverse().toString());
        return sequence.toString();
    }
    
    /**
     * Generate a unique sequence that doesn't conflict with existing sequences.
     * This is used when a simple sequence generation might create a duplicate.
     * 
     * @param baseSequence the initial sequence to try
     * @param existingSequences list of sequences that already exist
     * @param originalSequence the original sequence (to exclude from conflict check)
     * @return a unique sequence
     */
    public static String generateUniqueSequence(String baseSequence, List<String> existingSequences, String originalSequence) {
        if (baseSequence == null) {
            baseSequence = START_POSITION;
        }
        
        // If no conflicts, return the base sequence
        if (!hasSequenceConflict(baseSequence, existingSequences, originalSequence)) {
            return baseSequence;
        }
        
        // Generate sequences between the current candidate and the maximum rank
        String newSequence = baseSequence;
        // At most 20 steps toward "zzz" are taken, and each starts from the previous candidate.
        int attempts = 0;
        int maxAttempts = 20;
        
        // Try incrementally different sequences until one doesn't conflict
        while (hasSequenceConflict(newSequence, existingSequences, originalSequence) && attempts < maxAttempts) {
            newSequence = generateLexoRankBetween(newSequence, END_POSITION);
            attempts++;
        }
        
        // The fallback contains '_' and digits, so the result then fails isValidLexoRank.
        if (attempts >= maxAttempts) {
            // If we've tried many times and still have conflicts, create a fully unique one
            // by appending a timestamp
            newSequence = baseSequence + "_" + System.currentTimeMillis();
        }
        
        return newSequence;
    }
    
    /**
     * Checks if a sequence value conflicts with existing sequences.
     * 
     * @param sequenceToCheck the sequence value to check
     * @param existingSequences list of sequences that already exist
     * @param originalSequence the original sequence (to exclude from conflict check)
     * @return true if there is a conflict
     */
    public static boolean hasSequenceConflict(String sequenceToCheck, List<String> existingSequences, String originalSequence) {
        // A null candidate, or a null or empty list, never conflicts.
        if (sequenceToCheck == null || existingSequences == null || existingSequences.isEmpty()) {
            return false;
        }
        
        for (String existingSequence : existingSequences) {
            // Skip the original sequence value (if provided)
            if (originalSequence != null && sequenceToCheck.equals(originalSequence)) {
                continue;
            }
            
            if (sequenceToCheck.equals(existingSequence)) {
                return true;
            }
        }
        
        return false;
    }
}
