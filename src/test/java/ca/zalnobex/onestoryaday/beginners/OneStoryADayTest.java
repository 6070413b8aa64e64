/*
 * Checks that OneStoryADay takes its argument from the ACTIVITY_ARGUMENT intent extra, with null
 * when it is absent, and that destroying it ends Engine and clears NativeActivity.instance.
 */
package ca.zalnobex.onestoryaday.beginners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorrenix.minifc.NativeActivity;
import com.dorrenix.standin.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OneStoryADayTest {
  @Test
  public void startReadsTheArgumentAndDestroyEndsTheEngine() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneStoryADay.class);
    assertNull(Robolectric.buildActivity(OneStoryADay.class, intent).setup().get().appArgument);
    ActivityController<OneStoryADay> withArgument =
        Robolectric.buildActivity(OneStoryADay.class, intent.putExtra("ACTIVITY_ARGUMENT", "day-1")).setup();
    assertEquals("day-1", withArgument.get().appArgument);

    Engine.clear();
    // Pause and stop run before destroy, as on a device; clearing before them leaves only the
    // shutdown calls to check.
    withArgument.pause().stop().destroy();
    assertNull(NativeActivity.instance);
    assertTrue(Engine.calls().contains("exitNative()"));
  }
}
