/*
 * Maps integer directory codes to Android public external storage directories and turns them into
 * path strings. It also reports the external storage access level from NativeActivity's manifest
 * permission checks, which need a live NativeActivity.instance.
 */
package com.dorrenix.minifc;

import android.os.Environment;

import java.io.File;

public class OSStorage 
{
	public static final int
		OS_DIR_NONE = -1,
		OS_DIR_DOCUMENTS = 0,
		OS_DIR_VIDEOS = 1,
		OS_DIR_MUSIC = 2,
		OS_DIR_PICTURES = 3,
		OS_DIR_CAMERA_PHOTO = 4;
	
    private static File _getKnownDir(int dirType)
    {
    	String dirName = null;
    	
    	// OS_DIR_NONE and unlisted codes leave dirName null, so the result is null. VIDEOS maps to
    	// the movies directory and CAMERA_PHOTO maps to DCIM.
    	switch (dirType)
    	{
    		case OS_DIR_DOCUMENTS:
    			dirName = Environment.DIRECTORY_DOCUMENTS;
    			break;
    			
    		case OS_DIR_MUSIC:
    			dirName = Environment.DIRECTORY_MUSIC;
    			break;
    			
    		case OS_DIR_VIDEOS:
    			dirName = Environment.DIRECTORY_MOVIES;
    			break;
    			
    		case OS_DIR_PICTURES:
    			dirName = Environment.DIRECTORY_PICTURES;
    			break;
    			
    		case OS_DIR_CAMERA_PHOTO:
    			dirName = Environment.DIRECTORY_DCIM;
    			break;
    	}
    	
    	return (dirName != null) ? Environment.getExternalStoragePublicDirectory(dirName) : null;
	}

    public static String getKnownDirPath(int dirType)
    {
    	File knownDir = _getKnownDir(dirType);
    	// Appends a trailing "/" so callers can add a file name directly; an unknown code gives
    	// null.
    	return (knownDir != null) ? (knownDir.getAbsolutePath() + "/") : null;
    }
    
    public static final int 
    	OS_DIR_ACCESS_NONE = 0,
    	OS_DIR_ACCESS_READ_ONLY = 1,
    	OS_DIR_ACCESS_FULL = 2;
	
	public static int getExternalStorageAccessType()
	{
		// Write permission is checked first and means full access. Read permission alone gives
		// read-only access, and having neither gives none.
		return NativeActivity.getAppPermission(NativeActivity.APP_PERMISSION_WRITE_EXTERNAL_STORAGE) ? 
			OS_DIR_ACCESS_FULL :
				(NativeActivity.getAppPermission(NativeActivity.APP_PERMISSION_READ_EXTERNAL_STORAGE) ? 
					OS_DIR_ACCESS_READ_ONLY :
						OS_DIR_ACCESS_NONE);
	}
}
