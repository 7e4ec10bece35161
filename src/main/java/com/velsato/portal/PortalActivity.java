/*
 * Hosts one WebView that starts at the entry URL, restricts navigation and downloads to browsable
 * https URLs, and shows fullscreen video in an overlay. A startup page that fails or times out is
 * handed to NewHkStartup for the next source. When the sources run out, a retry panel appears and
 * retries every ten seconds while the activity is resumed. openingUrl and retryUrl carry the state
 * shared by page callbacks, timers and the retry button.
 */
package com.velsato.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class PortalActivity extends Activity {
	private final NewHkStartup startup = new NewHkStartup(NewHkStartup.ENTRY);
	/**
	 * The URL is read only when the timer fires, so a timeout counts as a failure of whichever
	 * startup URL is pending.
	 */
	private final Runnable openingTimeout = () -> showRetry(Uri.parse(this.openingUrl));
	private WebView browser;
	private LinearLayout retryPanel;
	private FrameLayout root;
	private View fullscreen;
	private WebChromeClient.CustomViewCallback fullscreenDone;
	/**
	 * Non-null only while its 12-second timeout is posted.
	 */
	private String openingUrl;
	/**
	 * URL the retry panel reloads; null when no retry is pending.
	 */
	private String retryUrl;
	/**
	 * Gates posting of the automatic retry, so nothing retries while paused.
	 */
	private boolean resumed;
	private final Runnable retry = this::retryPage;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		root = new FrameLayout(this);
		// Pads the root by the system bars so content stays clear of them; after fullscreen hides
		// the bars, the insets shrink.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			view.setPadding(
					insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
					insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
			return insets.consumeSystemWindowInsets();
		});
		setContentView(root);

		browser = new WebView(this);
		browser.getSettings().setUserAgentString(browser.getSettings().getUserAgentString() + " SamplePortal");
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setDomStorageEnabled(true);
		browser.getSettings().setAllowFileAccess(false);
		browser.getSettings().setAllowContentAccess(false);
		browser.setWebViewClient(new WebViewClient() {
			@Override public void onPageStarted(WebView v, String url, Bitmap icon) {
				// Keeps pending retry state only when the retried URL itself is starting again.
				if (!url.equals(retryUrl)) clearRetry();
				clearOpening();
				// Startup pages that have a fallback get a timeout.
				if (retryUrl == null && startup.next(url) != null) {
					openingUrl = url;
					browser.postDelayed(openingTimeout, 12_000);
				}
			}
			// Both this and onPageFinished report the load, and whichever comes first ends the
			// fallback.
			@Override public void onPageCommitVisible(WebView v, String url) { pageLoaded(url); }
			@Override public void onPageFinished(WebView v, String url) {
				pageLoaded(url);
				// A failed main frame also finishes, so the panel stays visible while a retry is
				// pending.
				if (retryUrl == null) retryPanel.setVisibility(View.GONE);
			}
			@Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
				// Returning true cancels navigation to any URL that canBrowse rejects.
				return !canBrowse(req.getUrl());
			}
			@Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
				return !canBrowse(Uri.parse(url));
			}
			@Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError e) {
				if (req.isForMainFrame()) showRetry(req.getUrl());
			}
			@Override public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse e) {
				if (req.isForMainFrame() && e.getStatusCode() >= 400) showRetry(req.getUrl());
			}
		});
		browser.setWebChromeClient(new WebChromeClient() {
			@Override public void onShowCustomView(View view, CustomViewCallback callback) {
				// A second custom view while one is showing is declined at once.
				if (fullscreen != null) {
					callback.onCustomViewHidden();
					return;
				}
				fullscreen = view;
				fullscreenDone = callback;
				view.setBackgroundColor(Color.BLACK);
				root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				setSystemBars(false);
			}

			@Override public void onHideCustomView() { leaveFullscreen(); }
		});
		browser.setDownloadListener((url, agent, disposition, mime, length) -> {
			Uri uri = Uri.parse(url);
			if (!canBrowse(uri)) return;
			// Turns a leading run of dots and every slash or backslash into "_", so "../a.txt"
			// becomes "__a.txt".
			String file = URLUtil.guessFileName(url, disposition, mime).replaceAll("^\\.+|[/\\\\]", "_");
			new AlertDialog.Builder(this).setTitle("下载文件").setMessage(file + "\n" + uri.getHost())
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton("下载", (d, i) -> download(uri, file, mime)).show();
		});
		root.addView(browser);

		retryPanel = new LinearLayout(this);
		retryPanel.setOrientation(LinearLayout.VERTICAL);
		retryPanel.setGravity(Gravity.CENTER);
		retryPanel.setBackgroundColor(Color.WHITE);
		TextView message = new TextView(this);
		message.setText("示例门户暂时无法打开，请检查网络后重试。");
		retryPanel.addView(message);
		Button action = new Button(this);
		action.setText("重新连接");
		action.setOnClickListener(v -> {
			if (retryUrl == null) browser.reload(); else retry.run();
		});
		retryPanel.addView(action);
		root.addView(retryPanel);
		retryPanel.setVisibility(View.GONE);

		// restoreState returns null when nothing could be restored, and a fresh start then loads
		// the entry URL.
		if (state == null || browser.restoreState(state) == null) {
			browser.loadUrl(NewHkStartup.ENTRY);
		} else {
			startup.loaded(browser.getUrl());
		}
	}

	private void setSystemBars(boolean visible) {
		// API 30 and later use the insets controller; older versions use the deprecated visibility
		// flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsController controller = getWindow().getInsetsController();
			if (controller == null) return;
			if (visible) controller.show(WindowInsets.Type.systemBars());
			else {
				controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				controller.hide(WindowInsets.Type.systemBars());
			}
		} else {
			@SuppressWarnings("deprecation")
			int flags = visible ? 0 : View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}
		// Re-applies the insets so the root padding follows the bars just shown or hidden.
		root.requestApplyInsets();
	}

	private void leaveFullscreen() {
		if (fullscreen == null) return;
		root.removeView(fullscreen);
		fullscreen = null;
		// fullscreen is cleared before the callback runs, so a re-entrant onHideCustomView returns
		// early.
		WebChromeClient.CustomViewCallback callback = fullscreenDone;
		fullscreenDone = null;
		setSystemBars(true);
		if (callback != null) callback.onCustomViewHidden();
	}

	private static boolean canBrowse(Uri uri) {
		String host = uri.getHost();
		// Requires https, a non-empty host and no user info.
		return "https".equalsIgnoreCase(uri.getScheme()) && host != null && !host.isEmpty() && uri.getUserInfo() == null;
	}

	private void download(Uri uri, String file, String mime) {
		try {
			DownloadManager.Request request = new DownloadManager.Request(uri).setTitle(file)
					.setMimeType(mime).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			// Below API 29 no destination is set, so DownloadManager uses its default location.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Uri.encode(file));
			}
			getSystemService(DownloadManager.class).enqueue(request);
			Toast.makeText(this, "已开始下载", Toast.LENGTH_SHORT).show();
		} catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
			Toast.makeText(this, "下载未开始，请稍后重试", Toast.LENGTH_LONG).show();
		}
	}

	private void pageLoaded(String url) {
		// Only a load while a startup URL is pending counts, under its URL or the one it redirected
		// to, and ends its timeout. loaded returns false for ENTRY, so a loaded entry page keeps the
		// fallback on.
		if (openingUrl == null) return;
		startup.loaded(url);
		clearOpening();
	}

	private void clearOpening() {
		browser.removeCallbacks(openingTimeout);
		openingUrl = null;
	}

	private void showRetry(Uri uri) {
		clearOpening();
		String next = startup.next(uri.toString());
		// A result of ENTRY means BACKUP failed and the chain has wrapped, so the panel is shown
		// rather than cycling again.
		if (next != null && !next.equals(NewHkStartup.ENTRY)) {
			clearRetry();
			browser.loadUrl(next);
			return;
		}

		// A URL that canBrowse rejects is never retried; the entry URL is used in its place.
		retryUrl = canBrowse(uri) ? uri.toString() : NewHkStartup.ENTRY;
		retryPanel.setVisibility(View.VISIBLE);
		browser.removeCallbacks(retry);
		// Replaces any earlier retry timer, so only one is pending.
		if (resumed) browser.postDelayed(retry, 10_000);
	}

	private void clearRetry() {
		retryUrl = null;
		browser.removeCallbacks(retry);
	}

	private void retryPage() {
		String url = retryUrl;
		if (url == null) return;
		clearRetry();
		// Example: if retryUrl is BACKUP, next gives ENTRY and the entry page loads; otherwise the
		// same URL reloads.
		browser.loadUrl(NewHkStartup.ENTRY.equals(startup.next(url)) ? NewHkStartup.ENTRY : url);
	}

	@Override protected void onResume() {
		super.onResume();
		browser.onResume();
		resumed = true;
		// Runs a retry at once if one became pending while paused.
		retry.run();
	}

	@Override protected void onPause() {
		resumed = false;
		browser.removeCallbacks(retry);
		browser.onPause();
		super.onPause();
	}

	@Override public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		browser.invalidate();
	}

	@Override public void onBackPressed() {
		if (fullscreen != null) {
			leaveFullscreen();
			return;
		}
		clearRetry();
		retryPanel.setVisibility(View.GONE);
		// Sends a cancelable "cancel" event to the topmost modal dialog and closes the dialog
		// unless the page prevents it. A result of "true" means a dialog took the back press.
		browser.evaluateJavascript("(()=>{const d=[...document.querySelectorAll('dialog:modal')].pop();"
				+ "if(!d)return false;const e=new Event('cancel',{cancelable:true});"
				+ "if(d.dispatchEvent(e))d.close();return true})()", result -> {
			// The callback is asynchronous, so it does nothing once the activity is finishing.
			if ("true".equals(result) || isFinishing()) return;
			if (browser.canGoBack()) browser.goBack();
			else finish();
		});
	}

	@Override protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		browser.saveState(state);
	}

	@Override protected void onDestroy() {
		// Removes the pending timeout so it cannot fire on a destroyed WebView.
		clearOpening();
		browser.destroy();
		super.onDestroy();
	}
}
