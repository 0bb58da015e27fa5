/*
 * Hosts a Capacitor web view that loads a clinic panel URL kept in private preferences, and asks
 * for one in a dialog when none is stored or the stored one fails validPanel. validPanel checks
 * both the stored value at startup and anything typed into the dialog, and only a passing value is
 * saved and loaded. Page script reaches a ClinicNative object to run a biometric or
 * device-credential prompt, read a JSON security status, or close the task. Touches that arrive
 * while another window covers the view end the task, and a long press reopens the dialog.
 */
package com.lornelix.clinic;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.concurrent.Executor;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  private static final String PREFS = "clinic_cloud_panel";
  private static final String PANEL = "panel";
  /**
   * Used to fill the dialog when nothing is stored; it passes validPanel because its path is
   * exactly /clinic/.
   */
  private static final String DEFAULT_PANEL = "https://www.clinic-cloud.example/clinic/";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    String panel = prefs.getString(PANEL, "");
    // A missing key reads as "", which opens the dialog. A rejected value is removed first, so the
    // dialog then shows DEFAULT_PANEL instead of the bad link.
    if (panel.isEmpty()) showPanelDialog();
    else if (validPanel(panel)) getBridge().getWebView().loadUrl(panel);
    else { prefs.edit().remove(PANEL).apply(); showPanelDialog(); }
    getBridge().getWebView().addJavascriptInterface(new ClinicNativeBridge(), "ClinicNative");
    // Runtime requests exist only from API 23. A grant of either fine or coarse location later
    // counts as granted.
    if (!locationPermissionGranted() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 7001);
    }
    // Touches that pass through another app's overlay close the app (tapjacking guard).
    getBridge().getWebView().setOnTouchListener((view, event) -> {
      // Either flag is enough. Returning true consumes the touch, so the web page never receives
      // it.
      if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0 || (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0) {
        runOnUiThread(() -> {
          Toast.makeText(MainActivity.this, "Close floating windows/overlays before using the clinic app", Toast.LENGTH_LONG).show();
          finishAndRemoveTask();
        });
        return true;
      }
      return false;
    });
    // Returning true marks the long press as handled, so the web view's own long-press handling
    // does not run.
    getBridge().getWebView().setOnLongClickListener(view -> {
      showPanelDialog();
      return true;
    });
  }

  /**
   * The WebView calls these methods on its own background thread, so anything that touches UI is
   * posted with runOnUiThread.
   */
  private class ClinicNativeBridge {
    @JavascriptInterface public boolean isMobileShell() { return true; }
    @JavascriptInterface public boolean canAuthenticateBiometric() {
      // Any result other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled, gives
      // false.
      return BiometricManager.from(MainActivity.this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS;
    }
    @JavascriptInterface public void closeApp() { runOnUiThread(() -> finishAndRemoveTask()); }
    /**
     * Returns at once. The outcome arrives later as a 'clinic-biometric-result' window event with
     * detail.ok. A single unrecognised attempt fires no event, and the prompt stays open until it
     * succeeds or ends with an error, which includes the user cancelling.
     */
    @JavascriptInterface public void authenticateBiometric() {
      runOnUiThread(() -> {
        Executor executor = ContextCompat.getMainExecutor(MainActivity.this);
        BiometricPrompt prompt = new BiometricPrompt(MainActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
          @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new CustomEvent('clinic-biometric-result',{detail:{ok:true}}));", null);
          }
          @Override public void onAuthenticationError(int errorCode, CharSequence errString) {
            getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new CustomEvent('clinic-biometric-result',{detail:{ok:false}}));", null);
          }
        });
        // No negative button is set because DEVICE_CREDENTIAL is allowed, and the builder rejects
        // a negative button in that mode.
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
          .setTitle("Cedar Clinic Cloud").setSubtitle("Verify your identity to unlock the clinic app")
          .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL).build());
      });
    }
    /**
     * Produces JSON such as
     * {"vpn":false,"mockLocation":false,"overlay":false,"locationPermission":true}. Any exception
     * gives "{}", so callers must handle missing keys.
     */
    @JavascriptInterface public String getSecurityStatus() {
      try {
        JSONObject status = new JSONObject();
        status.put("vpn", vpnActive());
        status.put("mockLocation", mockLocationActive());
        status.put("overlay", false);
        status.put("locationPermission", locationPermissionGranted());
        return status.toString();
      } catch (Exception e) { return "{}"; }
    }
  }

  /**
   * Only the active network is checked. Missing capabilities count as no VPN.
   */
  private boolean vpnActive() {
    ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (manager == null) return false;
    Network network = manager.getActiveNetwork();
    NetworkCapabilities caps = manager.getNetworkCapabilities(network);
    return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
  }

  /**
   * Checks the global mock-location setting first, then the last known fix of each enabled
   * provider. isMock is read only on API 31 and above. Any exception, such as a permission
   * failure, yields false.
   */
  private boolean mockLocationActive() {
    try {
      if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) == 1) return true;
      LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
      if (manager == null) return false;
      for (String provider : manager.getProviders(true)) {
        Location location = manager.getLastKnownLocation(provider);
        if (location != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && location.isMock()) return true;
      }
    } catch (Exception ignored) {}
    return false;
  }

  private boolean locationPermissionGranted() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  // Accepts only the default panel or a tenant panel path on the fixed https host, with no extras.
  private boolean validPanel(String value) {
    try {
      Uri uri = Uri.parse(value);
      String path = uri.getPath();
      // An explicit port, even 443, makes getPort differ from -1 and is rejected. A tenant slug is
      // 2 to 40 characters of lowercase letters, digits and hyphens, starting with a letter or
      // digit, with a trailing slash: /t/ab/ passes, while /t/a/, /t/-ab/ and /t/Ab/ fail.
      return "https".equals(uri.getScheme())
        && "www.clinic-cloud.example".equals(uri.getHost())
        && uri.getPort() == -1
        && uri.getUserInfo() == null
        && path != null
        && (path.equals("/clinic/") || path.matches("/t/[a-z0-9][a-z0-9-]{1,39}/"))
        && uri.getQuery() == null
        && uri.getFragment() == null;
    } catch (Exception ignored) {
      // Parse failures, including a null value, reject the link.
      return false;
    }
  }

  private void showPanelDialog() {
    EditText input = new EditText(this);
    input.setSingleLine(true);
    input.setText(getSharedPreferences(PREFS, MODE_PRIVATE).getString(PANEL, DEFAULT_PANEL));
    input.setSelectAllOnFocus(true);
    // Converts 24dp to pixels, for example 48 at density 2.0. The top padding of 8 is raw pixels.
    int pad = (int) (24 * getResources().getDisplayMetrics().density);
    FrameLayout container = new FrameLayout(this);
    container.setPadding(pad, 8, pad, 0);
    container.addView(input);
    // Cancel only closes the dialog. On a first launch the web view then has no panel until a long
    // press reopens it.
    AlertDialog dialog = new AlertDialog.Builder(this)
      .setTitle("Clinic cloud panel")
      .setMessage("Enter the unique panel link issued with your clinic license. Long press the panel later to change clinics.")
      .setView(container)
      .setNegativeButton("Cancel", (d, w) -> {})
      .setPositiveButton("Connect", null)
      .create();
    // Connect gets a null listener and is rebound once the dialog shows, because a builder
    // listener would dismiss the dialog even when the input is invalid.
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      String panel = input.getText().toString().trim();
      if (!validPanel(panel)) {
        Toast.makeText(this, "Enter a valid Cedar Clinic cloud panel link", Toast.LENGTH_LONG).show();
        return;
      }
      // The trimmed link is saved before it is loaded, so the next onCreate loads it directly.
      getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(PANEL, panel).apply();
      getBridge().getWebView().loadUrl(panel);
      dialog.dismiss();
    }));
    dialog.show();
  }
}
