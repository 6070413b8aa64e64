/*
 * Hosts a native library inside an Android activity. On creation it loads the library named in the
 * activity's meta-data, stores device and display facts in public fields, and attaches listeners
 * that pass mouse hover moves and soft-keyboard layout changes to native methods. The static
 * instance field points at the live activity and is cleared in onDestroy; the static helpers
 * dereference it, so they need a running activity. Native calls that may not be linked are wrapped
 * in UnsatisfiedLinkError catches, so a missing library mostly turns those features off. Immersive
 * full screen is applied on resume and after every system UI visibility change, but only if native
 * code enables it.
 */
package com.dorrenix.minifc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MobileAds;

import java.io.IOException;

public class NativeActivity extends android.app.NativeActivity
{
    /**
     * Set in onCreate and set to null in onDestroy; static helpers such as hasManifestPermission
     * and openUrlInBrowser throw NullPointerException when no activity is alive.
     */
    public static NativeActivity instance;
    
    /**
     * Guards _loadNativeLib so the library is loaded at most once per activity object.
     */
    private boolean _isNativeLibLoaded = false;
    /**
     * Stays false unless isImmersiveFullScreenNative returns true, and while false every
     * _enterImmersiveFullScreen call does nothing.
     */
    private boolean _immersiveFullScreen;
    
    public int screenRotation;
    public int naturalOrientation;
    public int apiLevel;
    public char[] sdkVersion;
    public String osArch;
    public String appArgument;
    public boolean isRunInARC;
    public String deviceModel;
    public String manufacturer;
    public boolean isDebugBuild;
    public int screenWidth;
    public int screenHeight;
	
	private static final String STRING_ACTIVITY_ARGUMENT = "ACTIVITY_ARGUMENT";
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	instance = this;
    	
    	// Must run before the native calls below; if no library name is found, those calls raise
    	// UnsatisfiedLinkError.
    	_loadNativeLib();
		
		// Argument from the intent, falling back to the activity meta-data
		Intent intent = getIntent();
		// An intent extra takes precedence over meta-data; appArgument stays null when neither one
		// has the key.
		String argument = intent.getStringExtra(STRING_ACTIVITY_ARGUMENT);
		if (argument == null)
		{
			Bundle activityMetaData = getActivityMetaData();
			if (activityMetaData != null)
				argument = activityMetaData.getString(STRING_ACTIVITY_ARGUMENT);
		}
		appArgument = argument; 

		getRootView().setOnGenericMotionListener(new View.OnGenericMotionListener()
        {
			@Override
			public boolean onGenericMotion(View view, MotionEvent event)
			{
				int source = event.getSource();

				// Only mouse hover moves are forwarded, using the first pointer truncated to int.
				// Returning false leaves the event unconsumed for other handlers.
				if (event.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE && source == InputDevice.SOURCE_MOUSE)
				{
					int mx = (int) event.getX(0);
					int my = (int) event.getY(0);
					
					instance.onMotionHoverMoveNative(mx, my);
				}
				
				return false;
			}
        });

		_immersiveFullScreen = false;
		
		// If the native method is not linked, immersive mode stays off for the life of the
		// activity.
		try
		{
			_immersiveFullScreen = isImmersiveFullScreenNative();
		}	
		catch (UnsatisfiedLinkError e)
		{
		}

        // Each visibility change reapplies the immersive flags with doPostponed set, so an open
        // edit box dialog gets them too.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
			(
				new View.OnSystemUiVisibilityChangeListener() 
				{
			        @Override
			        public void onSystemUiVisibilityChange(int visibility) 
			        {
						_enterImmersiveFullScreen(true);
			        }
				}
			);
		
	   	_getPreparedForSoftKeyboardChange();

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Captured once here; fixScreenOrientation uses this value rather than the current
		// rotation.
		screenRotation = display.getRotation();
		
		Configuration config = getApplicationContext().getResources().getConfiguration();
		
