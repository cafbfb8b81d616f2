/*
 * Chooses the folder for saved recordings and photos and builds timestamped file names inside it.
 * getDirectory prefers a custom path from the default shared preferences, but only if it is a
 * directory where a probe file can be opened read-write and locked. Otherwise it falls back to a
 * folder under the public Movies directory, which is created when needed if external storage is
 * mounted. newMp4File and newImageFile both go through getDirectory, so both return null when
 * neither folder is available.
 */
package com.evderix.ahora.larix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.evderix.ahora.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class StorageUtils
{
	private static final String TAG = "StorageUtils";

	/** 用于检测目录可写性的测试文件名 */
	public static final String file = ".rudito";
	
	/** 默认保存文件夹名 */
	public static final String folder = "Rudo Records";
	
    /**
     * Only the fully mounted state counts, so a read-only mount returns false.
     */
    public static boolean isExternalStorageWritable() {
        // check if SDcard is mounted
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	return false;
        }
        return true;
    }
	
    /**
     * 在公共 Movies 目录下使用默认文件夹保存视频.
     */
    public static File getDefaultDirectory() { 
        
    	File destination = null;
    	
        // check if SDcard is mounted
        if (isExternalStorageWritable()) {
        	// Stays null when storage is not mounted, and callers check for that null.
        	destination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), folder);
	        if (!destination.exists()) {
	            destination.mkdirs();
	        }
        }
        
    	return destination;
    }   
        
    public static File getDirectory(Context ctx) {
    	
	    File file = null;
	    
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A null default means no custom folder is set, so control goes straight to the default
        // folder.
        String path = sp.getString(ctx.getString(R.string.pref_custom_dir_key), null);
        if ( path != null )
        {
	        file = new File ( path );
	        if ( file.isDirectory() ) {
	        
	        	/* 检测下自定义文件夹的可写入性 */
	        	File ruditoFile = new File ( file, StorageUtils.file ); 
	        	if (ruditoFile != null) {
	        		if (isFileWritable(ruditoFile)) {
	        			return file;
	        		}
	        	}
	        }
        }
        
		return getDefaultDirectory();
    }
	
	public static String createVideoFilename() {
	    // create a media file name
	    String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)).format(new Date());
	    return "RUDO_VID" + timeStamp + ".mp4";
	}

	public static String createImageFilename(String ext) {
	    // create a media file name
		String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)).format(new Date());
	    return "RUDO_IMG" + timeStamp + ext;
	}
	
	public static @Nullable File newMp4File ( Context ctx ) {
		
		File file = null;
		
		File destination = getDirectory(ctx);
        if (destination != null) {
   
            file = new File(destination, createVideoFilename());
            try {
            	// The result of createNewFile is ignored, so the File is returned even if the name
            	// already existed or creation failed.
            	file.createNewFile();
            }
            catch ( Exception e ) {
                e.printStackTrace();
            }
        }
		
	    
	    return file;
    }

	public static @Nullable File newImageFile (Context ctx, Bitmap.CompressFormat compressFormat ) {
		
		File file = null;
		
		File destination = getDirectory(ctx);
        if (destination != null) {
        	
        	String ext;
        	// Unlike newMp4File, no file is created on disk here, and any format other than these
        	// three throws.
        	switch (compressFormat) {
			case JPEG:
				ext = ".jpg";
				break;
			case PNG:
				ext = ".png";
				break;
			case WEBP:
				ext = ".webp";
				break;
			default:
				throw new IllegalArgumentException();
        	}
        	
            file = new File(destination, createImageFilename(ext));
        }
		
	    return file;
    }
	
	public static boolean isFileWritable (File file)
	{
		boolean result = false; 
		
		// lock() waits for an exclusive lock, and any exception from opening or locking makes the
		// result false.
		try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {

			FileChannel channel = randomAccessFile.getChannel();
			FileLock lock = channel.lock();
			lock.release();

			channel.close();
			randomAccessFile.close();
			result = true;
		}
		catch (Exception e) {}
			
		return result;
	}
}
