/*
 * Exercises PortalActivity under Robolectric by calling its WebViewClient, WebChromeClient,
 * download listener and lifecycle directly. Each test then reads the shadow WebView's last loaded
 * URL, the retry panel's visibility, dialogs and toasts. JUnit builds a new instance per test, so
 * each test gets a fresh resumed activity from the controller field. Helpers reach views by their
 * position in the root FrameLayout and fabricate the requests, errors and responses the WebView
 * would deliver. Startup URLs come from NewHkStartupTest, so both tests follow one chain.
 */
package com.velsato.portal;

import static com.velsato.portal.NewHkStartupTest.ALTERNATE;
import static com.velsato.portal.NewHkStartupTest.BACKUP;
import static com.velsato.portal.NewHkStartupTest.PRIMARY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import java.util.concurrent.TimeUnit;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Drives the real activity through what Android and the WebView would call. */
@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
	private static final String ENTRY = NewHkStartup.ENTRY;

	/**
	 * setup() runs create, start, resume and makes the activity visible before any test body runs.
	 */
	private final ActivityController<PortalActivity> controller = Robolectric.buildActivity(PortalActivity.class).setup();
	/**
	 * Not final because the restore test swaps in the recreated instance.
	 */
	private PortalActivity activity = controller.get();

	/**
	 * The content view's only child is a FrameLayout holding the WebView at index 0 and the retry
	 * panel at index 1; a fullscreen view is appended after them.
	 */
	private FrameLayout root() {
		return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private WebView web() { return (WebView) root().getChildAt(0); }
	private ShadowWebView shadow() { return shadowOf(web()); }
	private WebViewClient client() { return shadow().getWebViewClient(); }
	private View panel() { return root().getChildAt(1); }
	private String loaded() { return shadow().getLastLoadedUrl(); }

	/**
	 * The mainFrame flag lets a test show that sub-frame errors are ignored.
	 */
	private static WebResourceRequest request(String url, boolean mainFrame) {
		return new WebResourceRequest() {
			@Override public Uri getUrl() { return Uri.parse(url); }
			@Override public boolean isForMainFrame() { return mainFrame; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return false; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}

	/**
	 * Simulates a main-frame host-lookup failure, the error that drives the fallback and the retry
	 * panel.
	 */
	private void fail(String url) {
		client().onReceivedError(web(), request(url, true), new WebResourceError() {
			@Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			@Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
		});
	}

	/**
	 * Both the body stream and the headers are null; only the status code and main-frame flag
	 * matter to the activity.
	 */
	private void status(String url, int code, String reason) {
		client().onReceivedHttpError(web(), request(url, true), new WebResourceResponse("text/html", "utf-8", code, reason, null, null));
	}

	@Test public void startsAtTheEntryWithItsSettings() {
		assertEquals("com.velsato.portal", activity.getPackageName());
		assertEquals(ENTRY, loaded());
		assertTrue(web().getSettings().getUserAgentString().endsWith(" SamplePortal"));
		assertTrue(web().getSettings().getJavaScriptEnabled());
		assertTrue(web().getSettings().getDomStorageEnabled());
		// File and content URLs stay closed to pages.
		assertFalse(web().getSettings().getAllowFileAccess());
		assertFalse(web().getSettings().getAllowContentAccess());
	}

	@Test public void startupFallsBackThroughEachSourceThenShowsTheRetryPanel() {
		client().onPageStarted(web(), ENTRY, null);
		// A sub-frame error, even with a null error object, and a 204 status below leave the entry
		// loaded.
		client().onReceivedError(web(), request(ENTRY, false), null);
		status(ENTRY, 204, "No Content");
		assertEquals(ENTRY, loaded());
		fail(ENTRY);
		// A failed entry moves on to the primary source.
		assertEquals(PRIMARY, loaded());
		client().onPageStarted(web(), PRIMARY, null);
		// A 404 advances the chain just like a network error.
		status(PRIMARY, 404, "Not Found");
		assertEquals(ALTERNATE, loaded());
		client().onPageStarted(web(), ALTERNATE, null);
		// No finish arrives within 12 seconds, so the startup timeout gives up on the alternate.
		ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
		assertEquals(BACKUP, loaded());
		client().onPageStarted(web(), BACKUP, null);
		assertEquals(View.GONE, panel().getVisibility());
		// A failed backup ends the cycle: the URL stays put and the retry panel appears instead.
		fail(BACKUP);
		assertEquals(BACKUP, loaded());
		assertEquals(View.VISIBLE, panel().getVisibility());
	}

	/**
	 * Finishing a page, even at a redirected URL, cancels the pending timeout, so idling past it
	 * changes nothing.
	 */
	@Test public void aStartupPageThatLoadsOrRedirectsEndsItsTimeout() {
		client().onPageStarted(web(), ENTRY, null);
		client().onPageFinished(web(), ENTRY);
		ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
		assertEquals(ENTRY, loaded());
		fail(ENTRY);
		client().onPageStarted(web(), PRIMARY, null);
		client().onPageFinished(web(), "https://moved.example/");
		ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
		assertEquals(PRIMARY, loaded());
	}

	@Test public void retriesAfterTenSecondsOnlyWhileResumedAndOnTheButton() {
		// Failing the entry then the backup reaches the panel; after 10 seconds the activity
		// retries the entry.
		fail(ENTRY);
		fail(BACKUP);
		assertEquals(View.VISIBLE, panel().getVisibility());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(ENTRY, loaded());

		// While paused no timed retry fires; resuming retries at once with the page that failed.
		controller.pause();
		fail("https://elsewhere.example/page");
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(ENTRY, loaded());
		controller.resume();
		assertEquals("https://elsewhere.example/page", loaded());

		fail(BACKUP);
		// The panel's second child is the retry button.
		Button action = (Button) ((ViewGroup) panel()).getChildAt(1);
		assertEquals("重新连接", action.getText().toString());
		action.performClick();
		assertEquals(ENTRY, loaded());
	}

	@Test public void browsesOnlyHttpsWithAHostAndNoUserInfo() {
		assertFalse(client().shouldOverrideUrlLoading(web(), request("https://portal.example/a", true)));
		// Returning true keeps the WebView from loading: plain http, a missing host and user info
		// are all refused.
		assertTrue(client().shouldOverrideUrlLoading(web(), request("http://portal.example/a", true)));
		assertTrue(client().shouldOverrideUrlLoading(web(), request("https:///a", true)));
		// This uses the String overload, so both shouldOverrideUrlLoading variants are covered.
		assertTrue(client().shouldOverrideUrlLoading(web(), "https://user@portal.example/a"));
	}

	@Test public void downloadsAfterTheDialogAndReportsARefusal() {
		DownloadManager downloads = activity.getSystemService(DownloadManager.class);
		DownloadListener listener = shadow().getDownloadListener();
		// An http download is dropped without asking.
		listener.onDownloadStart("http://files.example/a.txt", "", "", "text/plain", 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The name from Content-Disposition is sanitized, so "..a.txt" shows as "_a.txt", with the
		// host on the second line of the message.
		listener.onDownloadStart("https://files.example/get", "", "attachment; filename=\"..a.txt\"", "text/plain", 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载文件", shadowOf(dialog).getTitle().toString());
		assertEquals("_a.txt\nfiles.example", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The enqueue and its toast are posted, so the main looper must be drained first.
		ShadowLooper.idleMainLooper();
		assertEquals(1, shadowOf(downloads).getRequestCount());
		assertEquals("已开始下载", ShadowToast.getTextOfLatestToast());

		// With external storage unavailable, confirming shows the refusal toast instead of
		// starting a download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		listener.onDownloadStart("https://files.example/get", "", "attachment; filename=\"..a.txt\"", "text/plain", 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("下载未开始，请稍后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test public void showsOneFullscreenViewOverThePage() {
		WebChromeClient chrome = shadow().getWebChromeClient();
		View video = new View(activity);
		boolean[] declined = {false};
		chrome.onShowCustomView(video, () -> {});
		// A second fullscreen request while one is showing is declined by invoking its callback at
		// once.
		chrome.onShowCustomView(new View(activity), () -> declined[0] = true);
		// The fullscreen view covers the page as the root's last child on a black background.
		assertSame(video, root().getChildAt(root().getChildCount() - 1));
		assertEquals(Color.BLACK, ((ColorDrawable) video.getBackground()).getColor());
		assertTrue(declined[0]);
		chrome.onHideCustomView();
		assertNull(video.getParent());
	}

	@Test public void backLeavesFullscreenOrAsksThePageThenGoesBackOrFinishes() {
		boolean[] hidden = {false};
		View video = new View(activity);
		shadow().getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
		// Back while fullscreen only calls the view's callback and asks the page nothing.
		activity.onBackPressed();
		assertTrue(hidden[0]);
		assertNull(shadow().getLastEvaluatedJavascript());

		fail(BACKUP);
		// With the panel up, back hides it and asks the page, through a script checking for a
		// modal dialog, whether it handled back.
		activity.onBackPressed();
		assertEquals(View.GONE, panel().getVisibility());
		assertTrue(shadow().getLastEvaluatedJavascript().contains("dialog:modal"));
		// A "true" reply means the page handled it, so nothing else happens.
		shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		shadow().setCanGoBack(true);
		// On "false" the WebView goes back if it can, otherwise the activity finishes; the same
		// callback is replayed for each case.
		shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
		assertEquals(1, shadow().getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadow().setCanGoBack(false);
		shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
		assertTrue(activity.isFinishing());
	}

	@Test public void restoresTheSavedPageAndEndsTheFallback() {
		// Saved history makes the recreated activity load PRIMARY. Since that is not the entry, a
		// failure goes straight to the panel with no fallback.
		shadow().pushEntryToHistory(PRIMARY);
		activity = controller.recreate().get();
		assertEquals(PRIMARY, loaded());
		fail(PRIMARY);
		assertEquals(PRIMARY, loaded());
		assertEquals(View.VISIBLE, panel().getVisibility());
	}

	@Test public void padsTheRootByInsetsAndKeepsTheActivityOnRotation() {
		// System insets of 1, 2, 3, 4 pad the root's top by 2 and its bottom by 4.
		root().dispatchApplyWindowInsets(new WindowInsets.Builder()
				.setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build());
		assertEquals(2, root().getPaddingTop());
		assertEquals(4, root().getPaddingBottom());

		// Invalidation is cleared first, so the later check sees only the rotation's redraw.
		shadow().clearWasInvalidated();
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(config);
		// The same instance survives the rotation, so the activity handles the configuration
		// change itself.
		assertSame(activity, controller.get());
		assertTrue(shadow().wasInvalidated());
	}
}
