package com.mivorio.dev614087.app1011986;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helper: an audio screen opened from the start screen, with the services it starts run the
 * way Android runs them (AudioService bound and started, IntentServices handling their intents).
 * A test rule: the screen is stopped after each test.
 */
class AudioScreen extends ExternalResource {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();
	/** The actions of the intents the services were handed, last part only, e.g. "EXPAND". */
	final List<String> handled = new ArrayList<>();
	ActivityController<? extends Activity> controller;
	Activity activity;
	AudioService player;

	/** Stops the screen, so its receivers leave the broadcast manager that outlives the test. */
	@Override
	protected void after() {
		// after() can run without open() ever having been called.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** Taps the entry with this title on the start screen and builds the screen it starts. */
	AudioScreen open(int titleId) throws Exception {
		// Every track lasts 10 s and is prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Only one AudioService instance exists, and it is registered as the binder for every bind
		// to AudioService before the screen is built, so the bound service and the one handling
		// started intents are the same object.
		player = (AudioService) service(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.onBind(null));
		Activity start = StartTest.start();
		ListView list = (ListView) start.findViewById(R.id.list);
		int position = 0;
		// The title must be on the list, because the loop has no other way to end.
		while (!start.getString(titleId).equals(list.getAdapter().getItem(position).toString()))
			position++;
		list.performItemClick(null, position, position);
		Intent intent = shadowOf(start).getNextStartedActivity();
		controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		activity = controller.get();
		run();
		return this;
	}

	/** Saves the screen's playlist file with these tracks (JSON objects with uri, title, description, type), as its manager does. */
	AudioScreen savedPlaylist(String screen, String... tracks) throws Exception {
		// The file goes to "<screen>_playlist.json" in the files dir, and its id is the package
		// name plus the screen.
		Files.write(new File(app.getFilesDir(), screen + "_playlist.json").toPath(), ("{\"id\":\"com.mivorio.dev614087.app1011986."
				+ screen + "\",\"items\":[" + String.join(",", tracks) + "]}").getBytes(StandardCharsets.UTF_8));
		return this;
	}

	/** Grants or denies the system settings access that ringtones need. */
	void canWriteSettings(boolean allowed) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Each service class is created once, on first use, and then reused, so state carries from one
	 * intent to the next.
	 */
	Service service(Class<? extends Service> cls) {
		if (!services.containsKey(cls))
			services.put(cls, Robolectric.buildService(cls).create().get());
		return services.get(cls);
	}

	/** Hands every intent started so far to its service, until none is left. */
	void run() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Handling an intent may start more services, and this loop picks those up too; it ends
		// only when no started intent is left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// A null action is recorded as null. For an action without a dot, lastIndexOf gives
			// -1, so the whole action is kept.
			handled.add(intent.getAction() == null ? null : intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			if (service instanceof IntentService) {
				// This calls onHandleIntent directly on the test thread, not on IntentService's
				// worker thread. getDeclaredMethod only finds it if the service's own class
				// declares it.
				Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else
				service.onStartCommand(intent, 0, 1);
			// The main looper is idled after each intent, so the broadcasts and posts it caused
			// are delivered before the next intent is handled.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	RecyclerView list() {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// A RecyclerView has no view holders until it is measured and laid out, so
		// findViewHolderForAdapterPosition would return null without these two lines.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		run();
	}

	/** Long-presses a row and picks the context-menu entry of this group (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info). */
	boolean contextMenu(int position, int group) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group) {
				boolean handled = activity.onContextItemSelected(menu.getItem(i));
				run();
				return handled;
			}
		return false;
	}

	/** Lets the main thread and background tasks run until the condition holds (at most 10 s). */
	void await(BooleanSupplier condition) throws Exception {
		// This waits in real time because background tasks run on real threads. It returns quietly
		// at the deadline, so the caller must check the condition itself.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			run();
		}
	}

	/** The text of a view of the dialog shown last, or null while that view is hidden. */
	String dialogText(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Picks an item of the options menu. */
	boolean menu(int id) throws Exception {
		boolean handled = shadowOf(activity).clickMenuItem(id);
		run();
		return handled;
	}

	String describe() {
		return StartTest.describe(activity);
	}
}
