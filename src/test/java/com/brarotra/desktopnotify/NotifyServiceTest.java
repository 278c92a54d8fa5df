/*
 * Runs NotifyService under Robolectric as Android would, with its real background thread, and
 * checks what it posts. The cases are a local message once it is due, an entry from a loopback
 * JSON server, and a destroy that cancels posts and ends the thread. Posting happens
 * asynchronously, so each test polls the notification manager instead of checking right after the
 * start.
 */
package com.brarotra.desktopnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import gameserver.NotifyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
    /**
     * Class name passed as MainClass, which the posted content intent must target;
     * NotifyControllerTest reuses it.
     */
    static final String MAIN = "com.example.GameActivity";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Starts the service as the game does; its cycle is shortened so that a test need not wait 30 s. */
    private ServiceController<NotifyService> start(String info) {
        Intent intent = new Intent(context, NotifyService.class)
                .putExtra(NotifyService.MainClass, MAIN)
                .putExtra(NotifyService.Info, info);
        ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class, intent).create();
        ReflectionHelpers.setField(service.get(), "WaitTime", 200);
        return service.startCommand(0, 1);
    }

    private void awaitPosted(int count) throws InterruptedException {
        // Polls every 50 ms for at most 100 tries, about 5 s, then asserts the exact count, so
        // extra posts fail as well.
        for (int i = 0; i < 100 && notifications.size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, notifications.size());
    }

    @Test
    public void postsALocalMessageOnceDue() throws InterruptedException {
        ServiceController<NotifyService> service = start("{\"id\":7,\"con\":\"Energy is full\",\"tm\":1}");
        awaitPosted(1);

        Notification posted = notifications.getNotification(7);
        // A local message carries only "con" text, so the title expected here is a fixed one.
        assertEquals("Brarotra", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Energy is full", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must open the activity named by MainClass.
        assertEquals(MAIN, shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void postsWhatTheServerAnswers() throws Exception {
        NotifyServer server = new NotifyServer("/notis",
                "{\"notis\":[{\"id\":5,\"c\":\"Server says hi\",\"t\":\"News\",\"ise\":true}]}");
        ServiceController<NotifyService> service = start("{\"url\":\"" + server.url() + "\"}");
        try {
            awaitPosted(1);
            // A server entry posts under its "id" and takes its "t" field as the title.
            assertEquals("News", notifications.getNotification(5).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        } finally {
            // The finally block stops both, so a failed assertion does not leave the thread or the
            // port running into later tests.
            service.destroy();
            server.stop();
        }
    }

    @Test
    public void stoppingCancelsWhatWasPostedAndEndsTheThread() throws InterruptedException {
        ServiceController<NotifyService> service = start("{\"id\":7,\"con\":\"Energy is full\",\"tm\":1}");
        awaitPosted(1);
        // The thread is captured before destroy so that its end can be checked afterwards.
        Thread thread = ReflectionHelpers.getField(service.get(), "msgThread");

        service.destroy();

        assertEquals(0, notifications.size());
        // Waits up to 2 s for the thread to finish.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
