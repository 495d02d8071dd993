/*
 * Serializable holder of one fixed object with value semantics: holders are equal when their
 * instances are equal under Checks.areEqual, and the hash comes from a one-element array.
 */
package app.common;

import java.io.Serializable;
import java.util.Arrays;

import app.util.CommonUtils;

public final class InstanceSupplier implements Serializable {

    public final Object instance;

    public InstanceSupplier(Object obj) {
        this.instance = obj;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof InstanceSupplier) {
            return Checks.areEqual(this.instance, ((InstanceSupplier) obj).instance);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.instance});
    }

    @Override
    public final String toString() {
        // Renders as Suppliers.ofInstance(x); the instance must be non-null here because its
        // toString() is called directly.
        return CommonUtils.concatThree("Suppliers.ofInstance(", this.instance.toString(), ")");
    }
}
