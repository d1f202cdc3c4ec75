package com.ObvoVio.tamer;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Records the local broadcasts of the given actions, and runs what the main thread has queued.
 */
final class Broadcasts extends BroadcastReceiver
{
	final List<Intent> received = new ArrayList<>();

	Broadcasts(final String... actions)
	{
		final IntentFilter filter = new IntentFilter();
		for (final String action : actions)
		{
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		received.add(intent);
	}

	List<String> actions()
	{
		idle();
		final List<String> actions = new ArrayList<>();
		for (final Intent intent : received)
		{
			actions.add(intent.getAction());
		}
		return actions;
	}

	/**
	 * The last broadcast received, which must be of this action.
	 */
	Intent last(final String action)
	{
		idle();
		assertTrue("nothing received", !received.isEmpty());
		final Intent intent = received.get(received.size() - 1);
		assertEquals(action, intent.getAction());
		return intent;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main thread's queue until the condition holds, for work done on other threads.
	 */
	static void idleUntil(final BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Runs the next service that the app started, as Android would: created, then handed its
	 * intent on its worker thread.
	 */
	static <T extends AudioCacheWorker> T runStarted(final Class<T> type) throws ReflectiveOperationException
	{
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("no service started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		final T service = Robolectric.buildService(type, intent).create().get();
		type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
		idle();
		return service;
	}
}
