/*
 * Chooses among several API client constructors by an integer type fixed at construction. The two
 * creation methods cover separate ranges, 0 to 4 in e and 5 to 8 in f, and pass every other type
 * to the superclass's version of the same method. Each case casts the untyped options object to
 * the class its branch expects, so options of another class fail with ClassCastException.
 * SignInApi builds this factory with type 1.
 */
package app.signin;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import api.ApiClient;
import api.ConnectionCallbacks;
import api.ConnectionFailedListener;
import api.NoOptions;

import app.common.ApiClientImpl;
import app.misc.JsBridgeViewModel;

import auth.AuthOptions;

import authclient.AuthClient;

import clients.ExtraOptionsClient;
import clients.OptionsClient;
import clients.SignInOptionsClient;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import connection.ConnectionListener;

import io.sentry.android.core.d_2;

import options.ClientOptions;
import options.ExtraClientOptions;

import services.ConfiguredServiceClient;
import services.NumberedServiceClient;

import shared.ServiceConfig;

/** Builds the API client for the API selected by {@link #type}. */
public final class ClientFactory extends a_2 {

    /**
     * Selects the branch in both e and f; any value outside the handled cases reaches the
     * superclass.
     */
    public final int type;

    public ClientFactory(int type) {
        super();
        this.type = type;
    }

    @Override
    public ApiClient e(Context context, Looper looper, d_2 clientSettings, Object obj, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
        switch (this.type) {
            case 0:
                SignInOptions signInOptions = (SignInOptions) obj;
                ConnectionListener signInCallbacks = (ConnectionListener) connectionCallbacks;
                ConnectionListener signInFailedListener = (ConnectionListener) connectionFailedListener;
                return new SignInOptionsClient(context, looper, clientSettings, signInOptions, signInCallbacks, signInFailedListener);
            case 1:
                GoogleSignInOptions googleSignInOptions = (GoogleSignInOptions) obj;
                ConnectionListener googleCallbacks = (ConnectionListener) connectionCallbacks;
                ConnectionListener googleFailedListener = (ConnectionListener) connectionFailedListener;
                return new JsBridgeViewModel(context, looper, clientSettings, googleSignInOptions, googleCallbacks, googleFailedListener);
            case 2:
                NoOptions noOptions = (NoOptions) obj;
                // The options are only cast, not used; 148 and 0 go to ApiClientImpl as fixed
                // constructor arguments.
                return new ApiClientImpl(context, looper, 148, clientSettings, connectionCallbacks, connectionFailedListener, 0);
            case 3:
                AuthOptions authOptions = (AuthOptions) obj;
                // getClass() throws NullPointerException when clientSettings is null, before any
                // bundle is built.
                clientSettings.getClass();
                // The session id from the settings is optional; when it is null, the sessionId key
                // is left out of the bundle entirely.
                Integer num = (Integer) clientSettings.o;
                Bundle bundle = new Bundle();
                // The bundle carries fixed sign-in values: no requested account, server client id,
                // hosted domain or log session id; offline access, id token, forced refresh code
                // and access-token wait off; prompt mode for the auth code on.
                bundle.putParcelable("com.google.android.gms.signin.internal.clientRequestedAccount", null);
                if (num != null) {
                    bundle.putInt("com.google.android.gms.common.internal.ClientSettings.sessionId", num.intValue());
                }
                bundle.putBoolean("com.google.android.gms.signin.internal.offlineAccessRequested", false);
                bundle.putBoolean("com.google.android.gms.signin.internal.idTokenRequested", false);
                bundle.putString("com.google.android.gms.signin.internal.serverClientId", null);
                bundle.putBoolean("com.google.android.gms.signin.internal.usePromptModeForAuthCode", true);
                bundle.putBoolean("com.google.android.gms.signin.internal.forceCodeForRefreshToken", false);
                bundle.putString("com.google.android.gms.signin.internal.hostedDomain", null);
                bundle.putString("com.google.android.gms.signin.internal.logSessionId", null);
                bundle.putBoolean("com.google.android.gms.signin.internal.waitForAccessTokenRefresh", false);
                return new AuthClient(context, looper, clientSettings, bundle, connectionCallbacks, connectionFailedListener);
            case 4:
                // Type 4 never returns a client: null options throw NullPointerException and any
                // other options throw ClassCastException.
                obj.getClass();
                throw new ClassCastException();
            default:
                // Any type outside 0 to 4, including the 5 to 8 that f handles, falls to the
                // superclass here.
                return super.e(context, looper, clientSettings, obj, connectionCallbacks, connectionFailedListener);
        }
    }

    /**
     * Second entry point for types 5 to 8; it receives ConnectionListener callbacks directly, so
     * no narrowing casts are needed.
     */
    @Override
    public ApiClient f(Context context, Looper looper, d_2 clientSettings, Object obj, ConnectionListener callbackListener, ConnectionListener failureListener) {
        switch (this.type) {
            case 5:
                NoOptions noOptions = (NoOptions) obj;
                // 449 and 0 are fixed constructor arguments; the NoOptions cast only checks the
                // options' class.
                return new NumberedServiceClient(context, looper, 449, clientSettings, callbackListener, failureListener, 0);
            case 6:
                ServiceConfig serviceConfig = (ServiceConfig) obj;
                // Of types 5 to 8, only type 6 hands its options object on to the client it
                // builds.
                return new ConfiguredServiceClient(context, looper, clientSettings, serviceConfig, callbackListener, failureListener);
            case 7:
                ClientOptions clientOptions = (ClientOptions) obj;
                return new OptionsClient(context, looper, clientSettings, callbackListener, failureListener);
            case 8:
                ExtraClientOptions extraClientOptions = (ExtraClientOptions) obj;
                return new ExtraOptionsClient(context, looper, clientSettings, callbackListener, failureListener);
            default:
                // Types 0 to 4 reach the superclass here as well.
                return super.f(context, looper, clientSettings, obj, callbackListener, failureListener);
        }
    }
}
