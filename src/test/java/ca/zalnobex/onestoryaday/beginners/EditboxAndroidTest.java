/*
 * Checks EditboxAndroid, which shows a native text field in a dialog fragment over the activity
 * and reports to Engine when editing ends. The add helper opens the box from a second thread while
 * the main looper is drained. Tests then read the box through the static _nativeEditBox and
 * _nativeEditBoxDialogFragment, and close it with remove followed by an idle. Engine's static
 * answers, contentShift and immersiveFullScreen, steer layout shifting and system UI flags; both
 * are reset after each test.
 */
package ca.zalnobex.onestoryaday.beginners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dorrenix.minifc.EditboxAndroid;
import com.dorrenix.standin.Engine;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditboxAndroidTest {
  private ActivityController<OneStoryADay> controller;
  private OneStoryADay activity;
  private final EditboxAndroid box = new EditboxAndroid();

  @Before
  public void startApp() {
    controller = Robolectric.buildActivity(OneStoryADay.class).setup();
    activity = controller.get();
  }

  @After
  public void resetEngineAnswers() {
    // Engine's answers are static and outlive a test, so they go back to 0 and false before the
    // next one runs.
    Engine.contentShift = 0;
    Engine.immersiveFullScreen = false;
  }

  private static void idle() {
    // Runs every main-looper task that is due, which is where the dialog and its views get built.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** As the engine does: add blocks until the dialog's view exists, so it runs on another thread. */
  private EditText add(boolean multiline, String initialText, int maxTextLength, boolean showAsPassword) throws Exception {
    Thread engine = new Thread(() -> box.add(40, 300, 500, 40, 32, multiline, initialText, maxTextLength, showAsPassword));
    engine.start();
    // Keeps draining the main looper in 5 ms steps while the thread is alive, so the dialog can be
    // built while add waits for it. The idle after the loop runs whatever add posted last.
    while (engine.isAlive()) {
      idle();
      Thread.sleep(5);
    }
    idle();
    // Cleared so each test sees only the calls made after the box is open.
    Engine.clear();
    return EditboxAndroid._nativeEditBox;
  }

  private static WindowManager.LayoutParams dialogWindow() {
    // The dialog window's layout params carry the box position.
    return EditboxAndroid._nativeEditBoxDialogFragment.getDialog().getWindow().getAttributes();
  }

  @Test
  public void addShowsTheEditBoxAsAskedAndRemoveClosesIt() throws Exception {
    // A maxTextLength of 5 cuts "Hello world" to "Hello", and showAsPassword selects the password
    // input variation.
    EditText text = add(false, "Hello world", 5, true);
    assertTrue(EditboxAndroid._nativeEditBoxDialogFragment.getDialog().isShowing());
    // The dialog window sits at the x and y passed to add, 40 and 300.
    assertEquals(40, dialogWindow().x);
    assertEquals(300, dialogWindow().y);
    assertEquals(Color.BLACK, text.getCurrentTextColor());
    assertEquals(Color.WHITE, ((ColorDrawable) text.getBackground()).getColor());
    assertEquals(500, text.getMinWidth());
    assertEquals(64, text.getMinHeight());
    assertEquals(24f, text.getTextSize(), 0f);
    assertTrue(text.isSingleLine());
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, text.getInputType());
    assertEquals("Hello", box.getText());
    box.setText("Hi");
    assertEquals("Hi", box.getText());

    // The effects of remove show only after an idle: the field leaves the window and
    // closeEditBoxNative(false) is recorded.
    box.remove();
    idle();
    assertFalse(text.isAttachedToWindow());
    assertEquals(List.of("closeEditBoxNative(false)"), Engine.calls());

    text = add(true, "", 10, false);
    // A multiline box adds the multi-line flag and leaves single-line mode; there is no password
    // variation because showAsPassword is false.
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, text.getInputType());
    assertFalse(text.isSingleLine());
  }

  private static void pressAndRelease(EditText text, int keyCode) {
    text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
  }

  @Test
  public void doneEnterAndBackEndTheEdit() throws Exception {
    EditText text = add(false, "", 10, false);
    // On a single-line box, Done and an Enter key release each report closeEditBoxNative(true),
    // while Back reports false.
    text.onEditorAction(EditorInfo.IME_ACTION_DONE);
    text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    text.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(List.of("closeEditBoxNative(true)", "closeEditBoxNative(true)", "closeEditBoxNative(false)"), Engine.calls());
    box.remove();
    idle();

    // On a multiline box only Done reports; Enter inserts a newline into the text, and Back after
    // it records nothing.
    text = add(true, "", 10, false);
    text.onEditorAction(EditorInfo.IME_ACTION_DONE);
    pressAndRelease(text, KeyEvent.KEYCODE_ENTER);
    assertEquals("\n", box.getText());
    text.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(List.of("closeEditBoxNative(true)"), Engine.calls());
  }

  @Test
  public void recreatingTheActivityClosesTheOpenEditBox() throws Exception {
    add(false, "", 10, false);
    // After recreation the new activity's fragment manager holds no fragment, so the box's dialog
    // fragment is not restored.
    controller.recreate();
    idle();
    assertEquals(List.of(), controller.get().getFragmentManager().getFragments());
  }

  @Test
  public void layoutShiftsTheOpenEditBoxByTheEnginesAnswer() throws Exception {
    add(false, "", 10, false);
    // Engine will answer a shift of 100 for the box at y 300.
    Engine.contentShift = 100;
    activity.getRootView().getViewTreeObserver().dispatchOnGlobalLayout();
    // The layout pass calls calculateContentShiftNative with the box's y, its 64-pixel minimum
    // height and 0, then hands the answer to shiftContentWhenNeededNative.
    assertEquals(List.of("calculateContentShiftNative(300, 64, 0)", "shiftContentWhenNeededNative(100)"), Engine.calls());
    // The dialog moves up by the shift, 300 - 100 = 200, while x stays at 40.
    assertEquals(200, dialogWindow().y);
    assertEquals(40, dialogWindow().x);

    box.remove();
    idle();
    Engine.clear();
    activity.getRootView().getViewTreeObserver().dispatchOnGlobalLayout();
    // With no box open, the layout pass skips the calculation and reports a shift of 0.
    assertEquals(List.of("shiftContentWhenNeededNative(0)"), Engine.calls());
  }

  @Test
  public void immersiveFullScreenReachesTheOpenEditBoxLaterAfterASystemUiChange() throws Exception {
    Engine.immersiveFullScreen = true;
    // The activity is rebuilt so that it reads immersiveFullScreen = true while starting.
    activity = Robolectric.buildActivity(OneStoryADay.class).setup().get();
    add(false, "", 10, false);
    View dialogView = EditboxAndroid._nativeEditBoxDialogFragment.getDialog().getWindow().getDecorView();
    activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
    // The flags are not copied to the dialog at once: right after the change its decor view still
    // has 0.
    assertEquals(0, dialogView.getSystemUiVisibility());
    // After 200 ms of looper time, the dialog's decor view carries the same flags as the
    // activity's.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(activity.getWindow().getDecorView().getSystemUiVisibility(), dialogView.getSystemUiVisibility());
  }
}
