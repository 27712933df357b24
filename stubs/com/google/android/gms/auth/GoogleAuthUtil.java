/*
 * Stand-in for Play Services' GoogleAuthUtil (play-services-auth is not served): the Google
 * sign-in. It hands out, as the account's access token, a token of the replacement Drive server
 * (loopback.DriveServer) that is running; with none running it fails as offline.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

import loopback.DriveServer;
import loopback.LoopbackServer;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        // scope is ignored, unlike the real getToken.
        DriveServer server = LoopbackServer.running(DriveServer.class);
        if (server == null) throw new IOException("NetworkError");
        return server.signIn(account.name);
    }
}
