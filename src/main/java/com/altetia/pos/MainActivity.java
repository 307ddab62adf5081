/*
 * Hosts the React Native app as its single activity, rendering the JavaScript component registered
 * as "pos" through the default delegate. At creation it locks orientation by screen size, then
 * hides the status and navigation bars. It hides them again each time the window regains focus,
 * because the bars can come back while focus is elsewhere.
 */
package com.altetia.pos;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

public final class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    // This string must match the component name registered on the JavaScript side, or nothing
    // renders.
    return "pos";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Phones are locked to portrait, tablets to landscape
    setRequestedOrientation(
        getResources().getConfiguration().smallestScreenWidthDp < 600
            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT  // Phones: portrait
            : ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE    // Tablets: landscape
    );
    // Passing null instead of the saved bundle means no state from an earlier instance is
    // restored.
    super.onCreate(null);
    hideSystemBars();
  }

  private void hideSystemBars() {
    Window window = getWindow();
    if (window == null) return;

    // Lets content draw under the area the system bars would occupy, instead of being inset around
    // them.
    WindowCompat.setDecorFitsSystemWindows(window, false);

    WindowInsetsControllerCompat windowInsetsController =
            new WindowInsetsControllerCompat(window, window.getDecorView());

    windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
    // A swipe from the edge shows the bars only temporarily instead of restoring them permanently.
    windowInsetsController.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) hideSystemBars();
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // Whether Fabric, the new renderer, is used comes from the default new-architecture entry
    // point.
    return new DefaultReactActivityDelegate(
        this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }
}
