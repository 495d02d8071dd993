/*
 * Sign-in options with value semantics, holding an enabled flag and an account name that are both
 * read from a builder object. DEFAULT comes from a fresh builder with the flag set to false.
 */
package app.signin;

import api.ApiOptions;

import java.util.Arrays;

import shared.ObjectChecks;

public final class SignInOptions implements ApiOptions {

    public static final SignInOptions DEFAULT;
    public final String accountName;
    public final boolean enabled;

    static {
        io.sentry.internal.debugmeta.c_2 builder = new io.sentry.internal.debugmeta.c_2(4, false);
        builder.j = Boolean.valueOf(false);
        DEFAULT = new SignInOptions(builder);
    }

    public SignInOptions(io.sentry.internal.debugmeta.c_2 builder) {
        // Unboxes the builder's flag, so a builder whose j is null makes this constructor throw
        // NullPointerException.
        this.enabled = (Boolean) builder.j;
        this.accountName = (String) builder.k;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SignInOptions)) {
            return false;
        }
        SignInOptions signInOptions = (SignInOptions) obj;
        // Beyond identity and class checks, equality rests on the enabled flag and on the account
        // name compared through ObjectChecks.equal.
        return ObjectChecks.equal(null, null) && this.enabled == signInOptions.enabled && ObjectChecks.equal(this.accountName, signInOptions.accountName);
    }

    @Override
    public final int hashCode() {
        boolean enabled = this.enabled;
        // The array matches the fields that equals compares, so equal flags and names give equal
        // hashes; Arrays.hashCode accepts the null slot and a null name.
        return Arrays.hashCode(new Object[]{null, Boolean.valueOf(enabled), this.accountName});
    }
}
