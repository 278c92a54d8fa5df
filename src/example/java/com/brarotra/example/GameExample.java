/*
 * Drives the library end to end inside Robolectric the way a Unity game would. It builds an
 * activity that registers itself as UnityPlayer.currentActivity, then calls the device,
 * notification and image entry points in turn. It prints their results and every message logged
 * under the "Unity" tag. The activity must be built first, since the bridges start activities from
 * it and the nested GameActivity hands picker results back to ImageBridge. The notification step
 * sleeps a real 32 seconds, so one run takes over half a minute.
 */
package com.brarotra.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.brarotra.desktopnotify.NotifyService;
import com.brarotra.device.DeviceBridge;
import com.brarotra.device.DeviceUtils;
import com.brarotra.image.ImageBridge;
import com.brarotra.image.ImageCache;
import com.brarotra.image.ImageChooserActivity;
import com.unity3d.player.UnityPlayer;

import gameserver.NotifyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Does Unity's part under Robolectric, calls each entry as the game would from C#,
 * and prints what came back. It asserts nothing, and never calls ImageBridge.ExitGame(), whose
 * System.exit would end the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /** Stands for the game's activity: Unity sets currentActivity and forwards picker results. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The bridges reach the game through this static field, so it must be set before any
            // of them is called; setup() in run() reaches it through onCreate.
            UnityPlayer.currentActivity = this;
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only results for the image request code go to ImageBridge; any other code gets just
            // the Activity default handling.
            if (requestCode == ImageBridge.ImageChoose_request) {
                ImageBridge.handleActivityResult(resultCode, data);
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // setup() runs create, start and resume, and onCreate is where the activity publishes
        // itself to UnityPlayer.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        System.out.println("IsEmulator: " + DeviceBridge.IsEmulator());
        System.out.println("GetDeviceAllInfo: " + DeviceUtils.GetDeviceAllInfo(game));
        // GetDeviceID is called only after this grant, because DeviceUtilsTest expects null
        // without it; the second call shows that the same id comes back.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.out.println("GetDeviceID: " + DeviceUtils.GetDeviceID() + ", again: " + DeviceUtils.GetDeviceID());

        notifications(game);

        // The system picker: the game asks, the picked image is a row of the media store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // With READ_MEDIA_IMAGES already granted, the bridge opens the picker instead of asking
        // for the permission, so the next started-for-result intent is the picker.
        ImageBridge.getLocalImagePath("GameManager", "OnImagePicked", game.getFilesDir().getPath());
        Intent picker = shadowOf(game).getNextStartedActivityForResult().intent;
        System.out.println("picker opened: " + picker.getAction());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserting a row into Robolectric's media store yields a content Uri that the bridge can
        // resolve to a file path, as a real pick would.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // receiveResult delivers to GameActivity.onActivityResult with the picker's request code,
        // which passes the Uri on to ImageBridge.handleActivityResult and so to UnitySendMessage.
        shadowOf(game).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        printUnity();

        // The in-app chooser: the game opens it, the player taps the first image.
        writeImage(Environment.DIRECTORY_PICTURES, "level.png");
        // The chooser uses the same request code as the picker, so its result also goes through
        // onActivityResult to ImageBridge.
        game.startActivityForResult(new Intent(game, ImageChooserActivity.class), ImageBridge.ImageChoose_request);
        Intent open = shadowOf(game).getNextStartedActivityForResult().intent;
        // Robolectric only records started activities, so the chooser is built by hand from the
        // recorded intent.
        ImageChooserActivity chooser = Robolectric.buildActivity(ImageChooserActivity.class, open).setup().get();
        int grid = chooser.getResources().getIdentifier("grid_view", "id", chooser.getPackageName());
        ((GridView) chooser.findViewById(grid)).getChildAt(0).performClick();
        // The chooser's finish result is copied back to the game by hand; the matching request
        // code routes it to ImageBridge.
        shadowOf(game).receiveResult(open, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        printUnity();

        File photo = writeImage(Environment.DIRECTORY_DCIM, "photo.jpg");
        ImageBridge.scanFile(photo.getPath());
        // scanFile is expected to send ACTION_MEDIA_SCANNER_SCAN_FILE with the file's Uri as data,
        // as ImageBridgeTest checks.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        System.out.println("scanFile broadcast: " + scan.getAction() + " " + scan.getData());
    }

    /** Starts NotifyService as the game does, runs it as Android would, and waits one cycle. */
    private void notifications(GameActivity game) throws Exception {
        // The loopback server answers every request on /notis with one entry whose id is 5; its
        // URL reaches the service through the second message.
        NotifyServer server = new NotifyServer("/notis",
                "{\"notis\":[{\"id\":5,\"c\":\"Server says hi\",\"t\":\"News\",\"ise\":true}]}");
        // Two start messages as the game sends them: a local one due one second after scheduling
        // ("tm" is in seconds), and one that carries only the server URL.
        String[] messages = {"{\"id\":1,\"con\":\"Your energy is full\",\"tm\":1}", "{\"url\":\"" + server.url() + "\"}"};
        for (String info : messages) {
            game.startService(new Intent(game, NotifyService.class)
                    .putExtra(NotifyService.MainClass, GameActivity.class.getName())
                    .putExtra(NotifyService.Info, info));
        }
        ServiceController<NotifyService> service = null;
        Intent started;
        // Under Robolectric, startService only records the intent, so this loop replays each one
        // in order. It creates the service once and reuses it with ascending start ids, as Android
        // delivers repeated starts to one instance.
        for (int startId = 1; (started = shadowOf(app).getNextStartedService()) != null; startId++) {
            service = service == null ? Robolectric.buildService(NotifyService.class, started).create() : service.withIntent(started);
            service.startCommand(0, startId);
        }
        System.out.println("NotifyService started; waiting one cycle (30 s)");
        // The sleep is a little longer than the 30 s cycle, so one pass can post both the due
        // local message and the server's entry.
        Thread.sleep(32 * 1000);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Each content intent is expected to open the class passed as MainClass, here
            // GameActivity.
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " -> opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        // service is non-null here because two starts were replayed above. Destroying it is
        // expected to cancel what it posted and end its thread, so the next count should be zero.
        service.destroy();
        server.stop();
        System.out.println("after stopping the service: " + shadowOf(manager).size() + " notifications");
    }

    /**
     * Creates the public folder if needed and writes an 8x8 blank PNG into it, so that the chooser
     * and the scan have a real image file.
     */
    private static File writeImage(String folder, String name) {
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        File file = new File(dir, name);
        ImageCache.savePng(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), file.getPath());
        return file;
    }

    private static void printUnity() {
        // Prints the messages logged since the last clear, then clears the log so the next call
        // shows only new ones.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("UnitySendMessage " + item.msg);
        }
        ShadowLog.clear();
    }
}
