/*
 * Tests ImageBridge from the game's side. getLocalImagePath first requests the storage permission
 * that fits the SDK level and opens the system picker only once it is held. handleActivityResult
 * turns the picked Uri into a path sent to Unity, and scanFile broadcasts a media scan. Unity
 * messages are read back through ImageChooserActivityTest.lastUnityMessage, and atSdk29 covers the
 * branch that copies the pick into the root folder.
 */
package com.brarotra.image;

import static com.brarotra.image.ImageChooserActivityTest.lastUnityMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageBridgeTest {
    private Activity game;

    @Before
    public void setUp() {
        // The bridges act on UnityPlayer.currentActivity, so each test begins with a fresh resumed
        // activity there.
        game = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = game;
    }

    /** Runs the calls with Build.VERSION.SDK_INT at 29, then puts the real level back. */
    private static void atSdk29(Runnable calls) {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is final, so it is changed through reflection. The finally block restores it
        // even when an assertion inside fails, which keeps later tests on the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            calls.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void getLocalImagePathAsksThenPicksAndSendsThePath() {
        ImageBridge.getLocalImagePath("Game", "OnImage", game.getFilesDir().getPath());
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        // Without the permission the bridge only asks, with code 1111, and the next
        // started-for-result entry also carries 1111 rather than the picker's code.
        assertEquals(1111, asked.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions[0]);
        assertEquals(1111, shadowOf(game).getNextStartedActivityForResult().requestCode); // not the picker

        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The same call after the grant goes straight to the picker.
        ImageBridge.getLocalImagePath("Game", "OnImage", game.getFilesDir().getPath());
        ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(ImageBridge.ImageChoose_request, picker.requestCode);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());

        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        Uri picked = game.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        String path;
        // Reads the DATA column the media store gave the new row, which is the path the bridge is
        // expected to send.
        try (Cursor cursor = game.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            path = cursor.getString(0);
        }
        ImageBridge.handleActivityResult(Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("Game.OnImage: " + path, lastUnityMessage());

        // A cancel with no data still sends a message, with an empty path after the colon.
        ImageBridge.handleActivityResult(Activity.RESULT_CANCELED, null);
        assertEquals("Game.OnImage: ", lastUnityMessage());
    }

    @Test
    public void onApi29ThePickIsCopiedIntoRootPath() {
        File picked = ImageChooserActivityTest.writeImage(Environment.DIRECTORY_PICTURES, "picked.png");
        File root = game.getFilesDir();
        // At API 29 the permission asked for is WRITE_EXTERNAL_STORAGE, and a pick given as a file
        // Uri is copied instead of passed through.
        atSdk29(() -> {
            ImageBridge.getLocalImagePath("Game", "OnImage", root.getPath());
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
            ImageBridge.handleActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        });

        String path = lastUnityMessage().substring("Game.OnImage: ".length());
        // The copy must sit directly in root, named wao_ followed by digits and .png, and must
        // decode as an image.
        assertTrue(path, path.matches(root.getPath() + "/wao_\\d+\\.png"));
        assertNotNull(BitmapFactory.decodeFile(path));
    }

    @Test
    public void aPickThatCannotBeReadSendsAnEmptyPath() {
        ImageBridge.getLocalImagePath("Game", "OnImage", game.getFilesDir().getPath());
        // A media Uri with no row behind it in this test's store, so nothing can be read from it.
        Uri gone = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 424242);
        ImageBridge.handleActivityResult(Activity.RESULT_OK, new Intent().setData(gone));
        assertEquals("Game.OnImage: ", lastUnityMessage());

        File deleted = new File(game.getFilesDir(), "deleted.png");
        // At API 29 the copy branch meets a file that does not exist, and that also ends in an
        // empty path.
        atSdk29(() -> ImageBridge.handleActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(deleted))));
        assertEquals("Game.OnImage: ", lastUnityMessage());
    }

    @Test
    public void scanFileBroadcastsTheFile() {
        File file = new File(game.getFilesDir(), "shot.png");
        ImageBridge.scanFile(file.getPath());

        List<Intent> sent = shadowOf(game.getApplication()).getBroadcastIntents();
        // The first recorded broadcast is the media scan, with the file Uri as its data.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(0).getAction());
        assertEquals(Uri.fromFile(file), sent.get(0).getData());
    }
}
