package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.io.IOException;
import java.util.Collection;

import cloud.LocalCloud;

/**
 * Stand-in for the Facebook SDK's LoginManager. Signing in is plain: no page is shown, the account
 * the setting names (cloud.LocalCloud) signs in with a token the local Graph stand-in accepts,
 * and the registered callback hears of it at once. Logging out withdraws the token.
 */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private final LocalCloud cloud = LocalCloud.of("facebook");
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * callbackManager is ignored: unlike the SDK, results reach this callback directly, not
     * through onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String account = cloud.account();
        AccessToken token;
        try {
            token = new AccessToken(cloud.signIn(account), account);
        } catch (IOException e) {
            callback.onError(new FacebookException(e.getMessage(), e));
            return;
        }
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }

    public void logOut() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            try {
                cloud.signOut(token.getToken());
            } catch (IOException ignored) {
            }
        }
        AccessToken.setCurrentAccessToken(null);
    }
}
