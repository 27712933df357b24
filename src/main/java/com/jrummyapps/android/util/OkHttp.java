package com.jrummyapps.android.util;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's shared HTTP client.
 */
public class OkHttp {

  private static final OkHttpClient CLIENT = new OkHttpClient();

  private OkHttp() {
    throw new AssertionError("no instances");
  }

  /**
   * Send the request in the background; a failed call is tried again up to {@code retries} times
   * before the callback hears of the failure.
   */
  public static void enqueue(@NonNull final Request request, final int retries, @NonNull final Callback callback) {
    CLIENT.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        if (retries > 0) {
          enqueue(request, retries - 1, callback);
        } else {
          callback.onFailure(call, e);
        }
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        callback.onResponse(call, response);
      }
    });
  }

}
