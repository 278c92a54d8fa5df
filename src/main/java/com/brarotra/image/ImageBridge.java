/*
 * Connects a Unity game to Android image picking. getLocalImagePath stores the Unity receiver
 * names and a root folder in static fields, then on the UI thread either opens the picker or asks
 * for the media or storage permission. openAlbum starts the picker with request code
 * ImageChoose_request. handleActivityResult turns the returned intent into a file path and hands
 * it to Unity through UnitySendMessage, sending an empty string on cancel or failure. It reads the
 * static fields, so getLocalImagePath must run before it. scanFile and ExitGame are separate
 * helpers: one asks the media scanner to index a file, the other ends the app.
 */
package com.brarotra.image;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageBridge {
    /**
     * Request code that openAlbum passes to startActivityForResult for both picker intents.
     */
    public static final int ImageChoose_request = 30000;
    /**
     * Intent extra key: ImageChooserActivity writes the chosen path under it, and
     * handleActivityResult reads the same key.
     */
    public static String ImagePath = "path";
    /**
     * Reset to false each time openAlbum runs.
     */
    public static Boolean isRequestPermission = false;

    /**
     * Finishes the Unity activity, then kills this process, with System.exit as a further stop, so
     * no code after this call should be expected to run.
     */
    public static void ExitGame()
    {
        UnityPlayer.currentActivity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Opens the URI read-only through the content resolver and decodes the full-size image. Any
     * exception, including a URI that cannot be opened, prints a message and leaves the result
     * null.
     */
    private static Bitmap getBitmapFromUri(Uri uri) {
        Bitmap image = null;
        try {
            ParcelFileDescriptor parcelFileDescriptor = UnityPlayer.currentActivity.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
        } catch (Exception e) {
            System.out.println("[getBitmapFromUri] error");
        }
        return image;
    }

    /**
     * Written by getLocalImagePath and read later by handleActivityResult: the Unity GameObject
     * and method that receive the path, and the folder that API 29 copies go to.
     */
    private static String U3DNotifyClass;
    private static String U3DNotifyMethod;
    private static String RootPath;
    public static void getLocalImagePath(String notifyClass, String notifyMethod, String rootPath)
    {
        U3DNotifyClass = notifyClass;
        U3DNotifyMethod = notifyMethod;
        RootPath = rootPath;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // API 33 and up check READ_MEDIA_IMAGES; lower levels check
                // WRITE_EXTERNAL_STORAGE.
                String permission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // If the permission is already granted, the picker opens at once. Otherwise a
                // request with code 1111 is shown, and the picker is not opened from here.
                if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission) == PackageManager.PERMISSION_GRANTED) {
                    openAlbum();
                } else {
                    ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{permission}, 1111);
                }
            }
        });

    }

    public static void handleActivityResult(int resultCode, Intent data)
    {
        // A cancelled pick or a missing intent sends an empty string, the same value Unity gets
        // when a read fails.
        if (resultCode != Activity.RESULT_OK || data == null)
        {
            try {
                // UnitySendMessage exceptions are caught and printed, so they never reach the
                // Android caller.
                UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, "");
            }
            catch (Exception ex)
            {
                System.out.println("SendMessage failed 2");
            }

            return;
        }

        Uri imageUri = data.getData();
        // ImageChooserActivity returns the chosen path itself, under ImagePath. For the system
        // picker's URI, only API 29 copies the image. Other levels read the path from the
        // MediaStore DATA column. With RootPath "/r" and time 12345 the copy is "/r/wao_12345.png".
        String filePath = data.getStringExtra(ImagePath);
        if (filePath != null)
        {
            System.out.println("image path 3: " + filePath);
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
        {
            // Copy the picked image into RootPath, since a raw file path cannot be queried here
            filePath = RootPath + "/wao_" + System.currentTimeMillis() + ".png";
            System.out.println("image path 2: " + filePath);

            // An image that cannot be decoded or written sends "", as a cancel does.
            Bitmap bitmap = getBitmapFromUri(imageUri);
            if (bitmap == null)
            {
                filePath = "";
            }
            else try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))){
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
            } catch (IOException e) {
                System.out.println("image error: " + e.toString());
                filePath = "";
            }
        }
        else
        {
            // Only the first row of the query is read, and its DATA column is returned as the
            // path. No row or no DATA column sends "".
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(imageUri, filePathColumn, null, null, null);
            filePath = "";
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex >= 0) filePath = cursor.getString(columnIndex);
            }
            // The cursor is closed whether or not a row was found.
            if (cursor != null) cursor.close();
            System.out.println("image path: " + filePath);
        }

        try {
            // Every outcome, including an empty string, reaches Unity through this one message.
            UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, filePath);
        }
        catch (Exception ex)
        {
            System.out.println("SendMessage failed 1");
        }
    }

    public static void openAlbum()
    {
        isRequestPermission = false;

        // API 33 and up use the system photo picker action; lower levels pick from the MediaStore
        // external images collection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            UnityPlayer.currentActivity.startActivityForResult(intent, ImageChoose_request);
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            UnityPlayer.currentActivity.startActivityForResult(intent, ImageChoose_request);
        }
    }

    public static void scanFile(String filePath)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(filePath);
                Uri contentUri = Uri.fromFile(f);
                intent.setData(contentUri);
                UnityPlayer.currentActivity.sendBroadcast(intent);
            }
        });
    }
}
