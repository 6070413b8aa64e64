/*
 * Checks what OneStoryADay, through its NativeActivity base, reads about the device at start and
 * how it serves Engine. The areas covered are screen orientation, immersive mode, alert dialogs,
 * URLs, runtime permissions, storage folders, network type, vibration, mouse hover, cursor icons
 * and asset lists. Most tests build a fresh activity with start or startAt, which clear Engine's
 * recorded calls so startup calls are not compared. Engine.immersiveFullScreen is static, so it is
 * reset after each test.
 */
package ca.zalnobex.onestoryaday.beginners;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.Surface;
import android.view.View;

import com.dorrenix.minifc.NativeActivity;
import com.dorrenix.minifc.OSStorage;
import com.dorrenix.standin.Engine;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {
  /**
   * The six flags expected on the decor view in immersive full screen: stable layout, layout under
   * hidden navigation and status bars, sticky immersive, and both bars hidden.
   */
  private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

  @After
  public void resetEngineAnswer() {
    Engine.immersiveFullScreen = false;
  }

  private static OneStoryADay start() {
    OneStoryADay activity = Robolectric.buildActivity(OneStoryADay.class).setup().get();
    Engine.clear();
    return activity;
  }

  private static OneStoryADay startAt(String qualifiers, int rotation) {
    // Qualifiers and rotation are set before the activity is built, so it reads them while
    // starting.
    RuntimeEnvironment.setQualifiers(qualifiers);
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
    return start();
  }

  @Test
  public void startReadsTheDeviceAndScreenFacts() {
    OneStoryADay activity = start();
    // Robolectric's default screen is used here: rotation 0, portrait, 160 dpi on both axes, API
    // level 35.
    assertEquals(Surface.ROTATION_0, activity.screenRotation);
    assertEquals(Configuration.ORIENTATION_PORTRAIT, activity.naturalOrientation);
    assertEquals(35, activity.apiLevel);
    // sdkVersion is held as an array and turned into a string; "15" is the release that matches
    // API level 35.
    assertEquals("15", new String(activity.sdkVersion));
    assertEquals(System.getProperty("os.arch"), activity.osArch);
    assertEquals(Build.MODEL, activity.deviceModel);
    assertEquals(Build.MANUFACTURER, activity.manufacturer);
    assertFalse(activity.isRunInARC);
    assertEquals(160, activity.getScreenDpiX());
    assertEquals(160, activity.getScreenDpiY());
    assertEquals("1.1.3", activity._getVersionName());
    assertEquals("OneStoryADay", activity._getPackageName());
    // lib_name comes from the activity's metadata; the application has no metadata, so its bundle
    // is null.
    assertEquals("main", activity.getActivityMetaData().getString("android.app.lib_name"));
    assertNull(activity.getApplicationMetaData());

    // A landscape screen turned 90 degrees has portrait as its natural orientation, while the same
    // screen at rotation 0 is naturally landscape.
    OneStoryADay landscape = startAt("land", Surface.ROTATION_90);
    assertEquals(Surface.ROTATION_90, landscape.screenRotation);
    assertEquals(Configuration.ORIENTATION_PORTRAIT, landscape.naturalOrientation);
    assertEquals(Configuration.ORIENTATION_LANDSCAPE, startAt("land", Surface.ROTATION_0).naturalOrientation);
  }

  @Test
  public void runInArcFollowsTheDeviceName() {
    // A name counts as ARC when "cheets" is joined by an underscore to a non-empty part at its
    // start or end.
    for (String device : List.of("foo_cheets", "cheets_foo")) {
      ShadowBuild.setDevice(device);
      assertTrue(device, start().isRunInARC);
    }
    // A bare "cheets", one with an empty prefix, or one with "cheets" in the middle does not
    // count.
    for (String device : List.of("cheets", "_cheets", "foo_cheets_bar")) {
      ShadowBuild.setDevice(device);
      assertFalse(device, start().isRunInARC);
    }
  }

  @Test
  public void fixScreenOrientationLocksToTheShownOrientationUnlessFixed() {
    OneStoryADay activity = startAt("land", Surface.ROTATION_90);
    // Landscape shown at 90 degrees locks to SCREEN_ORIENTATION_LANDSCAPE.
    activity.fixScreenOrientation();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

    // Changing the stored rotation afterwards and calling again leaves the lock as it was.
    activity.screenRotation = Surface.ROTATION_180;
    activity.fixScreenOrientation();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
  }

  @Test
  public void immersiveFullScreenIsSetOnResumeAndAfterASystemUiChange() {
    // Without Engine's answer, no flags are set.
    assertEquals(0, start().getWindow().getDecorView().getSystemUiVisibility());

    Engine.immersiveFullScreen = true;
    View decorView = start().getWindow().getDecorView();
    assertEquals(IMMERSIVE_FLAGS, decorView.getSystemUiVisibility());
    // Clearing the flags and dispatching the change makes the activity set them again.
    decorView.setSystemUiVisibility(0);
    decorView.dispatchSystemUiVisibilityChanged(0);
    assertEquals(IMMERSIVE_FLAGS, decorView.getSystemUiVisibility());
  }

  private static AlertDialog alert(OneStoryADay activity, String message) {
    // The title is always "Story"; only the message varies.
    activity.showAlertDialog("Story", message);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void alertDialogPausesTheEngineUntilOk() {
    OneStoryADay activity = start();
    AlertDialog dialog = alert(activity, "An ERROR, not a warning");
    // Showing the dialog pauses Engine at once.
    assertEquals(List.of("pauseApplicationNative()"), Engine.calls());
    assertEquals("Story", shadowOf(dialog).getTitle());
    assertEquals("An ERROR, not a warning", shadowOf(dialog).getMessage());
    // A non-cancelable dialog is not closed by Back or by a touch outside it.
    assertFalse(shadowOf(dialog).isCancelable());
    // A message containing "ERROR" gets the error icon even though it also contains "warning".
    assertEquals(android.R.drawable.stat_notify_error, shadowOf(dialog).getIconId());

    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The dismissal runs through the main looper, hence the idle before the checks.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    // Only the first two calls are compared, so any calls that follow the resume do not matter
    // here.
    assertEquals(List.of("pauseApplicationNative()", "resumeApplicationNative()"), Engine.calls().subList(0, 2));

    // "Warning: low" gets the warning icon, and a message with neither word gets no icon, 0.
    assertEquals(android.R.drawable.stat_sys_warning, shadowOf(alert(activity, "Warning: low")).getIconId());
    assertEquals(0, shadowOf(alert(activity, "The end")).getIconId());
  }

  @Test
  public void openUrlInBrowserStartsAViewActivity() {
    OneStoryADay activity = start();
    NativeActivity.openUrlInBrowser("https://example.org/story");
    // The intent is started from the running activity and carries the URL as its data.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://example.org/story", intent.getDataString());
  }

  @Test
  public void runtimePermissionRequestAndAnswerReachTheEngine() {
    OneStoryADay activity = start();
    activity.requestRuntimePermission(Manifest.permission.ACCESS_FINE_LOCATION);
    // Robolectric records the request instead of showing a prompt, so its code and permissions are
    // fed back by hand.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    // An empty result reports nothing; only the granted answer reaches Engine.
    activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
    assertEquals(List.of("notifyRuntimePermissionGrant(android.permission.ACCESS_FINE_LOCATION, true)"), Engine.calls());
  }

  @Test
  public void permissionChecksFollowWhatIsGranted() {
    OneStoryADay activity = start();
    // With nothing granted, the checks fail and external storage access is none.
    assertFalse(activity.checkRuntimePermission(Manifest.permission.ACCESS_FINE_LOCATION));
    assertFalse(NativeActivity.getAppPermission(NativeActivity.APP_PERMISSION_READ_EXTERNAL_STORAGE));
    assertEquals(OSStorage.OS_DIR_ACCESS_NONE, OSStorage.getExternalStorageAccessType());

    // Read permission alone grants read but not write, so storage is read-only.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
    assertTrue(activity.checkRuntimePermission(Manifest.permission.ACCESS_FINE_LOCATION));
    assertTrue(NativeActivity.hasManifestPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    assertTrue(NativeActivity.getAppPermission(NativeActivity.APP_PERMISSION_READ_EXTERNAL_STORAGE));
    assertFalse(NativeActivity.getAppPermission(NativeActivity.APP_PERMISSION_WRITE_EXTERNAL_STORAGE));
    assertEquals(OSStorage.OS_DIR_ACCESS_READ_ONLY, OSStorage.getExternalStorageAccessType());

    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    assertTrue(NativeActivity.getAppPermission(NativeActivity.APP_PERMISSION_WRITE_EXTERNAL_STORAGE));
    // An unknown code such as 7 gives false, even with both storage permissions granted.
    assertFalse(NativeActivity.getAppPermission(7));
    assertEquals(OSStorage.OS_DIR_ACCESS_FULL, OSStorage.getExternalStorageAccessType());
  }

  @Test
  public void knownDirPathsEndInASlash() {
    String[] dirs = {Environment.DIRECTORY_DOCUMENTS, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC,
        Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM};
    // dirs is indexed by the OS_DIR constant, so the loop needs OS_DIR_DOCUMENTS to be 0 and the
    // constants up to OS_DIR_CAMERA_PHOTO to follow the array's order.
    for (int dirType = OSStorage.OS_DIR_DOCUMENTS; dirType <= OSStorage.OS_DIR_CAMERA_PHOTO; dirType++)
      assertEquals(Environment.getExternalStoragePublicDirectory(dirs[dirType]).getAbsolutePath() + "/", OSStorage.getKnownDirPath(dirType));
    assertNull(OSStorage.getKnownDirPath(OSStorage.OS_DIR_NONE));
  }

  @Test
  public void connectionTypeIsNoneMobileOrOther() {
    OneStoryADay activity = start();
    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(null);
    // No active network gives 0, mobile gives 2, and Wi-Fi gives 1.
    assertEquals(0, activity.isConnectedToInternet());
    shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
    assertEquals(2, activity.isConnectedToInternet());
    shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
    assertEquals(1, activity.isConnectedToInternet());
  }

  private static NetworkInfo network(int type, String typeName) {
    NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
    // Also sets the type name, which the shadow's factory takes no argument for.
    ReflectionHelpers.setField(network, "mTypeName", typeName);
    return network;
  }

  @Test
  public void vibrateVibratesForThePeriod() {
    OneStoryADay activity = start();
    // The vibration lasts the given 300 ms.
    activity.vibrate(300);
    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    assertTrue(shadowOf(vibrator).isVibrating());
    assertEquals(300, shadowOf(vibrator).getMilliseconds());
  }

  @Test
  public void mouseHoverReachesTheEngineAndCursorTypesSetThePointerIcon() {
    OneStoryADay activity = start();
    // Only the mouse event reaches Engine; the stylus hover is ignored.
    activity.getRootView().dispatchGenericMotionEvent(hover(InputDevice.SOURCE_MOUSE));
    activity.getRootView().dispatchGenericMotionEvent(hover(InputDevice.SOURCE_STYLUS));
    // Coordinates are truncated to whole pixels: 12.7 becomes 12 and 30.2 becomes 30.
    assertEquals(List.of("onMotionHoverMoveNative(12, 30)"), Engine.calls());

    // Cursor type 1 sets the system hand icon on the content view.
    activity.setSystemCursorType(1);
    PointerIcon hand = PointerIcon.getSystemIcon(activity, PointerIcon.TYPE_HAND);
    assertEquals(hand, activity.getContentView().getPointerIcon());
    activity.setSystemCursorType(8);
    // The unknown types 8 and -1 leave the icon unchanged.
    activity.setSystemCursorType(-1);
    assertEquals(hand, activity.getContentView().getPointerIcon());
  }

  private static MotionEvent hover(int source) {
    // Down time, event time and meta state are all 0; only the position and the source matter.
    MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 12.7f, 30.2f, 0);
    event.setSource(source);
    return event;
  }

  @Test
  public void assetListNamesTheFilesOfAnAssetsFolder() {
    // Names come back in this order, without the folder prefix.
    assertArrayEquals(new String[] {"day-1.txt", "day-2.txt"}, start().getAssetList("stories"));
  }
}
