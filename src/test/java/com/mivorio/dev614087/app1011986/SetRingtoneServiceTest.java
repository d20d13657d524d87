/*
 * Runs SetRingtoneService for a bundled asset and for a missing file, then checks two things: the
 * local broadcasts it sends, and the default sound URI that RingtoneManager then reports for each
 * type. setUp registers a receiver that records the suffix of each broadcast action in broadcasts.
 * set() starts the service the way the screens do, and tests compare the recorded list and the
 * RingtoneManager state after it returns.
 */
package com.mivorio.dev614087.app1011986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService makes a track the ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The service's action and extra names are all its full class name plus a suffix, so one
	 * prefix builds and strips them.
	 */
	static final String PREFIX = "com.mivorio.dev614087.app1011986.SetRingtoneService.";

	final Application app = RuntimeEnvironment.getApplication();
	final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		// Only the success and error actions are collected. The default category is added so
		// broadcasts that carry it still match the filter.
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeping only the suffix lets the asserts compare short names such as
				// RINGTONE_SET.
				broadcasts.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
	}

	/** Runs the service as the screens start it: the item, its playlist's folder and the sound type. */
	void set(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", "audio")
				.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// onHandleIntent is called directly on the created service, so the work runs on the test
		// thread and is done when this line returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager delivers through the main looper, so idling it is what hands the
		// broadcasts to the receiver before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setsTheBundledToneAsNotificationSound() throws Exception {
		set(new AudioItem("tone.wav", "Tone", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_NOTIFICATION);
		// Exactly one broadcast is expected: a second message or an added error would fail the
		// list comparison.
		assertEquals(List.of("RINGTONE_SET"), broadcasts);
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		// The notification URI must resolve to content whose length matches the bundled tone file.
		assertEquals(8044, app.getContentResolver().openInputStream(sound).readAllBytes().length);
		// Setting the notification sound must leave the ringtone type unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aMissingTrackIsAnError() {
		set(new AudioItem("/no/such.wav", "None", "", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);
		// A path that does not exist produces only an ERROR broadcast, and the alarm sound stays
		// unset.
		assertEquals(List.of("ERROR"), broadcasts);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
