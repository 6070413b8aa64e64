/*
 * Gives native code a text-entry box: an EditText hosted in a frameless dialog fragment placed at
 * given pixel coordinates. add shows the fragment, blocks on the fragment's semaphore until
 * onCreateView has built the EditText, and then styles it on the UI thread. The EditText, fragment
 * and start position are static fields, so they hold a single box shared by all instances. Back,
 * Done or Enter in a single-line box, and the fragment's detachment all call closeEditBoxNative.
 * remove dismisses the fragment, and onDetach then reports the close and re-enters immersive full
 * screen.
 */
package com.dorrenix.minifc;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Semaphore;

// MiniFC
public class EditboxAndroid {

  public static native void closeEditBoxNative(boolean isMultiline);

  /**
   * Read by the key listeners through the outer instance and by the fragment in onDetach, so it
   * must be set before the user can close the box.
   */
  private boolean _isMultiline;
  /**
   * Static copies of the position given to add; add also writes it straight into the dialog
   * window.
   */
  public static int _dialogWndInitialX;
  public static int _dialogWndInitialY;
  public static EditTextDialogFragment _nativeEditBoxDialogFragment;

  public static EditText _nativeEditBox;

  /**
   * Called from onCreateView, so each new fragment view replaces the static _nativeEditBox with a
   * fresh EditText.
   */
  private void _createEditText()
  {
    _nativeEditBox = new EditText(NativeActivity.instance)
    {
      @Override
      public boolean onKeyPreIme(int keyCode, KeyEvent event)
      {
        // Acting on release of Back before the IME handles it closes the box even while the
        // keyboard is showing.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
        {
          closeEditBoxNative(_isMultiline);
          return false;  // false for redirecting to upper window
        }
        return super.onKeyPreIme(keyCode, event);
      }
    };
    // NO_FULLSCREEN keeps the IME from covering the screen in landscape, and DONE makes the action
    // key send IME_ACTION_DONE.
    _nativeEditBox.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);

