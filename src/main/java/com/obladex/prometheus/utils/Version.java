/*
 * Parses a version into an int array once, then compares it part by part as numbers, padding the
 * shorter array with zeros; equals and hashCode both follow that padding, so equal versions hash
 * alike.
 */
package com.obladex.prometheus.utils;

/**
 * A dotted version such as "2.10.3". Missing trailing parts count as 0, so "2.1" equals "2.1.0".
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    /**
     * Throws NumberFormatException for an empty string or a part that is not a number.
     */
    public static Version parse(String version) {
        String[] texts = version.trim().split("\\.");
        int[] parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            parts[i] = Integer.parseInt(texts[i].trim());
        }
        return new Version(parts);
    }

    @Override
    public int compareTo(Version other) {
        // Example: "2.10.3" against "2.9" differs at index 1, and 10 > 9 gives 1, unlike text
        // order.
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        int end = parts.length;
        // Trailing zeros are skipped so "2.1" and "2.1.0", which are equal, give the same hash.
        while (end > 0 && parts[end - 1] == 0) {
            end--;
        }
        int hash = 1;
        for (int i = 0; i < end; i++) {
            hash = 31 * hash + parts[i];
        }
        return hash;
    }
}
