/*
 * Tests NotifyController directly, without the service's thread. It feeds JSON messages to
 * addNewNotification and reads the private schedule map by reflection. It then checks what
 * checkLocalNotification and showServerNotification post through Robolectric's notification
 * manager. Times are in milliseconds while "tm" is in seconds, so "tm":60 is a minute ahead and
 * "tm":-10 is ten seconds past.
 */
package com.brarotra.desktopnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotifyControllerTest {
    /**
     * One day in milliseconds, the step by which a daily message moves forward.
     */
    private static final long DAY = 86400000L;

    private NotifyController controller;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
        controller = new NotifyController(service);
        controller.setMainActivityName(NotifyServiceTest.MAIN);
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Map<Integer, Object> schedule() {
        // notifyMap is keyed by message id; its values are read further by reflection through
        // their message and notifyTime fields.
        return ReflectionHelpers.getField(controller, "notifyMap");
    }

    private String text(int id) {
        return notifications.getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void addNewNotificationSchedulesOnlyValidFutureMessages() {
        long before = System.currentTimeMillis();
        controller.addNewNotification("not json");
        controller.addNewNotification("{\"con\":\"first\",\"tm\":60}");
        controller.addNewNotification("{\"con\":\"second\",\"tm\":60}");
        controller.addNewNotification("{\"id\":2,\"con\":\"past one-off\",\"tm\":-10}");
        controller.addNewNotification("{\"id\":3,\"con\":\"past daily\",\"tm\":-10,\"day\":true}");
        controller.addNewNotification("{\"id\":4,\"url\":\"http://localhost/notis\"}");
        long after = System.currentTimeMillis();

        Map<Integer, Object> schedule = schedule();
        // Worked expectation: the bad JSON is dropped, and both id-less messages share key 1000,
        // so "second" replaces "first". Id 2 is past and one-off, so it is dropped; id 3 is past
        // but daily, so it is kept; id 4 carries only a url and is not scheduled.
        assertEquals(new HashSet<>(Arrays.asList(1000, 3)), schedule.keySet());
        assertEquals("second", ReflectionHelpers.getField(schedule.get(1000), "message"));
        long daily = ReflectionHelpers.getField(schedule.get(3), "notifyTime");
        // Id 3 was added at some time t between before and after with "tm":-10, so after the
        // one-day push it must be t − 10000 + 86400000.
        assertTrue(daily >= before - 10000 + DAY && daily <= after - 10000 + DAY);
        assertEquals("http://localhost/notis", controller.GetServerNotifyUrl());
    }

    @Test
    public void checkLocalNotificationPostsDueMessagesAndKeepsDailyOnes() {
        controller.addNewNotification("{\"id\":1,\"con\":\"once\",\"tm\":60}");
        controller.addNewNotification("{\"id\":2,\"con\":\"every day\",\"tm\":60,\"day\":true}");
        controller.addNewNotification("{\"id\":3,\"con\":\"ok\",\"tm\":60}");
        controller.addNewNotification("{\"id\":4,\"con\":\"not yet\",\"tm\":60}");
        long due = System.currentTimeMillis() - 1000;
        for (int id = 1; id <= 3; id++) {
            // Makes ids 1 to 3 due one second ago, while id 4 keeps its time a minute ahead.
            ReflectionHelpers.setField(schedule().get(id), "notifyTime", due);
        }

        controller.checkLocalNotification();

        // Only ids 1 and 2 are expected to post, although id 3 was due too; id 3 still leaves the
        // schedule.
        assertEquals(2, notifications.size());
        assertEquals("once", text(1));
        assertEquals("every day", text(2));
        assertEquals(new HashSet<>(Arrays.asList(2, 4)), schedule().keySet());
        // The daily message advances by exactly one day from its due time, not from the time of
        // the check.
        assertEquals(due + DAY, (long) ReflectionHelpers.getField(schedule().get(2), "notifyTime"));
    }

    @Test
    public void startCommandsMayAddWhileTheServiceThreadChecks() throws Exception {
        // Starts with 2000 entries so the checking thread iterates a large map while this thread
        // keeps adding.
        for (int id = 0; id < 2000; id++) {
            controller.addNewNotification("{\"id\":" + id + ",\"con\":\"later\",\"tm\":60}");
        }
        Throwable[] failure = new Throwable[1];
        Thread serviceThread = new Thread(() -> {
            try {
                // Any exception, such as a ConcurrentModificationException from iterating during
                // adds, is kept for the assertion after join.
                for (int i = 0; i < 200; i++) controller.checkLocalNotification();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        serviceThread.start();
        for (int id = 2000; id < 4000; id++) {
            controller.addNewNotification("{\"id\":" + id + ",\"con\":\"later\",\"tm\":60}");
        }
        serviceThread.join();

        assertNull(failure[0]);
        // All 4000 ids must remain, because every entry is a minute ahead and no check can remove
        // it.
        assertEquals(4000, schedule().size());
    }

    @Test
    public void showServerNotificationSkipsEntriesWithoutIdOrIse() throws Exception {
        // Worked expectation: the entry without id and the one without ise are skipped, and the
        // entry with "ise":false still posts, under id 7.
        controller.showServerNotification(new JSONArray("[{\"c\":\"no id\",\"ise\":true},"
                + "{\"id\":6,\"c\":\"no ise\"},"
                + "{\"id\":7,\"c\":\"last one\",\"t\":\"News\",\"ise\":false}]"));

        assertEquals(1, notifications.size());
        assertEquals("last one", text(7));
        assertNull(notifications.getNotification(6));
    }
}
