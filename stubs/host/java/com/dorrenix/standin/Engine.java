/*
 * Stand-in for the native engine, the app's native code that is not in this repository: Robolectric
 * shadows implement every native method of com.dorrenix.minifc by recording the call, its name and
 * arguments, in order, in one list. The natives that return a value answer from fields that only a
 * test's or the start's own call sets.
 */
package com.dorrenix.standin;

import com.dorrenix.minifc.AdPane;
import com.dorrenix.minifc.EditboxAndroid;
import com.dorrenix.minifc.Geolocation;
import com.dorrenix.minifc.InAppPurchase;
import com.dorrenix.minifc.NativeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class Engine {
  /** isImmersiveFullScreenNative answers this: false until set. */
  public static volatile boolean immersiveFullScreen;
  /** calculateContentShiftNative answers this: 0 until set. */
  public static volatile int contentShift;
  /** onPurchasedProductNative answers this: false, keep the product, until set. */
  public static volatile BooleanSupplier consumePurchase = () -> false;

  private static final List<String> calls = new ArrayList<>();

  static synchronized void record(String name, Object... args) {
    StringBuilder call = new StringBuilder(name).append('(');
    for (int i = 0; i < args.length; i++)
      call.append(i > 0 ? ", " : "").append(args[i]);
    calls.add(call.append(')').toString());
  }

  /** The calls received so far, in order. */
  public static synchronized List<String> calls() {
    return new ArrayList<>(calls);
  }

  public static synchronized void clear() {
    calls.clear();
  }

  @Implements(NativeActivity.class)
  public static class ActivityNatives extends ShadowNativeActivity {
    @Implementation
    protected static void notifyRuntimePermissionGrant(String permissionName, boolean isGranted) {
      record("notifyRuntimePermissionGrant", permissionName, isGranted);
    }

    @Implementation
    protected static void exitNative() {
      record("exitNative");
    }

    @Implementation
    protected static void notifyFilePickCompletedNative(String path) {
      record("notifyFilePickCompletedNative", path);
    }

    @Implementation
    protected void pauseApplicationNative() {
      record("pauseApplicationNative");
    }

    @Implementation
    protected void resumeApplicationNative() {
      record("resumeApplicationNative");
    }

    @Implementation
    protected void repaintApplicationNative() {
      record("repaintApplicationNative");
    }

    @Implementation
    protected static boolean isImmersiveFullScreenNative() {
      record("isImmersiveFullScreenNative");
      return immersiveFullScreen;
    }

    @Implementation
    protected void onMotionHoverMoveNative(int mx, int my) {
      record("onMotionHoverMoveNative", mx, my);
    }

    @Implementation
    protected int calculateContentShiftNative(int dialogInitialY, int editBoxHeight, int heightDiff) {
      record("calculateContentShiftNative", dialogInitialY, editBoxHeight, heightDiff);
      return contentShift;
    }

    @Implementation
    protected void shiftContentWhenNeededNative(int shift) {
      record("shiftContentWhenNeededNative", shift);
    }
  }

  @Implements(AdPane.class)
  public static class AdPaneNatives {
    @Implementation
    protected static void setBoolVar(int varIdx, boolean varValue) {
      record("setBoolVar", varIdx, varValue);
    }

    @Implementation
    protected static void onAdPaneOpen() {
      record("onAdPaneOpen");
    }

    @Implementation
    protected static void onAdPaneClose() {
      record("onAdPaneClose");
    }

    @Implementation
    protected static void onAdPaneVisibilityChanged(boolean visible) {
      record("onAdPaneVisibilityChanged", visible);
    }

    @Implementation
    protected static void onAdPaneException(int exceptionType) {
      record("onAdPaneException", exceptionType);
    }
  }

  @Implements(EditboxAndroid.class)
  public static class EditboxNatives {
    @Implementation
    protected static void closeEditBoxNative(boolean isMultiline) {
      record("closeEditBoxNative", isMultiline);
    }
  }

  @Implements(Geolocation.class)
  public static class GeolocationNatives {
    @Implementation
    protected static void stopLocationRequest(long cppGeolocationObj) {
      record("stopLocationRequest", cppGeolocationObj);
    }

    @Implementation
    protected static void updateLocation(long cppGeolocationObj, float latitude, float longitude, float accuracy, long time, int provider) {
      record("updateLocation", cppGeolocationObj, latitude, longitude, accuracy, time, provider);
    }
  }

  @Implements(InAppPurchase.class)
  public static class PurchaseNatives {
    @Implementation
    protected static boolean onVerifyPurchaseNative(String signedData, String signature, String base64PublicKey) {
      record("onVerifyPurchaseNative", signedData, signature, base64PublicKey);
      return false;
    }

    @Implementation
    protected static void onPurchaseSucceedNative() {
      record("onPurchaseSucceedNative");
    }

    @Implementation
    protected static void onPurchaseBeginNative() {
      record("onPurchaseBeginNative");
    }

    @Implementation
    protected static void onPurchaseEndNative() {
      record("onPurchaseEndNative");
    }

    @Implementation
    protected static boolean onPurchasedProductNative(String productId, String developerPayload, boolean restore) {
      record("onPurchasedProductNative", productId, developerPayload, restore);
      return consumePurchase.getAsBoolean();
    }

    @Implementation
    protected static void onProductsRestoredNative(boolean userInitiated, boolean success) {
      record("onProductsRestoredNative", userInitiated, success);
    }

    @Implementation
    protected static void onConsumedProductNative(String productId, String developerPayload) {
      record("onConsumedProductNative", productId, developerPayload);
    }

    @Implementation
    protected static void onExceptionNative(int exception) {
      record("onExceptionNative", exception);
    }
  }
}
