/*
 * Starts the app through the shared native activity, adding nothing of its own.
 */
package ca.zalnobex.onestoryaday.beginners;

import com.dorrenix.minifc.NativeActivity;

public class OneStoryADay extends NativeActivity {}
