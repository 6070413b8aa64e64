/*
 * Stand-in for android.app.NativeActivity under Robolectric, which cannot run its onCreate (that
 * looks for the native library through a dex class loader): Activity.onCreate runs, and a plain
 * View, standing for the native content view, becomes the content.
 */
package com.dorrenix.standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
  @RealObject private NativeActivity realNativeActivity;

  @Implementation
  protected void onCreate(Bundle savedInstanceState) {
    reflector(ActivityReflector.class, realNativeActivity).onCreate(savedInstanceState);
    realNativeActivity.setContentView(new View(realNativeActivity));
  }

  @ForType(Activity.class)
  interface ActivityReflector {
    @Direct
    void onCreate(Bundle savedInstanceState);
  }
}
