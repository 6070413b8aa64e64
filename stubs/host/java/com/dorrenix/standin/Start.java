/*
 * The start: does the host's part of launching the app under Robolectric, as Android does through
 * its launcher intent, with an ACTIVITY_ARGUMENT extra from -Dargument when given. Prints what the
 * activity read and the calls that the engine stand-in received. Run by the README's start command,
 * not by the normal test run.
 */
package com.dorrenix.standin;

import android.content.Context;
import android.content.Intent;

import com.dorrenix.minifc.NativeActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    String argument = System.getProperty("argument");
    if (argument != null)
      intent.putExtra("ACTIVITY_ARGUMENT", argument);
    Class<? extends NativeActivity> launcher =
        Class.forName(intent.getComponent().getClassName()).asSubclass(NativeActivity.class);

    ActivityController<? extends NativeActivity> controller = Robolectric.buildActivity(launcher, intent).setup();
    NativeActivity activity = controller.get();
    System.out.println("launched " + intent.getComponent().flattenToShortString());
    System.out.println("appArgument=" + activity.appArgument + " apiLevel=" + activity.apiLevel
        + " sdkVersion=" + new String(activity.sdkVersion) + " osArch=" + activity.osArch
        + " screenRotation=" + activity.screenRotation + " naturalOrientation=" + activity.naturalOrientation
        + " versionName=" + activity._getVersionName());
    System.out.println("engine calls: " + Engine.calls());

    controller.pause().stop().destroy();
    System.out.println("engine calls after finish: " + Engine.calls());
  }
}
