package com.amazon.identity.auth.device.authorization.api;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

/**
 * Stand-in for Login with Amazon's APIListener: the answer to a request such as getProfile.
 */
public interface APIListener {

    void onSuccess(Bundle response);

    void onError(AuthError error);
}
