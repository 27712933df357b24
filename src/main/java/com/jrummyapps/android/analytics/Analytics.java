/*
 * Fans analytics events out to any number of registered EventLogger sinks through one internal
 * dispatcher. Registration and removal change a HashSet under its lock and then publish a new
 * array snapshot in a volatile field, so logging loops over a stable array without locking.
 * EventBuilder collects typed parameters into a Bundle and sends them through the same path.
 */
package com.jrummyapps.android.analytics;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Analytics
{
	/**
	 * Shared empty snapshot used before any logger is added and after removeAll, so dispatch
	 * always has an array to loop over.
	 */
	private static final EventLogger[] EMPTY_LOGGER_ARRAY = new EventLogger[0];

	private static final Set<EventLogger> LOGGERS = new HashSet<>();

	/**
	 * Dispatcher behind every log call. The add methods refuse it, because dispatching to itself
	 * would recurse without end.
	 */
	private static final EventLogger LOGGER = new EventLogger(){

		@Override
		public void log(@NonNull String event, @Nullable Bundle params)
		{
			// The array is read once per event, so loggers added or removed during this loop do
			// not affect it. With no loggers registered, the event is dropped.
			for (EventLogger logger : loggerAsArray)
			{
				logger.log(event, params);
			}
		}
	};

	static volatile EventLogger[] loggerAsArray = EMPTY_LOGGER_ARRAY;

	public static void add(EventLogger logger)
	{
		if (logger == null)
		{
			throw new NullPointerException("logger == null");
		}
		if (logger == LOGGER)
		{
			throw new IllegalArgumentException("Cannot add the main logger.");
		}
		synchronized (LOGGERS)
		{
			LOGGERS.add(logger);
			// Adding a logger that is already registered leaves the set unchanged, so that logger
			// is still called only once per event.
			loggerAsArray = LOGGERS.toArray(new EventLogger[LOGGERS.size()]);
		}
	}

	/**
	 * Every entry is checked before any is added, so a null or the dispatcher anywhere in the
	 * array leaves the registered set unchanged.
	 */
	public static void add(EventLogger... loggers)
	{
		synchronized (LOGGER)
		{
			if (loggers == null)
			{
				throw new NullPointerException("loggers == null");
			}
			for (EventLogger logger : loggers)
			{
				if (logger == null)
				{
					throw new NullPointerException("loggers contains null");
				}
				if (logger == LOGGER)
				{
					throw new IllegalArgumentException("Cannot add the main logger.");
				}
			}
			synchronized (LOGGERS)
			{
				Collections.addAll(LOGGERS, loggers);
				loggerAsArray = LOGGERS.toArray(new EventLogger[LOGGERS.size()]);
			}
		}
	}

	public static void log(@NonNull @Size(max = 32) String event)
	{
		LOGGER.log(event, null);
	}

	public static void log(@NonNull @Size(max = 32) String event, @Nullable Bundle params)
	{
		LOGGER.log(event, params);
	}

	public static EventBuilder newEvent(@NonNull String event)
	{
		return new EventBuilder(event);
	}

	public static void remove(EventLogger logger)
	{
		synchronized (LOGGERS)
		{
			// Removing a logger that is not registered throws instead of being ignored, and the
			// snapshot is rebuilt only on success.
			if (!LOGGERS.remove(logger))
			{
				throw new IllegalArgumentException("Cannot remove a logger which hasn't been added yet: " + logger);
			}
			loggerAsArray = LOGGERS.toArray(new EventLogger[LOGGERS.size()]);
		}
	}

	public static void removeAll()
	{
		synchronized (LOGGERS)
		{
			LOGGERS.clear();
			loggerAsArray = EMPTY_LOGGER_ARRAY;
		}
	}

	public static class EventBuilder
	{
		private final String name;
		private final Bundle params = new Bundle();

		EventBuilder(@NonNull @Size(max = 32) String event)
		{
			this.name = event;
		}

		/**
		 * The same Bundle is sent on each call, so calling this again logs the current parameters
		 * again.
		 */
		public void log()
		{
			Analytics.log(name, params);
		}

		public EventBuilder put(@NonNull String key, double value)
		{
			params.putDouble(key, value);
			return this;
		}

		public EventBuilder put(@NonNull String key, int value)
		{
			params.putInt(key, value);
			return this;
		}

		public EventBuilder put(@NonNull String key, long value)
		{
			params.putLong(key, value);
			return this;
		}

		public EventBuilder put(@NonNull String key, @Size(max = 24) String value)
		{
			params.putString(key, value);
			return this;
		}

		/**
		 * Any other value is stored as its String.valueOf text, so null becomes the string "null".
		 */
		public EventBuilder put(@NonNull String key, Object value)
		{
			params.putString(key, String.valueOf(value));
			return this;
		}
	}

	public interface EventLogger
	{
		/**
		 * @param event  The name of the event to log.
		 * @param values An optional set of event values.
		 */
		void log(@NonNull String event, @Nullable Bundle values);
	}
}
