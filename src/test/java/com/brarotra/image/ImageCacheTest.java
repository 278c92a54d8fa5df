/*
 * Checks ImageCache: savePng writes a readable PNG and returns false when the target cannot be
 * created, and getImageFromPath returns a cached thumbnail. decodeFile must close what it opens,
 * and clearCache recycles cached bitmaps so the next lookup decodes again.
 */
package com.brarotra.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    @Test
    public void savesAPngAndCachesItsThumbnailUntilCleared() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "big.png");
        assertTrue(ImageCache.savePng(Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888), file.getPath()));
        assertEquals(1024, BitmapFactory.decodeFile(file.getPath()).getWidth());
        // The target's parent path runs through a regular file, so the write fails and savePng
        // reports false instead of throwing.
        assertFalse(ImageCache.savePng(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), file.getPath() + "/no/such/dir.png"));

        Bitmap thumb = ImageCache.getImageFromPath(file.getPath());
        // Worked example: 1024x768 comes back as 256x192, a quarter in each dimension with the
        // aspect ratio kept.
        assertEquals(256, thumb.getWidth());
        assertEquals(192, thumb.getHeight());
        assertSame(thumb, ImageCache.getImageFromPath(file.getPath()));

        // Counts this process's open file descriptors before and after decodeFile; equal counts
        // mean the stream it opened was closed. Reading /proc/self/fd ties this check to Linux.
        int openFiles = new File("/proc/self/fd").list().length;
        ImageCache.decodeFile(file.getPath(), 128, 128);
        assertEquals(openFiles, new File("/proc/self/fd").list().length);

        ImageCache.clearCache();
        assertTrue(thumb.isRecycled());
        assertNotSame(thumb, ImageCache.getImageFromPath(file.getPath()));
    }
}
