/*
 * Tests ImageChooserActivity against image files written into the public storage folders. The
 * title shows how many supported files were found, and the count shows page/pages at fifteen per
 * page. The arrows page through, a tap returns the tapped path, and back cancels. It also holds
 * writeImage and lastUnityMessage, which ImageBridgeTest imports.
 */
package com.brarotra.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageChooserActivityTest {

    static File writeImage(String folder, String name) {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        // Creates the whole folder chain, since a name may include a subfolder such as camera/.
        file.getParentFile().mkdirs();
        ImageCache.savePng(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), file.getPath());
        return file;
    }

    static String lastUnityMessage() {
        // Throws when nothing has been logged under "Unity" yet, because index −1 is out of
        // bounds.
        return ShadowLog.getLogsForTag("Unity").get(ShadowLog.getLogsForTag("Unity").size() - 1).msg;
    }

    private static String text(Activity activity, String id) {
        return ((TextView) activity.findViewById(id(activity, id))).getText().toString();
    }

    private static int id(Activity activity, String name) {
        // Views are looked up by resource name at runtime instead of through generated id
        // constants.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static void click(Activity activity, String button) {
        activity.findViewById(id(activity, button)).performClick();
    }

    @Test
    public void aTapReturnsThePathToUnityAndBackCancels() {
        writeImage(Environment.DIRECTORY_PICTURES, "a.png");
        writeImage(Environment.DIRECTORY_PICTURES, "b.jpg");

        ImageChooserActivity activity = Robolectric.setupActivity(ImageChooserActivity.class);
        // Two supported files fit on a single page.
        assertEquals("2", text(activity, "title"));
        assertEquals("1/1", text(activity, "count"));
        GridView grid = activity.findViewById(id(activity, "grid_view"));
        // The adapter's item is the path string, and the tap must return exactly that path under
        // ImageBridge.ImagePath.
        String shown = (String) grid.getAdapter().getItem(0);
        grid.getChildAt(0).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(shown, shadowOf(activity).getResultIntent().getStringExtra(ImageBridge.ImagePath));
        // Passing the chooser's result to the bridge sends that path to Unity.
        ImageBridge.handleActivityResult(Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertTrue(lastUnityMessage().endsWith(": " + shown));

        ImageChooserActivity again = Robolectric.setupActivity(ImageChooserActivity.class);
        // Back finishes with RESULT_CANCELED, and the bridge then sends an empty path.
        again.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        ImageBridge.handleActivityResult(Activity.RESULT_CANCELED, shadowOf(again).getResultIntent());
        assertTrue(lastUnityMessage().endsWith(": "));
    }

    @Test
    public void listsSupportedFilesFromEveryFolderFifteenAPage() {
        for (int i = 0; i < 30; i++) {
            // Upper-case .JPEG in a DCIM subfolder counts, as does .jpg in Downloads, but .gif
            // does not: 30 + 1 + 1 = 32.
            writeImage(Environment.DIRECTORY_DCIM, "camera/" + i + ".JPEG");
        }
        writeImage(Environment.DIRECTORY_DOWNLOADS, "c.jpg");
        writeImage(Environment.DIRECTORY_PICTURES, "d.png");
        writeImage(Environment.DIRECTORY_PICTURES, "e.gif");

        ImageChooserActivity activity = Robolectric.setupActivity(ImageChooserActivity.class);
        GridView grid = activity.findViewById(id(activity, "grid_view"));
        assertEquals("32", text(activity, "title"));
        // 32 files at 15 per page make 3 pages holding 15, 15 and 2.
        assertEquals("1/3", text(activity, "count"));
        assertEquals(15, grid.getAdapter().getCount());

        // Three right clicks from page 1 go to 2, then 3, then stay on 3 instead of wrapping or
        // passing the end.
        click(activity, "rightBtn");
        click(activity, "rightBtn");
        click(activity, "rightBtn");
        assertEquals("3/3", text(activity, "count"));
        assertEquals(2, grid.getAdapter().getCount());

        click(activity, "leftBtn");
        assertEquals("2/3", text(activity, "count"));
    }

    @Test
    public void showsNoPagesWithoutImages() {
        ImageChooserActivity activity = Robolectric.setupActivity(ImageChooserActivity.class);
        assertEquals("0", text(activity, "title"));
        assertEquals("0/0", text(activity, "count"));
        // With no images both arrows do nothing and the count stays 0/0.
        click(activity, "rightBtn");
        click(activity, "leftBtn");
        assertEquals("0/0", text(activity, "count"));
    }
}