		// Infers the device's natural orientation from the rotation and current configuration. A
		// tablet at ROTATION_0 reporting landscape gives LANDSCAPE. A phone at ROTATION_90
		// reporting landscape matches neither test and gives PORTRAIT.
		if (((screenRotation == Surface.ROTATION_0 || screenRotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
			((screenRotation == Surface.ROTATION_90 || screenRotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT))
			naturalOrientation = Configuration.ORIENTATION_LANDSCAPE;
		
		else
			naturalOrientation = Configuration.ORIENTATION_PORTRAIT;
		
		apiLevel = Build.VERSION.SDK_INT;
		sdkVersion = Build.VERSION.RELEASE.toCharArray();
		osArch = System.getProperty("os.arch");		
		deviceModel = Build.MODEL;
		manufacturer = Build.MANUFACTURER;
		// Matches device names such as "x_cheets" or "cheets_x"; a null DEVICE gives false.
		isRunInARC = Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
	}
    
    @Override
    protected void onResume()
    {
		super.onResume();
		_enterImmersiveFullScreen();
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
	}

    @Override
    protected void onDestroy()
    {
    	// The purchase helper is disposed before the activity is torn down.
    	if (InAppPurchase.instance != null)
    		InAppPurchase.instance.disposeWhenFinished();
    	
    	super.onDestroy();
    	// Cleared before exitNative, so any static helper reached during the native exit sees no
    	// activity.
    	instance = null;
    	
    	try
    	{
    		exitNative();
    	}
    	catch (UnsatisfiedLinkError e)
    	{
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    { 
      super.onSaveInstanceState(outState);
    }

    /* this handler is called after onStart */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    { 
      super.onRestoreInstanceState(savedInstanceState); 
    }  
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    }

    /* RUNTIME PERMISSION PROCEDURES */ 
    
    private static final int _DANGEROUS_PERMISSION_REQUEST_CODE = 1; 
    
    /**
     * Receives the result of a request started by requestRuntimePermission.
     */
    public static native void notifyRuntimePermissionGrant(String permissionName, boolean isGranted);

	public void requestRuntimePermission(String permissionName)
    {
		// Asynchronous; the answer arrives later in onRequestPermissionsResult under request code
		// 1.
		ActivityCompat.requestPermissions(this, new String[] { permissionName }, _DANGEROUS_PERMISSION_REQUEST_CODE);
    }

	public boolean checkRuntimePermission(String permissionName)
    {
        // Below API 23, permissions are granted at install, so the check short-circuits to true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || 
        		(checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED);
    }
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
    {
        switch (requestCode) 
        {
	        // Only the first entry is reported, which fits requests that ask for one permission at
	        // a time.
	        case _DANGEROUS_PERMISSION_REQUEST_CODE:
	        		// Empty arrays mean the request was cancelled
	        		if (permissions.length > 0 && grantResults.length > 0)
	        			notifyRuntimePermissionGrant(permissions[0], grantResults[0] == PackageManager.PERMISSION_GRANTED);
	            	break;
        }
    }
    
	public static boolean hasManifestPermission(String permissionName)
	{
		return (instance.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED);
	}
	
	public static final int
		APP_PERMISSION_READ_EXTERNAL_STORAGE = 0,
		APP_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
	
	public static boolean getAppPermission(int permissionId)
	{
		String permissionName = null;
		
		switch (permissionId)
		{
			case APP_PERMISSION_READ_EXTERNAL_STORAGE:
				permissionName = android.Manifest.permission.READ_EXTERNAL_STORAGE;
				break;
				
			case APP_PERMISSION_WRITE_EXTERNAL_STORAGE:
				permissionName = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
				break;
		}
		
		// Unknown ids return false, not an exception.
		return (permissionName != null) ? hasManifestPermission(permissionName) : false;
	}
	
	public static void openUrlInBrowser(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		instance.startActivity(intent);
	}    
	
	public FrameLayout getRootView()
	{
		// getContentView returns the first child of this frame.
		return findViewById(android.R.id.content);
	}
    
    public View getContentView()
    {
    	return getRootView().getChildAt(0);
    }
    
    public void repaint()
    {
    	try
    	{
    		// Does nothing when the native method is not linked.
    		instance.repaintApplicationNative();
    	}	
        catch (UnsatisfiedLinkError e)
        {
        }   
    }
    
    public int getScreenRotation()
    {
    	return screenRotation;
    }
    
    public int getNaturalOrientation()
    {
    	return naturalOrientation;
    }
    
    public int getApiLevel()
    {
    	return apiLevel;
    }
    
    public char[] getSdkVersion()
    {
    	return sdkVersion;
    }
    
    public String getOsArch()
    {
    	return osArch;
    }
    
    /**
     * Returns null when the component cannot be found or declares no meta-data.
     */
    public Bundle getActivityMetaData()
    {
		Bundle metaData = null;
		
		try 
		{
			ActivityInfo activityInfo = getPackageManager().
				getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			
			metaData = activityInfo.metaData;
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			// if we can't find it in the manifest, just return null
			e.printStackTrace();
		}
		
		return metaData;
    }
	
    public Bundle getApplicationMetaData()
    {
		Bundle metaData = null;
		
		try {
			ApplicationInfo appInfo = getPackageManager().
					getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			metaData = appInfo.metaData;

		} catch (PackageManager.NameNotFoundException e) {
		    // if we can't find it in the manifest, just return null
			e.printStackTrace();
		}
		
		return metaData;
    }
    
	public void fixScreenOrientation()
	{
	    int retOrientation;
		boolean isOrientationFixed;
		final int
			FIXED_ORIENTATIONS[] = new int[]
	    	{
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
	    	};
	    	
	    isOrientationFixed = false;
	    
   		int requestedOrientation = getRequestedOrientation();
   		
	    for (int s = 0; s < FIXED_ORIENTATIONS.length; s++)
	    	if (requestedOrientation == FIXED_ORIENTATIONS[s])
    		{
   				isOrientationFixed = true;
    			break;
    		}
	    
   		// Already fixed orientations are left alone. Otherwise the screen is locked to the
   		// orientation matching the rotation captured in onCreate.
   		if (!isOrientationFixed)
	   	{
			boolean isDefaultOrientationLandscape = (naturalOrientation != Configuration.ORIENTATION_PORTRAIT);
			
			// Worked cases: a natural-portrait phone at ROTATION_90 locks to LANDSCAPE, a
			// natural-landscape tablet at ROTATION_90 locks to REVERSE_PORTRAIT, and an unexpected
			// rotation value falls back to LANDSCAPE.
			switch (screenRotation)
	    	{	
	    		case Surface.ROTATION_0:
	    			retOrientation = isDefaultOrientationLandscape ?
	   					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	    			break;
	    		
	    		case Surface.ROTATION_180:
	   				retOrientation = isDefaultOrientationLandscape ?
	   					ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	    			break;
	    			
	    		case Surface.ROTATION_90:
			    	retOrientation = !isDefaultOrientationLandscape ?
			    			ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			    	break;
			    	
	    		case Surface.ROTATION_270:
			    	retOrientation = !isDefaultOrientationLandscape ?
			    			ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	    			break;
	    			
                default:
			    	retOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    	}
	    			   		
	   		setRequestedOrientation(retOrientation);
   		}
	}
    
    public void setSystemCursorType(int newCursorType)
    {
    	// Accepts indices 0 to 7, one per entry in the table below; any other value leaves the
    	// cursor unchanged.
    	if (newCursorType >= 0 && newCursorType <= 7)
    	{
	    	final int SYSTEM_CURSOR_ICON_IDS[] = new int[]
	    	{
	    		PointerIcon.TYPE_ARROW,
	    		PointerIcon.TYPE_HAND,
	    		PointerIcon.TYPE_TEXT,
	    		PointerIcon.TYPE_GRAB,
	    		PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW,
	    		PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW,
	    		PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW,
	    		PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW,
	    	};
	    	
	    	PointerIcon cursorIcon = PointerIcon.getSystemIcon(getApplicationContext(), SYSTEM_CURSOR_ICON_IDS[newCursorType]);
	    	getContentView().setPointerIcon(cursorIcon);
    	}
    }
    
    public void vibrate(int period)
    {
    	// Get instance of Vibrator from current Context
    	Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    	
    	if (v != null)    
    		// Vibrate for period milliseconds
    		v.vibrate(period);
    }
    
    public String[] getAssetList(String path)
	{
    	AssetManager amgr = getAssets();
    	String fileList[] = null;
    	
    	try 
		{
    		// fileList stays null if listing throws IOException, so callers must handle null.
    		fileList = amgr.list(path);
    	} catch (IOException e) {
    	}
    	
    	return fileList;
	}

    public int getScreenDpiX()
    {
    	DisplayMetrics dispMetrics = getResources().getDisplayMetrics();

    	// Physical pixels per inch, truncated to int; getScreenDpiY does the same for the vertical
    	// axis.
    	return (int) dispMetrics.xdpi;

    }

    public int getScreenDpiY()
    {
    	DisplayMetrics dispMetrics = getResources().getDisplayMetrics();

    	return (int) dispMetrics.ydpi;

    }

    public static native void exitNative();
    public static native void notifyFilePickCompletedNative(String path);    
    
    public native void pauseApplicationNative();
    public native void resumeApplicationNative();    
    public native void repaintApplicationNative();
    
    public static native boolean isImmersiveFullScreenNative();
    public native void onMotionHoverMoveNative(int mx, int my);
    
    public native int calculateContentShiftNative(int dialogInitialY, int editBoxHeight, int heightDiff);
    public native void shiftContentWhenNeededNative(int shift);
    
    private void _loadNativeLib()
    {
        // The flag is set before loading, so a failed load is not retried on a later call.
        if (!_isNativeLibLoaded)
        {
        	_isNativeLibLoaded = true;
        	
        	String libName = null;
        	Bundle activityMetaData = getActivityMetaData();
        	
        	// Reads the standard "android.app.lib_name" meta-data key; if it is absent, nothing is
        	// loaded.
        	if (activityMetaData != null)
        		libName = activityMetaData.getString("android.app.lib_name");
        	
        	if (libName != null)
        		System.loadLibrary(libName);
        }    	
    }
    
    public void _enterImmersiveFullScreen()
    {
    	_enterImmersiveFullScreen(false);
    }

    public void _enterImmersiveFullScreen(boolean doPostponed)
    {
		// No-op unless native code asked for immersive mode and the API is 19 or higher.
		if (_immersiveFullScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | 
			View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			
			// Only the visibility listener passes true. The edit box dialog has its own window, so
			// its decor view gets the same flags 200 ms later.
			if (doPostponed && EditboxAndroid._nativeEditBoxDialogFragment != null)
			{
				Dialog mDialog = EditboxAndroid._nativeEditBoxDialogFragment.getDialog();
				
				if (mDialog != null)
				{
					// Reapply the flags to the edit box dialog after a short delay
					final View mView = mDialog.getWindow().getDecorView();
					
					mView.postDelayed(new Runnable() 
					{
					    public void run() 
					    {
					    	mView.setSystemUiVisibility(
						    		View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						    		View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						    		View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						    		View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
						    		View.SYSTEM_UI_FLAG_FULLSCREEN | 
						    		View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
					    }
					}, 200);
				}
			}
		}
    }    
    
    private void _getPreparedForSoftKeyboardChange()
    {
		// Check if keyboard is shown in every layout change   			
		final View view = getRootView();
		
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
			@Override
			public void onGlobalLayout()
			{
				// Simply check if the application shows a dialog fragment for editing text. Its dialog
				// is gone once the fragment closed, as when the activity was recreated.
				if (EditboxAndroid._nativeEditBoxDialogFragment != null && EditboxAndroid._nativeEditBoxDialogFragment.getDialog() != null)
				{
	    			Rect r = new Rect();
	    	    	view.getWindowVisibleDisplayFrame(r);
	    	    	    	    	    	
	    		    // The part of the root view hidden outside the visible frame, such as by a
	    		    // keyboard. For example, a 1920 px root with a visible frame of 1100 px gives
	    		    // 820.
	    		    int heightDiff = view.getHeight() - (r.bottom - r.top);
	    		    int offByY = 0;
	    		    
					try 
					{
						// Native code picks the shift. The dialog is then raised by the same
						// amount, so an initial y of 600 with a shift of 300 puts the dialog at
						// 300.
						offByY = calculateContentShiftNative(EditboxAndroid._dialogWndInitialY, EditboxAndroid._nativeEditBox.getHeight(), heightDiff);
						shiftContentWhenNeededNative(offByY);
					} 
					
			        catch (UnsatisfiedLinkError e)
			        {
			            // Without the native methods, the dialog keeps its current position.
			            return;
			        }

					Window mWindow = EditboxAndroid._nativeEditBoxDialogFragment.getDialog().getWindow();
				    WindowManager.LayoutParams wndParams = mWindow.getAttributes();
				    
				    wndParams.x = EditboxAndroid._dialogWndInitialX;
				    wndParams.y = EditboxAndroid._dialogWndInitialY - offByY;
				    
					mWindow.setAttributes(wndParams);
					
				} else
					try 
					{
						// With no edit box dialog showing, the content shift is reset to zero.
						shiftContentWhenNeededNative(0);
					} 
					catch (UnsatisfiedLinkError e)
					{
					}
			}
        });
     }
    
    public void showAlertDialog(String aTitle, String aMessage)
    {
		final String
			dlgTitle = aTitle,
			dlgMessage = aMessage;
		
		// Posted to the UI thread so it can be called from other threads. Native code is paused
		// until Ok is pressed, and since the dialog cannot be cancelled, that button is the only
		// way back to resumeApplicationNative.
		runOnUiThread(new Runnable() 
		{
			public void run()
			{
				AlertDialog mDialog;
				
				NativeActivity.instance.pauseApplicationNative();
				
				String mMessage = dlgMessage.toLowerCase();
				int mImageResourceID = 0;
				
				// The icon is picked by a case-insensitive substring. "Error" wins even if
				// "warning" also appears; with neither word, resource 0 shows no icon.
				if (mMessage.indexOf("error") != -1) 
					mImageResourceID = android.R.drawable.stat_notify_error;
				
				else if (mMessage.indexOf("warning") != -1)
					mImageResourceID = android.R.drawable.stat_sys_warning;
				
				mDialog = new AlertDialog.Builder(NativeActivity.instance).create();
				mDialog.setCancelable(false);
				mDialog.setIcon(mImageResourceID);
				mDialog.setTitle(dlgTitle);
				mDialog.setMessage(dlgMessage);
				
				mDialog.setButton("Ok", new DialogInterface.OnClickListener() 
			    {
			        public void onClick(DialogInterface dialog, int which) 
			        {
			            dialog.dismiss();
			            NativeActivity.instance.resumeApplicationNative();
			        }
			    });
				
				mDialog.show();				
			}
		});
    }
    
    private void _prepareForNativeView()
    {
    	View mContentView = getRootView().getChildAt(0);
    	// Moves the existing content view into a new AbsoluteLayout at position 0,0, filling the
    	// parent in both directions.
    	ViewGroup mAbsoluteLayout = new AbsoluteLayout(this);
    	
    	setContentView(mAbsoluteLayout);
    	mAbsoluteLayout.addView(mContentView, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
	}
    
    public void _initAdMobAds(String adMobKeyName)
    {
    	MobileAds.initialize(this, adMobKeyName);
    }

    public String _getVersionName()
    {
        PackageManager pm = getPackageManager();
    	PackageInfo pi = null;
    	
        try 
        {
    		pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        // Returns null when the package lookup fails.
        return pi != null ? pi.versionName : null;
    }
    
    public String _getPackageName()
    {
    	// Returns the activity's simple class name, such as "NativeActivity", not the application
    	// package.
    	return this.getClass().getSimpleName();
    }
	
    private int _getConnectionType() 
    {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        
        if (cm != null)
            activeNetwork = cm.getActiveNetworkInfo();
        
        // A null ConnectivityManager and having no active network both count as not connected.
        final boolean conn = (activeNetwork != null) && activeNetwork.isConnected();
        
        if (!conn)
            return 0; // Not connected
        
        else if (activeNetwork.getTypeName().equalsIgnoreCase("MOBILE"))
            return 2; // Mobile Internet Connection
        
        else 
            return 1; // Other connection (e.g. WiFi)
    }    
    
    /**
     * Returns the integer code from _getConnectionType (0, 1 or 2), not a boolean.
     */
    public int isConnectedToInternet()
    {
        return _getConnectionType();
    }
}
