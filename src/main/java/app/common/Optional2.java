/*
 * Abstract optional value whose subclasses report whether a value is present and return it from
 * get().
 */
package app.common;

import java.io.Serializable;

public abstract class Optional2 implements Serializable {

    public abstract Object get();

    public abstract boolean isPresent();
}
