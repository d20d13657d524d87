/*
 * Drives the Website764844 screen, either by tapping its entry on the start screen or from a built
 * intent. Tests feed WebView events straight to the screen's WebViewClient and then check what was
 * loaded, started or shown. open() and show() set the shared fields controller, activity, webView,
 * shadow and client, so each test calls one of them first. tap() imitates a link tap by calling
 * shouldOverrideUrlLoading, and started() pops the next intent the screen launched. content() is
 * the string resource the screen uses as its page URL, so tests compare loaded URLs against it.
 */
package com.mivorio.dev614087.app1011986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web screen, opened from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
	/**
	 * The controller is kept so tests can drive later lifecycle steps such as pause and saving
	 * state.
	 */
	private ActivityController<? extends Activity> controller;
	private Website764844 activity;
	private WebView webView;
	private ShadowWebView shadow;
	private WebViewClient client;

	/** Taps the screen's entry on the start screen and builds the activity it starts. */
	private void open() throws Exception {
		Activity start = StartTest.start();
		ListView list = (ListView) start.findViewById(R.id.list);
		int position = 0;
		// The entry is found by comparing each adapter item's toString() with the screen's title;
		// if the title is missing, the scan runs past the end and throws.
		while (!start.getString(R.string.Website764844_activity_title).equals(list.getAdapter().getItem(position).toString()))
			position++;
		// The click passes a null view and uses the position as the id; the test then reads the
		// intent the start screen launched.
		list.performItemClick(null, position, position);
		show(shadowOf(start).getNextStartedActivity());
	}

	private void show(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		activity = (Website764844) controller.get();
		// Idling the main looper runs work the screen posted during setup before its views are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		webView = (WebView) activity.findViewById(R.id.webView1);
		shadow = shadowOf(webView);
		// The client is taken from the shadow so tests can call its callbacks directly, without a
		// real page load.
		client = shadow.getWebViewClient();
	}

	private String content() {
		return activity.getString(R.string.Website764844_webview_content);
	}

	/** A link tapped in the page, as WebView (API 24+) hands it to the client. */
	private boolean tap(final String url) {
		// The anonymous request answers only what a tapped main-frame GET link would report, with
		// a gesture and no redirect.
		return client.shouldOverrideUrlLoading(webView, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		});
	}

	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void opensItsBundledPageAndAppLinksOpenANamedPage() throws Exception {
		open();
		assertEquals("Website", activity.getSupportActionBar().getTitle());
		// On open, the screen loads index.html from its own asset folder, and that asset must
		// exist.
		assertEquals("file:///android_asset/Website764844/index.html", shadow.getLastLoadedUrl());
		assertNotNull(activity.getAssets().open("Website764844/index.html"));

		// An app-scheme link is handled in code (true). It starts the screen named in the link and
		// passes the path after that name, /index.html here, as the page extra.
		assertTrue(tap("mivorio://Website764844/index.html"));
		Intent intent = started();
		assertEquals("/index.html", intent.getStringExtra("com.mivorio.dev614087.app1011986.NAVIGATION_PAGE"));
		// Building the started intent shows the named page being loaded from the asset folder.
		show(intent);
		assertEquals("file:///android_asset/Website764844/index.html", shadow.getLastLoadedUrl());
	}

	@Test
	public void aPageOutsideTheAssetFolderIsNotOpened() throws Exception {
		show(new Intent(RuntimeEnvironment.getApplication(), Website764844.class)
				.putExtra("com.mivorio.dev614087.app1011986.NAVIGATION_PAGE", "/../../databases/x"));
		// A page path that climbs out with .. is not loaded; the screen falls back to its default
		// content URL.
		assertEquals(content(), shadow.getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsThePageAndShowsProgressWhileItLoads() throws Exception {
		open();
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		// The refresh item reloads the current page once.
		assertEquals(1, shadow.getReloadInvocations());

		client.onPageStarted(webView, content(), null);
		// While a page loads, the refresh item shows a ProgressBar as its action view, and it is
		// removed when the page finishes.
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		client.onPageFinished(webView, content());
		assertNull(refresh.getActionView());

		// When about:blank is showing, refresh loads the content page instead of reloading the
		// blank one.
		webView.loadUrl("about:blank");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals(content(), shadow.getLastLoadedUrl());
	}

	@Test
	public void backGoesBackInThePageBeforeLeaving() throws Exception {
		open();
		// The page and then a second one have loaded.
		shadow.pushEntryToHistory(content());
		shadow.pushEntryToHistory(content() + "#next");
		// The Back key-down is consumed, and with two history entries the key-up goes back in the
		// page once without leaving.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// With one entry left, Back no longer calls goBack and instead finishes the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadow.getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backLeavesOnceThePageRendererHasGone() throws Exception {
		open();
		shadow.pushEntryToHistory(content());
		shadow.pushEntryToHistory(content() + "#next");
		// Once the client reports the renderer gone, Back finishes the activity even though the
		// page history could still go back.
		assertTrue(client.onRenderProcessGone(webView, null));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRotationSavesTheScreensViewsWithThePage() throws Exception {
		open();
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// Saving state must include the view hierarchy, which carries the WebView's state across
		// the rotation.
		assertNotNull(state.getBundle("android:viewHierarchyState"));
	}

	@Test
	public void specialLinksGoToTheAppsThatTakeThem() throws Exception {
		open();
		String[][] links = {
				{ "tel://555-0100", Intent.ACTION_DIAL, "tel:555-0100" },
				{ "sms:555-0100", Intent.ACTION_SENDTO, "sms:555-0100" },
				{ "smsto:555-0100", Intent.ACTION_SENDTO, "smsto:555-0100" },
				{ "mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com" },
				{ "geo:0,0?q=Paris", Intent.ACTION_VIEW, "geo:0,0?q=Paris" },
				{ "market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x" },
				{ "vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc" } };
		for (String[] link : links) {
			assertTrue(link[0], tap(link[0]));
			Intent intent = started();
			assertEquals(link[0], link[1], intent.getAction());
			assertEquals(link[0], link[2], intent.getDataString());
		}
		// about:blank after a link hands that link on once more.
		assertTrue(tap("about:blank"));
		assertEquals("vnd.youtube:abc", started().getDataString());
	}

	@Test
	public void linksNoAppTakesShowTheToastTheCodeNames() throws Exception {
		open();
		// With checkActivities on, Robolectric makes startActivity throw when no activity resolves
		// the intent, so each link below hits its no-app path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String[][] links = {
				{ "tel:555-0100", "No dialer available" },
				{ "sms:555-0100", "No app found to open the link" },
				{ "mailto:a@example.com", "No email app is set up" },
				{ "geo:0,0", "No app found to open the map location" },
				{ "market://details?id=x", "No app found to open the store link" },
				{ "vnd.youtube:abc", "No app found to open the link" },
				{ "mivorio://NoSuchScreen", "Failed to open mivorio://NoSuchScreen" } };
		for (String[] link : links) {
			// Each link is still handled (true), and the latest toast must carry the message for
			// its scheme.
			assertTrue(link[0], tap(link[0]));
			assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
		}
		// None of the failed links may leave a started activity behind.
		assertNull(started());
	}

	@Test
	public void otherPagesLoadInTheWebView() throws Exception {
		open();
		// http pages and other asset URLs return false, so the WebView loads them itself and no
		// other app is started.
		assertFalse(tap("http://127.0.0.1/page.html"));
		assertFalse(tap("file:///android_asset/webkit/"));
		assertNull(started());
		// about:blank after a page reloads that page.
		assertTrue(tap("about:blank"));
		assertEquals("http://127.0.0.1/page.html", shadow.getLastLoadedUrl());
	}

	@Test
	public void aFailedPageOffersRetryWhichLoadsItAgain() throws Exception {
		open();
		client.onPageStarted(webView, content(), null);
		// Error -2 on the page being loaded makes the screen load about:blank in its place and,
		// after the looper runs, show a dialog whose positive button is Retry.
		client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", content());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("about:blank", shadow.getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// about:blank loads in place of the page, and Back cannot return to the failed page.
		client.onPageStarted(webView, "about:blank", null);
		client.onPageFinished(webView, "about:blank");
		// History is cleared when the about:blank load finishes.
		assertTrue(shadow.wasClearHistoryCalled());

		// Retry loads the content page again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(content(), shadow.getLastLoadedUrl());
	}

	@Test
	public void onlyTheCurrentPageFailingWhileShownAsksToRetry() throws Exception {
		open();
		client.onPageStarted(webView, content(), null);
		Dialog before = ShadowDialog.getLatestDialog();
		// A failed resource that is not the current page changes nothing: no blank page is loaded.
		client.onReceivedError(webView, -2, "failed", "http://127.0.0.1/other.png");
		assertEquals(content(), shadow.getLastLoadedUrl());

		// After pause, a failure of the current page still swaps in about:blank, but no new dialog
		// is shown, so the latest dialog is unchanged.
		controller.pause();
		client.onReceivedError(webView, -2, "failed", content());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("about:blank", shadow.getLastLoadedUrl());
		assertEquals(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void upGoesToTheStartScreen() throws Exception {
		open();
		// The Up button starts Activity000 and finishes this screen.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), started().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
