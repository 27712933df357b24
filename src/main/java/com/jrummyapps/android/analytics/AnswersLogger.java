/*
 * Forwards Analytics events to the Answers SDK as custom events, through one shared instance
 * behind a private constructor.
 */
package com.jrummyapps.android.analytics;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

public class AnswersLogger implements Analytics.EventLogger
{
	private static final AnswersLogger INSTANCE = new AnswersLogger();

	public static AnswersLogger getInstance()
	{
		return INSTANCE;
	}

	private AnswersLogger()
	{
	}

	@Override
	public void log(@NonNull String event, @Nullable Bundle params)
	{
		// Events are silently dropped until Fabric has been initialized.
		if (Fabric.isInitialized())
		{
			final CustomEvent customEvent = new CustomEvent(event);

			if (params != null)
			{
				// Each Bundle value, whatever its type, becomes a string attribute through
				// String.valueOf.
				for (String key : params.keySet())
				{
					//noinspection ConstantConditions
					customEvent.putCustomAttribute(key, String.valueOf(params.get(key)));
				}
			}

			Answers.getInstance().logCustom(customEvent);
		}
	}
}
