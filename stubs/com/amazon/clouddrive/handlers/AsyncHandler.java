package com.amazon.clouddrive.handlers;

/**
 * Stand-in for the Amazon Cloud Drive SDK's AsyncHandler: the answer to an asynchronous request.
 */
public interface AsyncHandler<Q, R> {

    void onSuccess(Q request, R result);

    void onError(Q request, Exception e);

    void onCanceled(Q request);
}
