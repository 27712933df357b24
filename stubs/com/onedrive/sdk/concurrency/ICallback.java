package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

/**
 * Stand-in for the OneDrive SDK's ICallback: the answer to an asynchronous request.
 */
public interface ICallback<T> {

    void success(T result);

    void failure(ClientException ex);
}
