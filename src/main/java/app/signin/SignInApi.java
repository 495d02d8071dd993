/*
 * Builds the static signInApi value once at class load from the name Auth.GOOGLE_SIGN_IN_API, a
 * ClientFactory of type 1 and an i_2 created with 9.
 */
package app.signin;

import io.sentry.hints.i_2;
import io.sentry.internal.debugmeta.c_2;

public abstract class SignInApi {
    public static final c_2 signInApi;

    static {
        i_2 hint = new i_2(9);
        ClientFactory clientFactory = new ClientFactory(1);
        signInApi = new c_2("Auth.GOOGLE_SIGN_IN_API", clientFactory, hint);
    }

}
