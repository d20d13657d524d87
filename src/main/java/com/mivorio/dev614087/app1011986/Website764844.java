/*
 * Hosts a single WebView screen. On create it sets up JavaScript, DOM and database storage,
 * cookies and zoom, then loads an asset page named in the intent extra, the saved WebView state or
 * the default URL, and requests a content ad. The nested WebViewClient sends each navigation
 * through handleUrlScheme, which passes tel, sms, mail, map, market, vnd.youtube and UriUtils
 * app-action links to other activities and, with externalHandling on, opens non-internal links in
 * a browser. It shares currentUrl, loading, resumed and refreshItem with the activity to drive the
 * refresh spinner and the error dialog. The nested WebChromeClient answers geolocation prompts,
 * holding the pending callback and origin until the permission result arrives.
 */
package com.mivorio.dev614087.app1011986;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website764844 extends MivorioActivity {
	/**
	 * Requested together under request code 1, the code onRequestPermissionsResult checks for.
	 */
	private static String[] geoPermissions = {
			"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION" };
	/**
	 * Static, so all instances share it; here it only answers the parent-reachability check.
	 */
	private static MivorioActivity.NavigationHelper navHelper = new MivorioActivity.NavigationHelper();
	WebView webView;
	/**
	 * URL of the last page started, never about:blank; refresh reloads it and handleLoadError
	 * reacts only to failures of this URL.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the connection-error dialog is shown only while this is
	 * true.
	 */
	private boolean resumed;
	MenuItem refreshItem;
	int themeId = -1;

	private int lastIndex = -1;
	/**
	 * When true, links that are not internal open in an external browser instead of the WebView,
	 * and sms/smsto links skip the direct activity launch.
	 */
	private boolean externalHandling = false;
	private boolean loading = false;
	/**
	 * Initialised false, so the WebView geolocation setting stays off and
	 * onGeolocationPermissionsShowPrompt denies each origin.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Pending geolocation answer, kept while a permission request or rationale dialog is open;
	 * onRequestPermissionsResult clears it after answering.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Calls a no-argument public WebView method by name through reflection, and quietly does
	 * nothing when the WebView is gone, the method is missing, or the call throws.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null)
			try {
				WebView.class.getMethod(methodName).invoke(webView, new Object[0]);
				return;
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
	}

	/**
	 * Rejects any path segment containing '..', also after turning backslashes into slashes. For
	 * example, '/a/../b.html' under the asset folder gives false and '/a/b.html' gives true.
	 */
	private static boolean isWithinAssetFolder(String url) {
		for (String segment : Uri.parse(url).getPathSegments()) {
			for (String part : segment.replace('\\', '/').split("/")) {
				if ("..".equals(part))
					return false;
			}
		}
		return true;
	}

	/**
	 * Replaces the refresh icon with the progress layout; onPageFinished sets the action view back
	 * to null.
	 */
	protected final void updateRefreshIcon() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website764844_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return navHelper.isParentReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (themeId == -1)
			themeId = LocaleUtils.resolveThemeId(this);
		setToolbarTitle(R.string.Website764844_activity_title);
		// CookieSyncManager has to exist before onPause, onResume and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);
		webView = ((WebView) findViewById(R.id.webView1));
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled == true)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(
				"/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and per-WebView third-party cookie acceptance are only set from API
		// 21.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(
					android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,
					true);

		}
		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// One flag controls built-in zoom, pinch support, overview fitting and the wide viewport
		// together, while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// A download goes to any app that views its URL and MIME type; when none exists, the URL
		// is handed to LinkOpener.openInBrowser.
		webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url,
					String userAgent,
					String contentDisposition, String mimeType,
					long contentLength) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(url),
						mimeType);
				try {
					Website764844.this.startActivity(intent);
					return;
				} catch (ActivityNotFoundException e) {
					LinkOpener.openInBrowser(Website764844.this.webView.getContext(), url);
				}
			}
		});
		// Order: a non-empty asset page from the extra that passes the '..' check, then the saved
		// WebView history, then the default content URL. The extra is appended directly, so
		// 'x.html' without a leading slash would become 'Website764844x.html'.
		String page = "";
		Intent intent = getIntent();
		if (intent != null)
			page = intent
					.getStringExtra("com.mivorio.dev614087.app1011986.NAVIGATION_PAGE");
		if ((page != null) && (!page.equals(""))
				&& isWithinAssetFolder("file:///android_asset/Website764844" + page))
			webView.loadUrl("file:///android_asset/Website764844" + page);
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView
					.loadUrl(getString(R.string.Website764844_webview_content));

		// The content ad is requested on each creation, and onDelayedAdLoad requests it again into
		// the same layout.
		AdManager.loadAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				Advertiser.Slot.CONTENT);
	}

	/**
	 * onPageStarted can run before the menu exists, so a load already in progress gets its spinner
	 * here.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			updateRefreshIcon();
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				Advertiser.Slot.CONTENT);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history before leaving the activity. With the WebView gone after
		// its renderer died, Back leaves.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack())) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Refresh loads currentUrl rather than reloading the WebView's current page. After an error
	 * has blanked the page, refresh therefore retries the failed URL.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.refresh)
			return super.onOptionsItemSelected(item);
		if (this.webView != null) {
			if (this.currentUrl != null)
				this.webView.loadUrl(this.currentUrl);
			else
				this.webView.reload();
		}
		return true;
	}

	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	/**
	 * Only request code 1 with a pending callback and origin is handled here; any other result
	 * goes to the superclass.
	 */
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if ((requestCode != 1) || (geoCallback == null || geoOrigin == null)) {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			return;
		}
		// Location is granted only when every requested permission was granted
		boolean granted = false;
		// An empty result, as when the request is interrupted, counts as denied.
		if (grantResults.length > 0) {
			granted = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		}
		// Answered without retain, so the WebView asks again next time; clearing the pair stops a
		// later result from reusing it.
		geoCallback.invoke(geoOrigin, granted, false);
		geoCallback = null;
		geoOrigin = null;
		return;
	}

	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	/**
	 * The WebView history goes into the same bundle that onCreate restores when no asset page is
	 * requested.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.webView != null)
			this.webView.saveState(outState);
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Handles database quota requests and geolocation prompts from the page.
	 */
	final class PageChromeClient extends WebChromeClient {
		private PageChromeClient() {
		}

		public final void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long quota, long estimatedDatabaseSize,
				long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
		}

		/**
		 * If both location permissions are already granted, the origin is allowed at once.
		 * Otherwise the callback is stored and permissions are requested directly, or, when a
		 * rationale should be shown, a dialog asks first. Its OK button requests permissions and
		 * its Cancel button denies.
		 */
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if ((ContextCompat.checkSelfPermission(Website764844.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Website764844.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
					return;
				} 
				// Stored before any request so that the permission result or the dialog can answer
				// later.
				geoCallback = callback;
				geoOrigin = origin;
				if ((!ActivityCompat.shouldShowRequestPermissionRationale(Website764844.this, "android.permission.ACCESS_FINE_LOCATION")) && (!ActivityCompat.shouldShowRequestPermissionRationale(Website764844.this, "android.permission.ACCESS_COARSE_LOCATION"))) {
					ActivityCompat.requestPermissions(Website764844.this, geoPermissions, 1);
					return;
				}
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								geoCallback.invoke(geoOrigin, false, false);
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Website764844.this, geoPermissions, 1);
								break;
							}
						}
					}
				};
				// Cancelling the dialog by Back or an outside touch also denies, so the page gets
				// an answer in that case too.
				AlertDialog.Builder builder = new AlertDialog.Builder(Website764844.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								Website764844.this.geoCallback.invoke(Website764844.this.geoOrigin, false, false);
							}
						});
				builder.create().show();
				return;
			} else
				callback.invoke(origin, false, false);
		}
	}

	/**
	 * Sends navigations through handleUrlScheme, tracks loading for the refresh spinner, and turns
	 * failures of the current page into a retry dialog.
	 */
	final class PageWebViewClient extends WebViewClient  {

		/**
		 * Last URL requested or handed off; a navigation arriving as about:blank uses it to redo
		 * that request.
		 */
		String lastUrl = "";

		/**
		 * Failures of URLs other than currentUrl are ignored. The failed page is replaced with
		 * about:blank, and the dialog appears only while the activity is resumed and not
		 * finishing. Retry reloads currentUrl, which still holds the failed URL because
		 * onPageStarted skips about:blank.
		 */
		private void handleLoadError(final WebView view, String url) {
			if ((currentUrl != null) && (currentUrl.equals(url))) {
				view.loadUrl("about:blank");
				if ((resumed) && (!isFinishing())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Website764844.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * Records lastUrl, then returns false after a toast if building or starting the intent
		 * throws.
		 */
		private boolean startActivityForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = LinkOpener.buildIntent(uri, scheme);
				Website764844.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast
						.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the link was handled outside the WebView or dropped, and false to let
		 * the WebView load it. Checks run in order, so tel, mailto, geo, market and vnd.youtube
		 * links go out even with externalHandling on, while sms/smsto reach the external branch
		 * only when it is on.
		 */
		private boolean handleUrlScheme(final WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriUtils.isAppActionUri(uri)) {
				if (!LinkOpener.openAppUri(Website764844.this, uri))
					Toast
							.makeText(
									getApplicationContext(),
									getString(R.string.failed_to_open_url, UriUtils
											.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
				// lastUrl is recorded and true returned even when opening failed, so the WebView
				// never tries to load the link.
				lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				startIntentWithFallback("android.intent.action.DIAL", UriTransformer
						.transform(UriUtils.toDialUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			}
			if ((!externalHandling)
					&& (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				startActivityForUri(UriTransformer.transform(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				startIntentWithFallback("android.intent.action.VIEW", UriTransformer
						.transform(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				startIntentWithFallback("android.intent.action.VIEW", UriTransformer
						.transform(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				startIntentWithFallback("android.intent.action.VIEW", UriTransformer
						.transform(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback("android.intent.action.VIEW", UriTransformer
						.transform(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Internal URLs stay in the WebView. Others are converted by
			// UriTransformer.toExternalUri and opened in a browser, and a missing browser only
			// produces a toast.
			if (externalHandling) {
				String externalUrl = null;
				Uri externalUri = null;
				try {
					if (UriUtils.isInternalUri(uri)) {
						lastUrl = url;
						return false;
					}
					externalUri = UriTransformer
							.toExternalUri(uri);
					externalUrl = externalUri.toString();
					try {
						LinkOpener.openInBrowser(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast
								.makeText(getApplicationContext(),
										R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
								.show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
					if (UriUtils.isInternalUri(uri))
						Toast
								.makeText(
										getApplicationContext(),
										getString(
												R.string.failed_to_open_url,
												UriUtils
														.trimDisplayText(UriUtils
																.getDisplayText(uri))),
										Toast.LENGTH_SHORT).show();
					else if (externalUri != null) {
						Toast
								.makeText(
										getApplicationContext(),
										getString(
												R.string.failed_to_open_url,
												UriUtils
														.getDisplayText(externalUri)), Toast.LENGTH_SHORT)
								.show();
						lastUrl = externalUrl;
						return true;
					} else
						Toast
								.makeText(
										getApplicationContext(),
										getString(
												R.string.failed_to_open_url,
												UriUtils
														.getDisplayText(uri)), Toast.LENGTH_SHORT)
								.show();
					lastUrl = url;
				}
				return true;
			}
			// This asset path is loaded by the WebView without updating lastUrl.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			// A link that ended on "about:blank" re-handles the last requested URL
			else if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean needsProcessing = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					needsProcessing = "mivorio".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme);
				}
				if (needsProcessing) {
					handleUrlScheme(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				lastUrl = url;
				return false;
			}
		}

		/**
		 * Like startActivityForUri, but with a chosen action and message; an errorMessageId of 0
		 * fails without a toast.
		 */
		private boolean startIntentWithFallback(String action,
				Uri uri, int errorMessageId) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				Website764844.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0)
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		public final void onLoadResource(WebView view,
				String url) {
		}

		/**
		 * Ends the spinner and syncs cookies. After the about:blank error page it clears history,
		 * so Back leaves the activity instead of stepping back.
		 */
		public final void onPageFinished(WebView view,
				String url) {
			Website764844.this.loading = false;
			if (Website764844.this.refreshItem != null)
				MenuItemCompat
						.setActionView(Website764844.this.refreshItem, null);
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		/**
		 * about:blank is not recorded, so currentUrl keeps the failed page for Retry and refresh.
		 */
		public final void onPageStarted(WebView view,
				String url, Bitmap favicon) {
			if (!url.equals("about:blank"))
				Website764844.this.currentUrl = url;
			Website764844.this.loading = true;
			updateRefreshIcon();
		}

		/**
		 * Both error callbacks pass the failing URL to handleLoadError, which acts only when it
		 * equals currentUrl.
		 */
		public final void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(24)
		public final void onReceivedError(WebView view,
				WebResourceRequest request,
				WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * After a renderer crash the WebView is destroyed and the field nulled, and the handlers
		 * that null-check it then skip it. Returning true tells the system the app dealt with the
		 * crash, so the app process is not killed.
		 */
		public final boolean onRenderProcessGone(WebView view,
				RenderProcessGoneDetail detail) {
			if (Website764844.this.webView != null) {
				Website764844.this.webView.destroy();
				Website764844.this.webView = null;
			}
			return true;
		}

		public final WebResourceResponse shouldInterceptRequest(
				WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Both overloads route through handleUrlScheme; this one takes the URL from the request.
		 */
		@TargetApi(24)
		public final boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {
			return handleUrlScheme(view, request.getUrl());
		}

		/**
		 * A null or empty URL is blocked and stored as lastUrl.
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if ((url != null) && (!url.equals(""))) {
				Uri uri = Uri.parse(url);
				return handleUrlScheme(view, uri);
			} else {
				lastUrl = url;
			}
			return true;
		}
	}
}
