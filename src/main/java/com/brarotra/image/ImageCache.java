/*
 * Decodes image files into downsampled bitmaps and caches them by path through weak references, so
 * a path is decoded again only once its bitmap has been collected or recycled. getImageFromPath
 * checks the map and falls back to decodeFile with a 128 by 128 target. clearCache recycles every
 * bitmap still held and empties the map. savePng writes a bitmap as PNG. The map is a static
 * HashMap used without locking.
 */
package com.brarotra.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class ImageCache {

	private static final int ImageWidth = 128;
	private static final int ImageHeight = 128;
	private static HashMap<String, WeakReference<Bitmap>> bitmaps = new HashMap<String, WeakReference<Bitmap>>();
	
	/**
	 * After this runs, any bitmap handed out earlier is recycled, so views must not draw it again.
	 */
	public static void clearCache() {
		for (WeakReference<Bitmap> ref : bitmaps.values()) {
			Bitmap bitmap = ref.get();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		bitmaps.clear();
	}
	
	/**
	 * The first pass reads only the dimensions. Scale then doubles while both halves stay at or
	 * above the target. For a 1000x800 image with a 128 target, the halves are 500,400, then
	 * 250,200, then 125, so the loop stops at scale 4 and decodes to 250x200. The file is reopened
	 * because the bounds pass consumed the stream. A missing file returns null.
	 */
	public static Bitmap decodeFile(String filePath, int width, int height) {
		try {
			final File f = new File(filePath);
	        FileInputStream fis = new FileInputStream(f);
	        
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(fis, null, o);

	        int scale = 1;
	        while (true) {
	            int halfWidth = o.outWidth / scale / 2;
	            if (halfWidth < width) {
	                break;
	            }

	            int halfHeight = o.outHeight / scale / 2;
	            if (halfHeight < height) {
	                break;
	            }

	            scale *= 2;
	        }

	        try {
	            fis.close();
	        } catch (Exception e) {
	        }

	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        fis = new FileInputStream(f);
	        Bitmap bitmap = BitmapFactory.decodeStream(fis, null, o2);
	        try {
	            fis.close();
	        } catch (Exception e) {
	        }
	        return bitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Bitmap getImageFromPath(String p)
	{
	    WeakReference<Bitmap> ref = bitmaps.get(p);
		Bitmap bitmap = null;
		if (ref != null) {
			bitmap = ref.get();
			// A recycled bitmap is treated like a cleared reference, so the path is decoded again.
			if (bitmap != null && bitmap.isRecycled())  {
				bitmap = null;
			}
		}
		
		if (bitmap == null) {
			bitmap = decodeFile(p, ImageWidth, ImageHeight);
			// A failed decode is not cached, so an unreadable path is retried on every call.
			if (bitmap != null) {
				bitmaps.put(p, new WeakReference<Bitmap>(bitmap));
			}
		}

		return bitmap;
	}
	
	/**
	 * Returns true only when no exception occurs. A null bitmap throws inside the try and gives
	 * false. Opening the stream with append false replaces any existing content.
	 */
	public static boolean savePng(Bitmap bitmap, String path) {
		boolean pass = false;
		try {
			File file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
			}
			try (FileOutputStream out = new FileOutputStream(file, false)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			}
			pass = true;
		} catch (Exception e) {
		}
		return pass;
	}
}
