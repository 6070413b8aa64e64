/*
 * Shows a banner ad in a popup window pinned to the top or bottom of the activity's root view, and
 * reports each step to native code through the static native callbacks. open builds and shows the
 * ad view on the UI thread. close and setVisible also queue their work there, while isVisible,
 * getWidth and getHeight read the popup on the calling thread. The _popupWindow field is the
 * shared state: null means there is no pane, and each public method other than the constructor
 * checks it first. Load failures reach native code as the EXCEPTION_ codes, through
 * AdPaneListener.
 */
package com.dorrenix.minifc;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Constructor;

public class AdPane {

  /**
   * Only TOP selects Gravity.TOP in open, so NONE, BOTTOM or any other value places the pane at
   * the bottom.
   */
  private static final int AD_PANE_ATTACH_SIDE_NONE   = -1;
  private static final int AD_PANE_ATTACH_SIDE_TOP    = 0;
  private static final int AD_PANE_ATTACH_SIDE_BOTTOM = 1;

  /**
   * Codes handed to onAdPaneException: creation failures in open always use EXCEPTION_OTHER, and
   * onAdFailedToLoad maps ad error codes onto all three.
   */
  private static final int EXCEPTION_NETWORK        = 0;
  private static final int EXCEPTION_NO_AD_AVAILABLE= 1;
  private static final int EXCEPTION_OTHER          = 2;

  /**
   * Index of the visible flag for setBoolVar, which open, close and setVisible keep in step with
   * the pane.
   */
  private static final int _VAR_VISIBLE = 0;
  /**
   * Assigned in open's UI task and cleared in close's, so it stays null until a queued open has
   * actually run.
   */
  private PopupWindow _popupWindow = null;

  public AdPane()
  {
  }

  public void open(final int attachSide, final String unitId, final boolean useSmartBanner)
  {
    if (_popupWindow != null)
    {
      return;
    }

    // Return if Google Play services is unavailable.
    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
    // Any status other than SUCCESS, such as a missing or outdated Play services install, makes
    // open return silently with no native callback.
    final int googlePlayServiceStatus = googleApiAvailability.isGooglePlayServicesAvailable(NativeActivity.instance);
    if (googlePlayServiceStatus != ConnectionResult.SUCCESS)
    {
      return;
    }

    // The view and popup are built later on the UI thread, so the pane does not yet exist when
    // open returns.
    NativeActivity.instance.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          // Loading AdView by name turns an absent ads class into the ClassNotFoundException
          // caught below.
          Class <?> c = Class.forName("com.google.android.gms.ads.AdView");
          Constructor<?> cons = c.getConstructor(Context.class);
          final AdView adView = (AdView) cons.newInstance(NativeActivity.instance);

          adView.setAdSize(useSmartBanner ? AdSize.SMART_BANNER : AdSize.BANNER);
          adView.setAdUnitId(unitId);
          adView.setAdListener(new AdPaneListener());

          // Loading runs in the background and its failure arrives through AdPaneListener, while
          // the popup is shown right away, before any ad has loaded.
          adView.loadAd(new AdRequest.Builder().build());

          _popupWindow = new PopupWindow(adView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
          // With clipping disabled the popup may extend past the screen edges.
          _popupWindow.setClippingEnabled(false);
          final int gravity = ((attachSide == AD_PANE_ATTACH_SIDE_TOP) ? Gravity.TOP : Gravity.BOTTOM);

          _popupWindow.showAtLocation(NativeActivity.instance.getRootView(), gravity, 0, 0);
          // The flag is set before onAdPaneOpen so native code already sees the pane as visible
          // inside that callback.
          setBoolVar(_VAR_VISIBLE, true);
          onAdPaneOpen();

        } catch (ClassNotFoundException e) {
          // Every failure here ends in onAdPaneException(EXCEPTION_OTHER), with only the log text
          // differing by exception type.
          Log.e("MiniFC", "[Pooka SDK] Error: Application does not have Google Play services included.\n" +
                          "[Pooka SDK] Solution: Install Google Play services SDK from Android SDK Manager's 'Extras' section at the bottom, and rebuild the application.");
          onAdPaneException(EXCEPTION_OTHER);

        } catch (IllegalStateException e) {
          Log.e("MiniFC", "[Pooka SDK] Error: Application's ads support might not be open.\n" +
                          "[Pooka SDK] Solution: Open the 'Ads Support' section in the 'Res/Android/AndroidManifest.Native.xml' file.");
          onAdPaneException(EXCEPTION_OTHER);

        } catch (Exception e) {
          Log.e("MiniFC", "[Pooka SDK] Error: Unknown error while creating AdView.");
          onAdPaneException(EXCEPTION_OTHER);
        }
      }
    });
  }

  public void close()
  {
    if (_popupWindow == null)
    {
      return;
    }

    NativeActivity.instance.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // onAdPaneClose runs while the popup is still shown and _popupWindow is still set.
        onAdPaneClose();
        _popupWindow.dismiss();
        _popupWindow = null;
        setBoolVar(_VAR_VISIBLE, false);
      }
    });
  }

  public void setVisible(final boolean visible)
  {
    if (_popupWindow == null)
    {
      return;
    }

    NativeActivity.instance.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // GONE hides the ad view while the popup window stays shown, so setVisible(true) can
        // restore it without reloading.
        _popupWindow.getContentView().setVisibility(visible ? View.VISIBLE : View.GONE);
        setBoolVar(_VAR_VISIBLE, visible);
        onAdPaneVisibilityChanged(visible);
      }
    });
  }

  /**
   * True right after open even before an ad loads, because it checks only the content view's
   * visibility.
   */
  public boolean isVisible()
  {
    boolean visible = false;
    if (_popupWindow != null)
    {
      visible = (_popupWindow.getContentView().getVisibility() == View.VISIBLE);
    }
    return visible;
  }

  public int getWidth()
  {
    int width = -1;
    if (_popupWindow != null)
    {
      // The content view is the AdView made in open, and its size in dp is converted for this
      // display; a 320x50 dp BANNER at density 2 gives 640x100 pixels, and -1 means no pane.
      AdSize adSize = ((AdView)_popupWindow.getContentView()).getAdSize();
      width = adSize.getWidthInPixels(NativeActivity.instance);
    }
    return width;
  }

  public int getHeight()
  {
    int height = -1;
    if (_popupWindow != null)
    {
      AdSize adSize = ((AdView)_popupWindow.getContentView()).getAdSize();
      height = adSize.getHeightInPixels(NativeActivity.instance);
    }
    return height;
  }

  // AdListener definition
  public class AdPaneListener extends AdListener {

    /**
     * Only load failures are forwarded; the other four callbacks do nothing.
     */
    @Override
    public void onAdOpened() {
    }

    @Override
    public void onAdLeftApplication() {
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
      int exceptionType = EXCEPTION_OTHER;
      // For example a network error becomes EXCEPTION_NETWORK (0), no fill becomes
      // EXCEPTION_NO_AD_AVAILABLE (1), and an internal error becomes EXCEPTION_OTHER (2).
      if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR)
        exceptionType = EXCEPTION_NETWORK;
      else if (errorCode == AdRequest.ERROR_CODE_NO_FILL)
        exceptionType = EXCEPTION_NO_AD_AVAILABLE;
      onAdPaneException(exceptionType);
    }
  }

  public static native void setBoolVar(int varIdx, boolean varValue);
  public static native void onAdPaneOpen();
  public static native void onAdPaneClose();
  public static native void onAdPaneVisibilityChanged(boolean visible);
  public static native void onAdPaneException(int exceptionType);
}
