package com.altelix.android;

import android.app.Activity;
import android.content.Context;

import com.altelix.android.altelix.interfaces.AltelixEngine;
import com.altelix.android.http.HttpQueue;

/*
Entry point of the SDK. Keeps the hosting Activity that every part of the SDK works through.
 */
public final class AltelixMain
{
	private static Activity activity;

	public static AltelixEngine init( final Activity anActivity )
	{
		activity = anActivity;
		HttpQueue.setup();

		return new AltelixView();
	}

	public static Activity getActivity()
	{
		return activity;
	}

	public static Context getContext()
	{
		return activity;
	}
}
