/*
 * Robolectric tests that launch MainActivity against a seeded shared-preferences file and check
 * its behaviour. They cover the panel-link dialog, link validation, the touch guard against
 * obscured windows, the methods exposed to page JavaScript as ClinicNative, and the manifest's
 * intent entries. Each test seeds the stored panel and builds a fully set-up activity through
 * start. It then reaches the latest dialog, toast or WebView state through Robolectric's static
 * shadows, idling the main looper after actions whose effects are posted.
 */
package com.lornelix.clinic;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.CapacitorWebView;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The link the dialog prefills when nothing valid is stored; validPanel accepts it as the one
   * non-tenant path.
   */
  private static final String DEFAULT_PANEL = "https://www.clinic-cloud.example/clinic/";
  /**
   * A tenant link of the form /t/<slug>/ on the same host, used as a stored value the activity
   * accepts and loads directly.
   */
  private static final String TENANT_PANEL = "https://www.clinic-cloud.example/t/north-side/";

  /** The device's part of a start: Capacitor's Bridge reads the WebView package's version. */
  @Before public void giveWebViewPackage() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  private static SharedPreferences prefs() {
    // The file name and the "panel" key must match what MainActivity reads, because the tests seed
    // and inspect the stored link here directly.
    return getApplication().getSharedPreferences("clinic_cloud_panel", Context.MODE_PRIVATE);
  }

  private static Intent launchIntent() {
    // Builds the activity from the launcher intent the package manager resolves, so a start
    // matches a launcher start and the manifest's launcher entry is exercised.
    return getApplication().getPackageManager().getLaunchIntentForPackage("com.lornelix.clinic");
  }

  private static MainActivity start(String storedPanel) {
    // commit writes synchronously, so the value is in place before onCreate reads it; null leaves
    // the preferences untouched. setup() then drives the activity through create, start and
    // resume.
    if (storedPanel != null) prefs().edit().putString("panel", storedPanel).commit();
    return Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
  }

  private static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  private static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static EditText input() {
    // Reaches the text field by position: the first child of the dialog's custom container is a
    // ViewGroup whose first child is the EditText, so a change to that layout breaks this lookup.
    return (EditText) ((ViewGroup) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).getChildAt(0);
  }

  private static void click(int button) {
    dialog().getButton(button).performClick();
    // Idling runs work the click posted to the main thread, such as dismissing the dialog, loading
    // the URL or showing a toast, before the test asserts on it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Object callClinicNative(MainActivity activity, String method) throws Exception {
    // Fetches the object registered on the WebView under "ClinicNative" and invokes a public
    // no-argument method by name, returning the boxed result; methods that take parameters cannot
    // be reached this way.
    Object clinicNative = shadowOf(webView(activity)).getJavascriptInterface("ClinicNative");
    return clinicNative.getClass().getMethod(method).invoke(clinicNative);
  }

  @Test public void startWithoutPanelShowsPanelDialog() {
    MainActivity activity = start(null);
    assertTrue(webView(activity) instanceof CapacitorWebView);
    assertTrue(dialog().isShowing());
    assertEquals("Clinic cloud panel", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    assertEquals(DEFAULT_PANEL, input().getText().toString());
    assertNotNull(shadowOf(webView(activity)).getJavascriptInterface("ClinicNative"));
    // Besides showing the dialog, the start itself requests fine location with request code 7001.
    assertEquals(7001, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test public void storedValidPanelLoadsWithoutDialog() {
    MainActivity activity = start(TENANT_PANEL);
    assertEquals(TENANT_PANEL, shadowOf(webView(activity)).getLastLoadedUrl());
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test public void storedInvalidPanelIsRemovedAndDialogShowsDefault() {
    // An http link fails validation, so the stored key is deleted rather than kept, and the dialog
    // falls back to the default link.
    start("http://www.clinic-cloud.example/clinic/");
    assertFalse(prefs().contains("panel"));
    assertEquals(DEFAULT_PANEL, input().getText().toString());
  }

  @Test public void connectKeepsDialogForInvalidLinkAndSavesValidOne() {
    MainActivity activity = start(null);
    // A one-character slug is rejected, which matches the two-character minimum in the validPanel
    // test below; the toast appears and the dialog stays open.
    input().setText("https://www.clinic-cloud.example/t/a/");
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Enter a valid Cedar Clinic cloud panel link", ShadowToast.getTextOfLatestToast());
    assertTrue(dialog().isShowing());

    // Surrounding spaces are trimmed before validation, so the saved and loaded value is exactly
    // TENANT_PANEL.
    input().setText("  " + TENANT_PANEL + " ");
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals(TENANT_PANEL, prefs().getString("panel", null));
    assertEquals(TENANT_PANEL, shadowOf(webView(activity)).getLastLoadedUrl());
    assertFalse(dialog().isShowing());
  }

  @Test public void longPressOpensDialogWithStoredPanelAndCancelClosesIt() {
    MainActivity activity = start(TENANT_PANEL);
    // The long-click listener returns true, consuming the press, and opens the dialog prefilled
    // with the stored link instead of the default.
    assertTrue(shadowOf(webView(activity)).getOnLongClickListener().onLongClick(webView(activity)));
    assertEquals(TENANT_PANEL, input().getText().toString());
    // Cancel closes the dialog without touching the stored link.
    click(AlertDialog.BUTTON_NEGATIVE);
    assertFalse(dialog().isShowing());
    assertEquals(TENANT_PANEL, prefs().getString("panel", null));
  }

  private static boolean touch(MainActivity activity, int flags) {
    // Builds a single-pointer ACTION_DOWN at the origin whose last argument carries the given
    // flags, and returns whether the WebView consumed it.
    return webView(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1,
      new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()}, new MotionEvent.PointerCoords[]{new MotionEvent.PointerCoords()},
      0, 0, 1, 1, 0, 0, 0, flags));
  }

  @Test public void obscuredTouchClosesAppAndPlainTouchDoesNot() {
    // Each obscured flag gets a fresh activity, and the toast state is reset first so the
    // assertion sees only this pass's toast.
    for (int flag : new int[]{MotionEvent.FLAG_WINDOW_IS_OBSCURED, MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED}) {
      ShadowToast.reset();
      MainActivity activity = start(TENANT_PANEL);
      assertTrue(touch(activity, flag));
      assertEquals("Close floating windows/overlays before using the clinic app", ShadowToast.getTextOfLatestToast());
      assertTrue(activity.isFinishing());
    }
    ShadowToast.reset();
    MainActivity activity = start(TENANT_PANEL);
    // With flags 0 the touch is neither blocked nor reported: no toast and the activity keeps
    // running.
    touch(activity, 0);
    assertNull(ShadowToast.getLatestToast());
    assertFalse(activity.isFinishing());
  }

  @Test public void isMobileShellAnswersTrue() throws Exception {
    assertEquals(true, callClinicNative(start(TENANT_PANEL), "isMobileShell"));
  }

  private static void biometricsAvailable(MainActivity activity, boolean available) {
    // Flips the biometric availability that the activity's BiometricManager reports, through its
    // Robolectric shadow.
    ShadowBiometricManager device = Shadow.extract(activity.getSystemService(BiometricManager.class));
    device.setCanAuthenticate(available);
  }

  @Test public void canAuthenticateBiometricFollowsDevice() throws Exception {
    MainActivity activity = start(TENANT_PANEL);
    biometricsAvailable(activity, false);
    assertEquals(false, callClinicNative(activity, "canAuthenticateBiometric"));
    biometricsAvailable(activity, true);
    assertEquals(true, callClinicNative(activity, "canAuthenticateBiometric"));
  }

  private static String authenticate(boolean succeed) throws Exception {
    MainActivity activity = start(TENANT_PANEL);
    biometricsAvailable(activity, true);
    callClinicNative(activity, "authenticateBiometric");
    // The first idle lets any prompt posted to the main thread start, so the shadow has a current
    // session to complete or fail.
    shadowOf(Looper.getMainLooper()).idle();
    if (succeed) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    else ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
    shadowOf(Looper.getMainLooper()).idle();
    // The outcome comes back to the page through evaluateJavascript, so the last evaluated script
    // is the result.
    return shadowOf(webView(activity)).getLastEvaluatedJavascript();
  }

  @Test public void authenticateBiometricDispatchesOutcome() throws Exception {
    // Success and error dispatch the same event name and differ only in the ok flag.
    assertEquals("window.dispatchEvent(new CustomEvent('clinic-biometric-result',{detail:{ok:true}}));", authenticate(true));
    assertEquals("window.dispatchEvent(new CustomEvent('clinic-biometric-result',{detail:{ok:false}}));", authenticate(false));
  }

  @Test public void getSecurityStatusReportsDeviceState() throws Exception {
    MainActivity activity = start(TENANT_PANEL);
    // On an untouched device every flag is false; the comparison is against an exact string, so
    // key order and spacing matter too.
    assertEquals("{\"vpn\":false,\"mockLocation\":false,\"overlay\":false,\"locationPermission\":false}",
      callClinicNative(activity, "getSecurityStatus"));

    ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
    NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
    shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
    // Marks the active network as VPN, grants fine location and feeds a GPS fix flagged as mock;
    // overlay is left alone and stays false.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpn);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Location mock = new Location(LocationManager.GPS_PROVIDER);
    mock.setMock(true);
    shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(mock);
    JSONObject status = new JSONObject((String) callClinicNative(activity, "getSecurityStatus"));
    assertTrue(status.getBoolean("vpn"));
    assertTrue(status.getBoolean("mockLocation"));
    assertFalse(status.getBoolean("overlay"));
    assertTrue(status.getBoolean("locationPermission"));
  }

  @Test public void closeAppFinishesActivity() throws Exception {
    MainActivity activity = start(TENANT_PANEL);
    callClinicNative(activity, "closeApp");
    assertTrue(activity.isFinishing());
  }

  @Test public void ownUrlSchemeResolvesToMainActivity() {
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com.lornelix.clinic://open")).addCategory(Intent.CATEGORY_BROWSABLE);
    // A BROWSABLE view intent for the app's own scheme must resolve to MainActivity, as must the
    // launcher intent.
    assertEquals(MainActivity.class.getName(), getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
    assertEquals(MainActivity.class.getName(), launchIntent().getComponent().getClassName());
  }

  @Test public void validPanelAcceptsOnlyTheDefaultOrATenantPathOnTheFixedHost() throws Exception {
    // validPanel is private, so it is reached by reflection and invoked on a started activity as
    // the receiver.
    Method validPanel = MainActivity.class.getDeclaredMethod("validPanel", String.class);
    validPanel.setAccessible(true);
    MainActivity activity = start(TENANT_PANEL);
    String host = "https://www.clinic-cloud.example";
    // Exactly 40 characters (a letter, nine digits, then three groups of a hyphen and nine
    // digits); it is accepted, while one more character is rejected.
    String slug40 = "a123456789-123456789-123456789-123456789";
    // Accepted: the default path, and tenant slugs of length 2 to 40 that may start with a digit
    // and contain inner hyphens.
    for (String valid : new String[]{DEFAULT_PANEL, host + "/t/ab/", host + "/t/" + slug40 + "/", host + "/t/9-x-2/"}) {
      assertTrue(valid, (Boolean) validPanel.invoke(activity, valid));
    }
    // Rejected: a leading hyphen, one character, 41 characters, no trailing slash, http, the bare
    // host, an explicit port, user info, a query, a fragment and the empty string.
    for (String invalid : new String[]{host + "/t/-ab/", host + "/t/a/", host + "/t/" + slug40 + "x/", host + "/t/ab",
        "http://www.clinic-cloud.example/clinic/", "https://clinic-cloud.example/clinic/", host + ":443/clinic/",
        "https://user@www.clinic-cloud.example/clinic/", DEFAULT_PANEL + "?x=1", DEFAULT_PANEL + "#x", ""}) {
      assertFalse(invalid, (Boolean) validPanel.invoke(activity, invalid));
    }
  }
}
