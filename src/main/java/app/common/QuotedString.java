/*
 * Immutable string value that sorts shortest-first and prints itself wrapped in double quotes.
 */
package app.common;

import java.util.Arrays;

import text.TextBuilder;

public final class QuotedString implements Comparable {
    /**
     * Fixed kind tag; compareTo checks it before the value, and hashCode mixes it in with the
     * value.
     */
    public final int kind() {
        return 3;
    }

    public final String value;

    public QuotedString(String str) {
        this.value = str;
    }

    @Override
    public final int compareTo(Object obj) {
        QuotedString quotedString = (QuotedString) obj;
        if (3 != quotedString.kind()) {
            return 3 - quotedString.kind();
        }
        // Shorter strings sort first, and equal lengths fall back to String.compareTo; "ab"
        // against "b" gives 2 - 1 = 1, so "b" comes before "ab".
        String str = quotedString.value;
        int length = str.length();
        String str2 = this.value;
        return str2.length() != length ? str2.length() - str.length() : str2.compareTo(str);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        Class<?> otherClass = obj.getClass();
        // Requires the exact class, and null was already rejected above, so only another
        // QuotedString with an equal value matches.
        if (QuotedString.class != otherClass) {
            return false;
        }
        QuotedString quotedString = (QuotedString) obj;
        return this.value.equals(quotedString.value);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{3, this.value});
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("\"");
        return TextBuilder.append(builder, this.value, "\"");
    }
}
