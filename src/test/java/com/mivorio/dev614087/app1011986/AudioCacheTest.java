/*
 * Drives AudioCacheService, the FileDownloader, AudioCacheLoader and AudioCacheSaver intent
 * services, and NetworkState the way the screens do. They run against an in-process HttpServer
 * that serves 3 MiB of seeded random bytes. Outcomes are checked through cache item states, files
 * on disk, foreground notifications and the local broadcasts recorded in sent. Intents the app
 * starts are taken from the shadow application and their onHandleIntent is invoked directly, or on
 * a separate thread when a test must cancel mid-transfer. Every service built here is kept in
 * services and destroyed after the test, and registerCache is called with null for both cache file
 * names.
 */
package com.mivorio.dev614087.app1011986;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache through the intents and calls the screens use, against an HTTP server on
 * 127.0.0.1. IntentServices the app starts are run here as their worker would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix for every action and extra name built in this class.
	 */
	static final String X = "com.mivorio.dev614087.app1011986.";

	Application app;
	HttpServer server;
	String base;
	/**
	 * 3 << 20 is 3,145,728 bytes, filled from Random(1) so each run serves the same content and
	 * downloads can be compared byte for byte.
	 */
	final byte[] audio = new byte[3 << 20];
	/**
	 * slowRequested opens once the /slow handler has sent its first byte; slowRelease lets it send
	 * the rest, after waiting at most 10 s.
	 */
	final CountDownLatch slowRequested = new CountDownLatch(1), slowRelease = new CountDownLatch(1);
	final List<Intent> sent = new ArrayList<>();
	final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			sent.add(intent);
		}
	};
	final List<ServiceController<?>> services = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		new Random(1).nextBytes(audio);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The full length is declared even for /slow, so the client sees a normal 200 response
			// of fixed size and keeps waiting for the remaining bytes.
			exchange.sendResponseHeaders(200, audio.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (path.startsWith("/slow")) {
					out.write(audio, 0, 1);
					out.flush();
					slowRequested.countDown();
					// On a timeout the rest is still written; if the client has closed the
					// connection the write throws and the catch below swallows it.
					slowRelease.await(10, TimeUnit.SECONDS);
					out.write(audio, 1, audio.length - 1);
				} else out.write(audio);
			} catch (Exception e) {
				// the client stopped reading
			}
		});
		// A cached thread pool lets a blocked /slow request run beside a /track.mp3 request
		// instead of holding it up on a single thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Wi-Fi by default, so queued downloads are allowed unless a test changes the network.
		network(ConnectivityManager.TYPE_WIFI);
		// PROGRESS is not in this filter, so actions() only ever lists status broadcasts.
		IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.ERROR");
		filter.addAction(X + "FileDownloader.broadcast.CANCELLED");
		for (String a : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"})
			filter.addAction(X + "AudioCache.broadcast." + a);
		// A filter matches only intents whose categories it all contains, so adding DEFAULT lets
		// broadcasts carrying that category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		// Destroys each service still held; destroy() has already removed and destroyed the ones a
		// test ended itself.
		for (ServiceController<?> s : services) s.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("Audio572167_cache.dat", null);
		server.stop(0);
	}

	void network(int type) {
		// A negative type clears the active network; any other type gives a connected, available
		// network of that type.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	<T extends android.app.Service> T create(Class<T> cls, Intent intent) {
		ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
		services.add(controller);
		return controller.get();
	}

	void destroy(android.app.Service service) {
		for (ServiceController<?> s : services)
			if (s.get() == service) {
				services.remove(s);
				s.destroy();
				return;
			}
	}

	/** The cache service as a screen binds it. */
	AudioCacheService bind() {
		AudioCacheService created = create(AudioCacheService.class, null);
		// Goes through onBind as a screen would and takes the service back out of the
		// ServiceBinder's serviceRef.
		return (AudioCacheService) ((ServiceBinder<?>) created.onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
	}

	/** What a screen's startService(intent) does to the cache service. */
	static void start(AudioCacheService service, String action, String extra, Object value) {
		Intent intent = new Intent(X + "AudioCache.action." + action);
		if (value instanceof String) intent.putExtra(X + "extra." + extra, (String) value);
		if (value instanceof Boolean) intent.putExtra(X + "extra." + extra, (Boolean) value);
		// Each call uses flags 0 and startId 1, then idles so broadcasts posted to the main looper
		// are delivered.
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	/** Runs the next service the app started, which must be of class cls, and returns it. */
	<T extends IntentService> T runNext(Class<T> cls) throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		// The next started intent must name cls; if the app starts services in a different order,
		// this assertion fails.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T service = create(cls, intent);
		// onHandleIntent is protected, so it is made accessible and called synchronously on the
		// test thread instead of on the IntentService worker.
		Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		idle();
		return service;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 s, idling the main looper each round; the final
		// assertion fails the test if the condition never held.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	List<String> actions() {
		List<String> actions = new ArrayList<>();
		// Keeps the text after the last dot, so an action ending in ".broadcast.DOWNLOADED"
		// becomes "DOWNLOADED".
		for (Intent i : sent) actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
		return actions;
	}

	@Test
	public void downloadsATrackWithProgressThenPlaysIt() throws Exception {
		AudioCacheService cache = create(AudioCacheService.class, null);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		List<Integer> progress = new ArrayList<>();
		IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Read on each PROGRESS broadcast, so each entry is the notification's progress at
				// that moment.
				Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
				progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
			}
		}, filter);
		String uri = base + "/track.mp3";
		// menu item 11 without a bound service: download, then play through the screen's PendingIntent
		Intent play = new Intent(X + "audio.action.PLAY").setClassName(app, X + "AudioService");
		Intent download = new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(X + "extra.FROM_URI", uri).putExtra(X + "extra.AUTOPLAY", true)
				.putExtra(X + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
		// Called directly with no bound screen; until FileDownloader runs, the item stays QUEUED
		// and the service is in the foreground.
		cache.onStartCommand(download, 0, 1);

		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(uri).state);
		assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
		assertEquals("audio_cache", shadowOf(cache).getLastForegroundNotification().getChannelId());
		runNext(FileDownloader.class);

		assertArrayEquals(audio, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
		assertTrue(cache.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions());
		// Two progress broadcasts are expected, the second reporting all 3 << 20 bytes.
		assertEquals(2, progress.size());
		assertEquals(3 << 20, (int) progress.get(1));
		assertTrue(shadowOf(cache).isForegroundStopped());
		// Because AUTOPLAY was set, the PendingIntent's PLAY intent is started once the download
		// ends.
		assertEquals(X + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());

		// asked again, the cached file is handed out without a download
		assertTrue(cache.download(uri, false, true, null));
		idle();
		assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
		assertEquals("ALREADY_IN_CACHE", actions().get(2));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelsADownloadAndDeletesACachedTrack() throws Exception {
		AudioCacheService cache = bind();
		String slow = base + "/slow.mp3";
		cache.downloadFile(slow);
		Intent work = shadowOf(app).getNextStartedService();
		FileDownloader downloader = create(FileDownloader.class, work);
		// Runs on its own thread because onHandleIntent blocks inside the /slow transfer while the
		// test cancels it.
		Thread worker = new Thread(() -> downloader.onHandleIntent(work));
		worker.start();
		// Waits for the server's first byte and then for the DOWNLOADING state, so the cancel
		// lands on a transfer in progress.
		assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
		await(() -> cache.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);

		cache.cancelDownload(slow);
		// cancelDownload starts the downloader again; this hands that intent to the running
		// instance as start id 2, and the release then lets the blocked read go on so the worker
		// sees the cancel.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		slowRelease.countDown();
		worker.join(10000);
		idle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slow).state);
		// The partial file is expected to be gone after the cancel.
		assertFalse(new File(cache.getFilePath(slow)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());

		// menu item 12 with a bound service: cache for later, no play after it
		String uri = base + "/track.mp3";
		cache.downloadFile(uri);
		runNext(FileDownloader.class);
		assertNull(shadowOf(app).getNextStartedService());
		String path = cache.getFilePath(uri);
		assertTrue(new File(path).exists());

		start(cache, "DELETE", "FROM_URI", uri);
		await(() -> actions().contains("DELETED"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(uri));
		// After a delete the item remains, with state READY and no cached file.
		assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
	}

	@Test
	public void cancelsTheFirstOfTwoQueuedDownloadsAndStillDownloadsTheSecond() throws Exception {
		AudioCacheService cache = bind();
		String slow = base + "/slow.mp3", uri = base + "/track.mp3";
		cache.downloadFile(slow);
		cache.downloadFile(uri);
		// one downloader takes both requests into its own work queue, as the system hands them over
		Intent first = shadowOf(app).getNextStartedService();
		FileDownloader downloader = create(FileDownloader.class, first);
		// Both requests go through onStartCommand, so the IntentService queues them on its own
		// worker thread rather than the test calling onHandleIntent.
		downloader.onStartCommand(first, 0, 1);
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
		await(() -> cache.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);

		cache.cancelDownload(slow);
		// The cancel is the third start; isStoppedBySelf stays false because the second request is
		// still queued.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
		assertFalse(shadowOf(downloader).isStoppedBySelf());
		slowRelease.countDown();
		await(() -> !cache.isPending(uri));
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slow).state);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
		assertArrayEquals(audio, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
		// The slow download's DOWNLOADING and CANCELLED are expected before the second download's
		// own pair.
		assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "DOWNLOADING", "DOWNLOADED"), actions());
		assertTrue(shadowOf(cache).isForegroundStopped());

		// asked again, the cancelled track starts over, its notification not at the last one's end
		assertTrue(cache.downloadFile(slow));
		// A restarted download's foreground notification is expected to begin at progress 0.
		assertEquals(0, shadowOf(cache).getLastForegroundNotification().extras.getInt(Notification.EXTRA_PROGRESS));
	}

	@Test
	public void aCancelOfAnotherDownloadIsIgnoredAndOneWithoutExtrasStopsTheRunningOne() throws Exception {
		AudioCacheService cache = bind();
		String slow = base + "/slow.mp3";
		cache.downloadFile(slow);
		Intent work = shadowOf(app).getNextStartedService();
		FileDownloader downloader = create(FileDownloader.class, work);
		downloader.onStartCommand(work, 0, 1);
		assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
		await(() -> cache.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);

		// A cancel naming another URI must leave the running download alone, while the cancel with
		// no URI that follows stops it.
		downloader.onStartCommand(new Intent(X + "FileDownloader.action.CANCEL").putExtra(X + "extra.FROM_URI", base + "/other.mp3"), 0, 2);
		downloader.onStartCommand(new Intent(X + "FileDownloader.action.CANCEL"), 0, 3);
		slowRelease.countDown();
		// A stopSelf id of 3 means the worker has handled start ids 1 to 3.
		await(() -> shadowOf(downloader).getStopSelfId() == 3); // the worker has taken all three
		idle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slow).state);
		assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED"), actions());
	}

	@Test
	public void keepsTheMapAcrossRestartsAndMergesAScreensOldFile() throws Exception {
		// a screen of an older version kept its own cache file
		AudioCacheService old = bind();
		// setCurrentFile starts an AudioCacheLoader for that file, and runNext runs it before any
		// item is added.
		old.setCurrentFile("Audio572167_cache.dat");
		runNext(AudioCacheLoader.class);
		String uri = base + "/track.mp3";
		old.setPlaybackPosition(uri, 5000);
		old.downloadFile(uri);
		runNext(FileDownloader.class);
		// The third started service is expected to be AudioCacheSaver, which writes the map after
		// the last download ends.
		runNext(AudioCacheSaver.class); // the last download's end saves the map
		File oldFile = app.getFileStreamPath("Audio572167_cache.dat");
		assertTrue(oldFile.exists());
		destroy(old);
		// As in tearDown, registerCache is called with null for the old name after its service is
		// destroyed.
		AudioCacheService.registerCache("Audio572167_cache.dat", null);

		// the screens now share audio_cache.dat and merge their old file into it
		AudioCacheService cache = bind();
		cache.setCurrentFile("audio_cache.dat");
		runNext(AudioCacheLoader.class);
		// The merge starts a loader for the old file; its item, with position 5000, joins the
		// current map, and the old file is deleted later, hence the await.
		cache.mergeAndDelete("Audio572167_cache.dat");
		runNext(AudioCacheLoader.class);
		assertTrue(cache.isCached(uri));
		assertEquals(5000, cache.getItem(uri).position);
		await(() -> !oldFile.exists());
		// Merging a file that no longer exists is expected to start no service.
		cache.mergeAndDelete("Audio572167_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());

		// menu item 18, reset to start, then the screen asks to save what changed
		cache.setPlaybackPosition(uri, 0);
		// With ONLY_IF_CHANGED set, the position change from 5000 to 0 counts as a change, so a
		// saver runs and SAVED is broadcast.
		start(cache, "SAVE_CACHE", "ONLY_IF_CHANGED", true);
		runNext(AudioCacheSaver.class);
		assertTrue(actions().contains("SAVED"));

		// after a restart the map is loaded back
		String path = cache.getFilePath(uri);
		destroy(cache);
		AudioCacheService.registerCache("audio_cache.dat", null);
		// A new bound service reads the map from disk and should show the same path, position 0
		// and DOWNLOADED.
		AudioCacheService again = bind();
		again.setCurrentFile("audio_cache.dat");
		runNext(AudioCacheLoader.class);
		assertTrue(again.isCached(uri));
		assertEquals(path, again.getFilePath(uri));
		assertEquals(0, again.getItem(uri).position);
		assertEquals(CacheItem.CacheState.DOWNLOADED, again.getItem(uri).state);
	}

	@Test
	public void refusesWithoutNetworkAndAllowsQueuedDownloadsOnlyOnWifi() {
		AudioCacheService cache = bind();
		// Wi-Fi makes both checks true; mobile keeps the network available but disallows
		// downloads; no network makes both false.
		assertTrue(NetworkState.isAvailable() && NetworkState.isDownloadAllowed());
		network(ConnectivityManager.TYPE_MOBILE);
		assertTrue(NetworkState.isAvailable());
		assertFalse(NetworkState.isDownloadAllowed());

		network(-1);
		assertFalse(NetworkState.isAvailable() || NetworkState.isDownloadAllowed());
		String uri = base + "/track.mp3";
		// With no network the DOWNLOAD start is refused up front: no downloader is started, no
		// item is created and no foreground notification is shown.
		start(cache, "DOWNLOAD", "FROM_URI", uri);
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(cache.hasItem(uri));
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void refusesAResponseThatIsNotAudio() throws Exception {
		AudioCacheService cache = bind();
		String uri = base + "/page.html";
		cache.downloadFile(uri);
		// The server answers text/html for .html paths; the downloader is expected to refuse by
		// Content-Type, leave no file and name the MIME type in an ERROR broadcast.
		runNext(FileDownloader.class);
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
		assertFalse(new File(cache.getFilePath(uri)).exists());
		Intent error = sent.get(sent.size() - 1);
		assertEquals(X + "AudioCache.broadcast.ERROR", error.getAction());
		assertEquals("Unacceptable MIME type text/html", error.getStringExtra(X + "extra.ERROR_MESSAGE"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void refusesADownloadWithoutAFileName() throws Exception {
		AudioCacheService cache = bind();
		// A DOWNLOAD intent without FROM_URI starts no downloader.
		start(cache, "DOWNLOAD", "AUTOPLAY", false);
		assertNull(shadowOf(app).getNextStartedService());

		// the downloader itself, asked without a target path
		app.startService(new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", base + "/track.mp3"));
		runNext(FileDownloader.class);
		assertEquals(Arrays.asList("ERROR"), actions());
		assertEquals("Invalid parameters", sent.get(0).getStringExtra(X + "extra.ERROR_MESSAGE"));
	}
}
