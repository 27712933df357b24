package com.onedrive.sdk.authentication;

import java.io.IOException;

import cloud.LocalCloud;

import com.onedrive.sdk.core.ClientException;

/**
 * Stand-in for the OneDrive SDK's Microsoft account authenticator. Signing in is plain: it hands
 * back the account the setting names (cloud.LocalCloud) with a token the local cloud accepts;
 * signing in silently takes up the token the account still holds there, as the SDK takes up the
 * sign-in it keeps on the device; logging out withdraws the token.
 */
public abstract class MSAAuthenticator {

    private final LocalCloud cloud = LocalCloud.of("onedrive");

    private String token;

    public abstract String getClientId();

    public abstract String[] getScopes();

    /** Signs in and returns the new account's token. */
    public IAccountInfo login(String emailAddressHint) {
        try {
            // The hint picks the account outright, unlike the SDK, where the user may sign in as
            // someone else.
            token = cloud.signIn(emailAddressHint != null ? emailAddressHint : cloud.account());
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e);
        }
        return getAccountInfo();
    }

    /** Signs in again with the kept account, showing no page; null when there is none (signed out). */
    public IAccountInfo loginSilent() {
        try {
            token = cloud.tokenOf(cloud.account());
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e);
        }
        return getAccountInfo();
    }

    public IAccountInfo getAccountInfo() {
        if (token == null) {
            return null;
        }
        return new IAccountInfo() {
            @Override
            public AccountType getAccountType() {
                return AccountType.MicrosoftAccount;
            }

            @Override
            public String getAccessToken() {
                return token;
            }
        };
    }

    public void logout() {
        try {
            cloud.signOut(token);
        } catch (IOException ignored) {
        }
        token = null;
    }
}
