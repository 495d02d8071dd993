/*
 * Optional2 case that always holds a value: isPresent() is fixed at true and get() returns the
 * wrapped reference. Equality and hashing defer to the reference, so two instances match exactly
 * when their references are equal.
 */
package app.common;

import app.util.CommonUtils;

import model.WrappedValue;

public final class PresentOptional extends Optional2 {

    public final WrappedValue reference;

    public PresentOptional(WrappedValue reference) {
        this.reference = reference;
    }

    @Override
    public final Object get() {
        return this.reference;
    }

    @Override
    public final boolean isPresent() {
        return true;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof PresentOptional) {
            return this.reference.equals(((PresentOptional) obj).reference);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Adding a fixed constant shifts this hash away from the reference's own hash, while equal
        // references still give equal hashes.
        return this.reference.hashCode() + 1502476572;
    }

    @Override
    public final String toString() {
        return CommonUtils.concatThree("Optional.of(", this.reference.toString(), ")");
    }
}