    _nativeEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Done in a multi-line box returns false and leaves the default handling in place.
        boolean isEnd = (actionId == EditorInfo.IME_ACTION_DONE);
        if (isEnd && !_isMultiline)
        {
          closeEditBoxNative(true);
          return true;
        }
        return false;
      }
    });

    _nativeEditBox.setOnKeyListener(new View.OnKeyListener(){
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // In a multi-line box Enter is not consumed, so it still inserts a newline.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER && !_isMultiline)
        {
          closeEditBoxNative(true);
          return true;
        }
        return false;
      }
    });
  }

  private void _createEditboxFragment()
  {
    _nativeEditBoxDialogFragment = new EditTextDialogFragment(this);
    // show commits the fragment asynchronously, and its view is created later on the UI thread.
    _nativeEditBoxDialogFragment.show(NativeActivity.instance.getFragmentManager(), "__OMNIG_EDITTEXT_DIALOG_FRAGMENT__");

    // Wait for creating
    try {
      // Blocks until onCreateView releases a permit, so _createEditboxFragment must be called off
      // the UI thread or it never returns; an interrupted acquire is swallowed and add carries on.
      _nativeEditBoxDialogFragment._sem.acquire();
    } catch (Exception e) {
    }
  }

  public void add(final int x, final int y, final int width, final int height, final int textSize, final boolean multiline, final String initialText, final int maxTextLength, final boolean showAsPassword)
  {
    _createEditboxFragment();

    // Captured after the wait, so it is the EditText that onCreateView has just made.
    final EditText pEditBox = _nativeEditBox;
    _isMultiline = multiline;
    _dialogWndInitialX = x;
    _dialogWndInitialY = y;

    NativeActivity.instance.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Set initial location
        Window wind = _nativeEditBoxDialogFragment.getDialog().getWindow();
        // onCreateView sets the window gravity to LEFT|TOP, so x and y are pixel offsets from the
        // top-left corner.
        LayoutParams wndParam = wind.getAttributes();
        wndParam.x = x;
        wndParam.y = y;
        wind.setAttributes(wndParam);

        pEditBox.setSingleLine(!multiline);

        // Set font size
        int fontSize = (6 * textSize) >> 3;
        // The font is three quarters of textSize: textSize 32 gives (6*32)>>3 = 24 px.
        pEditBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        pEditBox.setTextColor(Color.BLACK);

        // Set size and attributes
        pEditBox.setBackgroundColor(Color.WHITE);
        pEditBox.setWidth(width);
        // The box adds three quarters of textSize as padding room: height 40 with textSize 32
        // gives 40 + 24 = 64 px.
        pEditBox.setHeight(height + ((3 * textSize) >> 2));
        pEditBox.setGravity(multiline ? (Gravity.LEFT | Gravity.TOP) : (Gravity.LEFT | Gravity.CENTER_VERTICAL));

        // Set content
        int inputType = showAsPassword ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) : InputType.TYPE_CLASS_TEXT;
        // The password variation is combined with TYPE_CLASS_TEXT, and MULTI_LINE is added for
        // multi-line boxes.
        if (multiline)
          inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        pEditBox.setInputType(inputType);
        InputFilter.LengthFilter maxFilter = new InputFilter.LengthFilter(maxTextLength);
        // The filter is set before setText, and setText runs it, so initialText is cut to
        // maxTextLength too; a 12-character text with a limit of 8 keeps its first 8.
        pEditBox.setFilters(new InputFilter[] { maxFilter });
        pEditBox.setText(initialText);
      }
    });
  }

  public void remove()
  {
    // Dismissal leads to onDetach, which notifies native code and restores immersive mode.
    _nativeEditBoxDialogFragment.dismiss();
    _nativeEditBoxDialogFragment = null;
  }

  public void setText(String text)
  {
    _nativeEditBox.setText(text);
  }

  public String getText()
  {
    return _nativeEditBox.getText().toString();
  }

  @SuppressLint("NewApi")
  public static class EditTextDialogFragment extends DialogFragment {
    private EditboxAndroid _editboxAndroid;
    /**
     * Created with zero permits so that the acquire in _createEditboxFragment waits for the
     * release in onCreateView.
     */
    public Semaphore _sem;

    public EditTextDialogFragment (EditboxAndroid editboxAndroid) {
      _editboxAndroid = editboxAndroid;
      _sem = new Semaphore(0);
    }

    /**
     * For the system, which makes the fragment anew when it restores a recreated activity. The
     * engine was told at the old box's onDetach that it closed, so onActivityCreated closes this
     * one.
     */
    public EditTextDialogFragment() {
      this(new EditboxAndroid());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // STYLE_NO_FRAME shows only the returned view, and theme 0 keeps the default.
      setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Dialog ownerDialog = getDialog();
      Window wnd = ownerDialog.getWindow();

      // Init window attribute
      wnd.setGravity(Gravity.LEFT | Gravity.TOP);
      // Keeps the soft keyboard shown whenever the dialog window has focus.
      wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

      // A touch outside cancels the dialog, which also ends in onDetach and the native close
      // callback.
      ownerDialog.setCanceledOnTouchOutside(true);

      // Create and add SoftKeyInput
      _editboxAndroid._createEditText();

      try {
        _sem.release();
      } catch (Exception e) {
      }
      // Returns the static field that _createEditText has just set, after waking the thread
      // waiting in _createEditboxFragment.
      return _nativeEditBox;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      if (savedInstanceState != null)
        dismiss();
    }

    @Override
    public void onStart() {
      super.onStart();
    }

    @Override
    public void onResume() {
      // Native code is asked to repaint each time the dialog resumes, before the superclass
      // handles the resume.
      NativeActivity.instance.repaintApplicationNative();
      super.onResume();
    }

    @Override
    public void onPause() {
      super.onPause();
    }

    @Override
    public void onStop() {
      super.onStop();
    }

    @Override
    public void onDestroyView() {
      super.onDestroyView();
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
    }

    @Override
    public void onDetach() {
      super.onDetach();
      // Remove, outside touch, Back and dismissal after restore all end here, so native code is
      // told of the close exactly once per fragment, using its owner's multiline flag.
      closeEditBoxNative(_editboxAndroid._isMultiline);
      NativeActivity.instance._enterImmersiveFullScreen(true);
    }
  }
}
