/*
 * Orders strings so that runs of digits compare by numeric value rather than character by
 * character. compare() repeatedly cuts the next chunk from each string with chunk() and stops at
 * the first chunk pair that differs. Two digit chunks compare by length and then digit by digit,
 * and any other pair compares case-insensitively. If comparison throws, DbUtils.compareFallback
 * decides.
 */
package app.download;

import java.util.Comparator;

/**
 * 自然排序:观察 String.compareTo 方法会得到如下结果：
 * Item1 < Item10 < Item2
 * 自然排序（Natural ordering）的结果如下：
 * Item1 < Item2 < Item10
 */
public class NaturalOrderComparator implements Comparator<String> {

    /**
     * Returns the longest run starting at marker that is either all ASCII digits or all
     * non-digits, as set by its first character; e.g. for "ab12c" at marker 2 it returns "12".
     * marker must be below slength.
     */
    public final String chunk(String s, int slength, int marker) {
        StringBuilder chunk = new StringBuilder();
        char c = s.charAt(marker);
        chunk.append(c);
        marker++;
        if (isDigit(c)) {
            while (marker < slength) {
                c = s.charAt(marker);
                if (!isDigit(c)) {
                    break;
                }
                chunk.append(c);
                marker++;
            }
        } else {
            while (marker < slength) {
                c = s.charAt(marker);
                if (isDigit(c)) {
                    break;
                }
                chunk.append(c);
                marker++;
            }
        }
        return chunk.toString();
    }

    @Override
    public int compare(String str1, String str2) {
        // Null sorts before any string; two nulls are treated as equal.
        if (str1 == null || str2 == null) {
            return str1 == null ? (str2 == null ? 0 : -1) : 1;
        }
        try {
            int str1Length = str1.length();
            int str2Length = str2.length();
            int str1Index = 0;
            int str2Index = 0;
            while (str1Index < str1Length && str2Index < str2Length) {
                String str1Chunk = chunk(str1, str1Length, str1Index);
                str1Index += str1Chunk.length();
                String str2Chunk = chunk(str2, str2Length, str2Index);
                str2Index += str2Chunk.length();
                // Both chunks contain numeric characters
                int result;
                // Leading zeros count toward length, so "010" is longer than "9" and sorts after
                // it.
                if (isDigit(str1Chunk.charAt(0)) && isDigit(str2Chunk.charAt(0))) {
                    // Simple chunk comparison by length.
                    int str1ChunkLength = str1Chunk.length();
                    // Compare based on chunk length first
                    result = str1ChunkLength - str2Chunk.length();
                    // If equal, the first different number counts
                    if (result == 0) {
                        // Same length, so the first differing digit decides, e.g. "12" vs "19"
                        // returns '2' - '9' = -7.
                        for (int i = 0; i < str1ChunkLength; i++) {
                            result = str1Chunk.charAt(i) - str2Chunk.charAt(i);
                            if (result != 0) {
                                return result;
                            }
                        }
                    }
                } else {
                    // A digit chunk paired with a non-digit chunk also comes here and is compared
                    // as text.
                    result = str1Chunk.compareToIgnoreCase(str2Chunk);
                }
                if (result != 0) {
                    return result;
                }
            }
            // Every compared chunk matched, so the shorter string sorts first, e.g. "Item" vs
            // "Item2" gives 4 - 5 = -1.
            return str1Length - str2Length;
        } catch (Throwable e) {
            return DbUtils.compareFallback(str1, str2);
        }
    }

    public final boolean isDigit(char ch) {
        // 48 to 57 are the character codes of '0' to '9', so only ASCII digits count.
        return ch >= 48 && ch <= 57;
    }
}
