package com.amazon.identity.auth.device.authorization.api;

import android.os.Bundle;

/**
 * Stand-in for Login with Amazon's AuthorizationListener: the answer to authorize or getToken.
 */
public interface AuthorizationListener extends APIListener {

    void onCancel(Bundle cause);
}
