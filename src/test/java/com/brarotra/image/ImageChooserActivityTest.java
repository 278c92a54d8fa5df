package com.brarotra.image;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ImageChooserActivityTest {

    static File writeImage(String folder, String name) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static String text(Activity activity, String id) {
        int viewId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    @Test
    public void listsTheImagesUnderPictures() throws IOException {
        writeImage(Environment.DIRECTORY_PICTURES, "a.png");
        writeImage(Environment.DIRECTORY_PICTURES, "b.jpg");

        ImageChooserActivity activity = Robolectric.setupActivity(ImageChooserActivity.class);

        assertEquals("2", text(activity, "title"));
        assertEquals("1/1", text(activity, "count"));
    }
}
