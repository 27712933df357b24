package com.amazon.identity.auth.device.authorization.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

import java.io.IOException;

import cloud.LocalCloud;

/**
 * Stand-in for Login with Amazon's AmazonAuthorizationManager. Signing in is plain: authorize hands
 * back the account the setting names (cloud.LocalCloud) and a token the local Amazon cloud
 * accepts, kept in this device's preferences as Login with Amazon keeps its own.
 */
public class AmazonAuthorizationManager {

    private final LocalCloud cloud = LocalCloud.of("amazon");
    private final SharedPreferences store;

    public AmazonAuthorizationManager(Context context, Bundle options) {
        store = context.getSharedPreferences("com.amazon.identity.auth.device", Context.MODE_PRIVATE);
    }

    /**
     * Unlike Login with Amazon, no sign-in screen is shown, onCancel is never called, and scopes
     * and options are ignored.
     */
    public void authorize(String[] scopes, Bundle options, AuthorizationListener listener) {
        String account = cloud.account();
        try {
            store.edit().putString("token", cloud.signIn(account)).commit();
        } catch (IOException e) {
            listener.onError(new AuthError(e.getMessage(), e));
            return;
        }
        listener.onSuccess(new Bundle());
    }

    /** Answers with the stored token, or an error when nobody has signed in. */
    public void getToken(String[] scopes, AuthorizationListener listener) {
        String token = getStoredToken();
        if (token == null) {
            listener.onError(new AuthError("Not signed in", null));
            return;
        }
        Bundle response = new Bundle();
        response.putString(AuthzConstants.BUNDLE_KEY.TOKEN.val, token);
        listener.onSuccess(response);
    }

    /** Answers with the signed-in account's profile: its user id and name. */
    public void getProfile(APIListener listener) {
        String account;
        try {
            account = cloud.accountOf(getStoredToken());
        } catch (IOException e) {
            listener.onError(new AuthError(e.getMessage(), e));
            return;
        }
        Bundle profile = new Bundle();
        profile.putString(AuthzConstants.PROFILE_KEY.USER_ID.val, account);
        profile.putString(AuthzConstants.PROFILE_KEY.NAME.val, account);
        Bundle response = new Bundle();
        response.putBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val, profile);
        listener.onSuccess(response);
    }

    /** The token that requests to the cloud are sent with. */
    public String getStoredToken() {
        return store.getString("token", null);
    }
}
