/*
 * Checks how AdPane shows a banner in a popup window and what it reports to Engine, whose recorded
 * calls each test reads through Engine.calls(). Every test starts from a freshly set-up
 * OneStoryADay and an empty call list. It then drives one pane through open, setVisible, close and
 * failed loads, reading the popup that Robolectric saw last.
 */
package ca.zalnobex.onestoryaday.beginners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dorrenix.minifc.AdPane;
import com.dorrenix.standin.Engine;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AdPaneTest {
  /**
   * Side values passed to open: 0 asks for the top of the screen and 1 for the bottom.
   */
  private static final int TOP = 0, BOTTOM = 1;
  private OneStoryADay activity;
  /**
   * One pane per test; tests that need a pane with no popup yet build their own, because a pane
   * keeps its popup after the first open.
   */
  private final AdPane pane = new AdPane();

  @Before
  public void startApp() {
    activity = Robolectric.buildActivity(OneStoryADay.class).setup().get();
    Engine.clear();
  }

  private static PopupWindow latestPopup() {
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
  }

  private static int gravity(PopupWindow popup) {
    // Reads the gravity from the window layout params of the popup's root view, which is where the
    // side chosen by open ends up.
    return ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).gravity;
  }

  @Test
  public void initAdMobAdsHandsTheKeyToMobileAds() {
    activity._initAdMobAds("ca-app-pub-1~2");
    assertEquals("ca-app-pub-1~2", MobileAds.getApplicationId());
  }

  @Test
  public void openShowsTheBannerAtItsSideOnce() {
    pane.open(TOP, "unit", false);
    PopupWindow popup = latestPopup();
    assertTrue(popup.isShowing());
    assertEquals(Gravity.TOP, gravity(popup));
    // The first open records setBoolVar(0, true) before onAdPaneOpen().
    assertEquals(List.of("setBoolVar(0, true)", "onAdPaneOpen()"), Engine.calls());

    // A second open on an open pane keeps the same popup and adds no calls, so the count stays at
    // 2.
    pane.open(BOTTOM, "unit", false);
    assertSame(popup, latestPopup());
    assertEquals(2, Engine.calls().size());

    // A side of -1 falls back to the bottom.
    new AdPane().open(-1, "unit", false);
    assertEquals(Gravity.BOTTOM, gravity(latestPopup()));
  }

  @Test
  public void setVisibleHidesAndShowsTheBanner() {
    pane.open(BOTTOM, "unit", false);
    // Cleared so that only the four calls from the two visibility changes are compared.
    Engine.clear();
    pane.setVisible(false);
    assertFalse(pane.isVisible());
    pane.setVisible(true);
    assertTrue(pane.isVisible());
    assertEquals(List.of("setBoolVar(0, false)", "onAdPaneVisibilityChanged(false)",
        "setBoolVar(0, true)", "onAdPaneVisibilityChanged(true)"), Engine.calls());
  }

  @Test
  @Config(qualifiers = "w411dp-h891dp-xxhdpi")
  public void sizeIsTheBannersInPixelsAndMinusOneWhenClosed() {
    assertEquals(-1, pane.getWidth());
    assertEquals(-1, pane.getHeight());
    pane.open(BOTTOM, "unit", false);
    // A standard 320 by 50 dp banner: 320 × 3 = 960 and 50 × 3 = 150 pixels.
    assertEquals(960, pane.getWidth());
    assertEquals(150, pane.getHeight());

    AdPane smart = new AdPane();
    smart.open(BOTTOM, "unit", true);
    // The smart banner spans the screen width, 411 × 3 = 1233, and is 90 dp tall at this screen
    // height, 90 × 3 = 270.
    assertEquals(1233, smart.getWidth());
    assertEquals(270, smart.getHeight());
  }

  @Test
  public void closeTellsTheEngineAndLetsItOpenAgain() {
    pane.open(BOTTOM, "unit", false);
    PopupWindow popup = latestPopup();
    Engine.clear();
    pane.close();
    assertFalse(popup.isShowing());
    // Close reports onAdPaneClose() before setBoolVar(0, false), the reverse of the order open
    // uses.
    assertEquals(List.of("onAdPaneClose()", "setBoolVar(0, false)"), Engine.calls());

    pane.open(BOTTOM, "unit", false);
    // After close, open builds a new popup instead of reusing the dismissed one.
    assertNotSame(popup, latestPopup());
    assertTrue(latestPopup().isShowing());
  }

  @Test
  public void loadFailuresReachTheEngineAsItsCodes() {
    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network, open reports onAdPaneException(0).
    shadowOf(cm).setActiveNetworkInfo(null);
    pane.open(BOTTOM, "unit", false);
    assertTrue(Engine.calls().contains("onAdPaneException(0)"));

    Engine.clear();
    // AdPaneListener is an inner class, so it is created on the pane; the no-fill code maps to 1
    // and code 0 maps to 2.
    pane.new AdPaneListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    pane.new AdPaneListener().onAdFailedToLoad(0);
    assertEquals(List.of("onAdPaneException(1)", "onAdPaneException(2)"), Engine.calls());
  }
}
