/*
 * Drives RiverSlotsActivity under Robolectric and checks its visible effects: window flags, the
 * client id kept in preferences, the modal WebView frame, navigation intents, the low-memory
 * dialog, and how purchase results reach IABService. Each test launches a fresh activity through
 * launch(), and the helpers read state back through Robolectric shadows. Every call that changes
 * the modal is followed by idling the main looper. Page completion is simulated by calling the
 * WebView client's onPageFinished directly.
 */
package com.jalrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RiverSlotsActivityTest {

	private static final String GAME_URL = "https://game.example.com/lobby";

	/**
	 * setup() takes the activity through create, start and resume, so each test gets a running
	 * activity.
	 */
	private RiverSlotsActivity launch()
	{
		return Robolectric.buildActivity(RiverSlotsActivity.class).setup().get();
	}

	/**
	 * Reads the id saved under the key UUID in the private default.settings preferences, or null
	 * if nothing was stored.
	 */
	private String storedClientId(Context context)
	{
		return context.getSharedPreferences("default.settings", Context.MODE_PRIVATE).getString("UUID", null);
	}

	// The modal frame is the last view added to the content
	private FrameLayout frame(Activity activity)
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
	}

	/**
	 * Idles the main looper so any work the call queued there has run, then takes the WebView as
	 * the frame's first child.
	 */
	private WebView showUrl(RiverSlotsActivity activity, String url)
	{
		activity.showWebViewURL(url);
		shadowOf(Looper.getMainLooper()).idle();
		return (WebView) frame(activity).getChildAt(0);
	}

	/**
	 * Robolectric's WebView loads nothing, so the installed client's onPageFinished is called by
	 * hand.
	 */
	private void finishPage(WebView webView, String url)
	{
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
	}

	/**
	 * Only messages under IABService are collected. Once a store exists, index 0 is its creation
	 * line, which the store tests count on.
	 */
	private List<String> storeLog()
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IABService"))
			messages.add(item.msg);
		return messages;
	}

	@Test
	public void startKeepsScreenOnAndStoresHashedClientId()
	{
		RiverSlotsActivity activity = launch();

		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		String clientId = storedClientId(activity);
		// Forty lowercase hex digits, the length of a hex SHA-1 digest.
		assertTrue(clientId, clientId.matches("[0-9a-f]{40}"));
	}

	@Test
	public void clientIdIsSha1OfAndroidIdAndStaysOnNextLaunch()
	{
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		launch();
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", storedClientId(context));

		// The second launch with a different ANDROID_ID still reads the first id, so a stored id
		// is kept rather than computed again.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "def");
		launch();
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", storedClientId(context));
	}

	@Test
	public void brokenAndroidIdGivesRandomClientId()
	{
		Context context = RuntimeEnvironment.getApplication();
		// The activity must treat this value as unusable and fall back to a random id.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		launch();
		String clientId = storedClientId(context);
		assertTrue(clientId, clientId.matches("[0-9a-f]{40}"));
		// not the SHA-1 of the broken value itself
		assertNotEquals("41e29575c7361b2924f701502ca6d932b45b9e51", clientId);
	}

	@Test
	public void showUrlMakesClearedWebViewAndLoadsWithClientId()
	{
		RiverSlotsActivity activity = launch();
		// A cookie set before the load must be gone afterwards, which shows that cookies are
		// cleared when a URL is shown.
		CookieManager.getInstance().setCookie("https://game.example.com", "session=old");

		WebView webView = showUrl(activity, GAME_URL);

		ShadowWebView shadow = shadowOf(webView);
		assertEquals(GAME_URL, shadow.getLastLoadedUrl());
		assertEquals(storedClientId(activity), shadow.getLastAdditionalHttpHeaders().get("X-Client-ID"));
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getDomStorageEnabled());
		assertTrue(webView.getSettings().getUserAgentString().startsWith("RiverModal/1.0.0 "));
		assertNull(CookieManager.getInstance().getCookie("https://game.example.com"));
		assertTrue(shadow.wasClearCacheCalled());
		// The frame stays hidden until the page reports that it has finished.
		assertEquals(View.GONE, frame(activity).getVisibility());

		finishPage(webView, GAME_URL);
		assertEquals(View.VISIBLE, frame(activity).getVisibility());
	}

	@Test
	public void closeButtonShowsOutsideMainDomainOnly()
	{
		RiverSlotsActivity activity = launch();
		WebView webView = showUrl(activity, GAME_URL);

		// A path on the main URL's host still counts as the main domain, so no close button is
		// added.
		finishPage(webView, GAME_URL + "/table");
		assertEquals(1, frame(activity).getChildCount());

		finishPage(webView, "https://pay.other.com/checkout");
		// Off the main domain, the close button becomes the frame's second child.
		View close = frame(activity).getChildAt(1);
		assertEquals(View.VISIBLE, close.getVisibility());
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		// x is the width less 5 percent, truncated: a 320-pixel width gives 320 - 16 = 304. The
		// 0.5 delta allows for the float x.
		assertEquals(width - (int) (width * 0.05), close.getX(), 0.5);
		assertTrue(close.performClick());

		// Back on the main domain, the button is hidden rather than removed.
		finishPage(webView, GAME_URL);
		assertEquals(View.GONE, close.getVisibility());
	}

	@Test
	public void urlWithoutDomainIsLogged()
	{
		RiverSlotsActivity activity = launch();
		// about:blank has no host, so it still loads but a warning is logged.
		WebView webView = showUrl(activity, "about:blank");

		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RiverSlotsActivity"))
			logged |= item.msg.startsWith("incorrect main url domain");
		assertTrue(logged);
	}

	@Test
	public void showHtmlLoadsIntoTheSameWebView()
	{
		RiverSlotsActivity activity = launch();
		WebView webView = showUrl(activity, GAME_URL);

		activity.showWebViewHTML("<p>Bonus round</p>");
		shadowOf(Looper.getMainLooper()).idle();

		// The HTML goes into the existing WebView, not a new one.
		assertSame(webView, frame(activity).getChildAt(0));
		assertEquals("<p>Bonus round</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void hideKeepsWebViewAndPage()
	{
		RiverSlotsActivity activity = launch();
		WebView webView = showUrl(activity, GAME_URL);
		finishPage(webView, GAME_URL);

		activity.hideWebView();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.GONE, frame(activity).getVisibility());
		// Hiding changes only visibility, so the view and its last URL survive.
		assertSame(webView, frame(activity).getChildAt(0));
		assertEquals(GAME_URL, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void backGoesBackOnlyWhenWebViewCanAndNeverFinishes()
	{
		RiverSlotsActivity activity = launch();
		// With no WebView yet, back is swallowed and the activity does not finish.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		WebView webView = showUrl(activity, GAME_URL);
		// The fresh WebView cannot go back, so goBack is not called.
		activity.onBackPressed();
		assertEquals(0, shadowOf(webView).getGoBackInvocations());

		shadowOf(webView).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void externalUrlStartsViewIntent()
	{
		RiverSlotsActivity activity = launch();
		activity.loadUrlExternalBrowser("https://help.example.com/");

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://help.example.com/"), started.getData());
	}

	@Test
	public void goHomeStartsHomeInNewTask()
	{
		RiverSlotsActivity activity = launch();
		// GoHome is static, yet its intent shows up on this activity's shadow, so it starts
		// through the running activity.
		RiverSlotsActivity.GoHome();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, started.getAction());
		assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void lowMemoryShowsDialogTitledWithTopTaskLabel()
	{
		RiverSlotsActivity activity = launch();
		// A single task topped by this activity supplies the dialog's title from that activity's
		// label.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity, RiverSlotsActivity.class);
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));

		activity.onLowMemory();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.no_memory_message), shadowOf(dialog).getMessage().toString());
		assertEquals("RiverSlots", shadowOf(dialog).getTitle().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void lowMemoryWithoutTasksShowsNoDialog()
	{
		RiverSlotsActivity activity = launch();
		// The ActivityManager shadow has no tasks here, so no dialog appears.
		activity.onLowMemory();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void storeConsumesBillingResultsOnly()
	{
		RiverSlotsActivity activity = launch();
		// Before CreateStore nothing is logged, so billing results reach the store only once one
		// exists.
		activity.onActivityResult(IABService.RC_REQUEST, Activity.RESULT_CANCELED, new Intent());
		assertTrue(storeLog().isEmpty());

		activity.CreateStore();
		// Two CreateStore calls leave one creation line, so only one store is made. Request code 1
		// is not RC_REQUEST and adds nothing.
		activity.CreateStore();
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
		assertEquals(1, storeLog().size());

		activity.onActivityResult(IABService.RC_REQUEST, Activity.RESULT_CANCELED, new Intent());
		// Index 1 follows the creation line at index 0.
		assertTrue(storeLog().get(1).startsWith("User canceled purchase"));
	}

	@Test
	public void storeReadsPurchaseAndNullIntentApart()
	{
		RiverSlotsActivity activity = launch();
		activity.CreateStore();
		Intent purchase = new Intent()
				.putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins_100\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "signature");

		activity.onActivityResult(IABService.RC_REQUEST, Activity.RESULT_OK, purchase);
		// The null intent is checked first, whatever the result code.
		activity.onActivityResult(IABService.RC_REQUEST, Activity.RESULT_OK, null);
		// putExtra changes purchase itself, so this call carries the same data and signature with
		// code 7, and that code is kept in the message.
		activity.onActivityResult(IABService.RC_REQUEST, Activity.RESULT_OK, purchase.putExtra("RESPONSE_CODE", 7));

		List<String> log = storeLog();
		assertEquals("Purchase successful: {\"productId\":\"coins_100\"} (response: 0)", log.get(1));
		assertTrue(log.get(2).startsWith("Null data"));
		assertEquals("Problem purchasing item (response: 7)", log.get(3));
	}
}
