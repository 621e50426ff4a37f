/*
 * Robolectric tests of MainActivity: its notification launch flag, its daily alarms, the
 * notification an alarm posts, re-arming after boot, and PCM playback through
 * MainActivity.playBaleumSound and BaleumSoundPlayer. Each test builds its own activity. Alarm and
 * notification state is read from the shadow services, and the sound tests watch audio data
 * through ShadowAudioTrack listeners that run off the main thread.
 */
package com.obravan.handal.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseResetTest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioTrack;

public class MainActivityJobsTest extends ParseResetTest {
    private static Intent fromNotification() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("FROM", "NOTIFICATION");
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
     * callbacks posted there run. It returns quietly on timeout and leaves the following
     * assertions to fail.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launchTellsWhetherANotificationStartedIt() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(MainActivity.isRunnedByNotification());
        // A notification intent that reaches the running activity through onNewIntent must also
        // set the flag, not only a fresh launch.
        c.pause().stop().restart().start().resume().newIntent(fromNotification());
        assertTrue(MainActivity.isRunnedByNotification());

        Robolectric.buildActivity(MainActivity.class, fromNotification()).setup();
        assertTrue(MainActivity.isRunnedByNotification());
    }

    @Test
    public void dailyAlarmsAreArmedListedAndCancelled() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Two hours give two alarms, each repeating daily and waking the device.
        assertTrue(MainActivity.setAlarmValue("8,20", "T", "M"));
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms().getScheduledAlarms();
        assertEquals(2, armed.size());
        for (ShadowAlarmManager.ScheduledAlarm a : armed) {
            assertEquals(AlarmManager.RTC_WAKEUP, a.type);
            assertEquals(AlarmManager.INTERVAL_DAY, a.interval);
        }
        assertEquals("8,20", MainActivity.getAlarmList());
        // A new list replaces the old alarms rather than adding to them, so the count stays at 2.
        MainActivity.setAlarmValue("20,9", "T", "M");
        assertEquals(2, alarms().getScheduledAlarms().size());

        MainActivity.cancelAllAlarms();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("", MainActivity.getAlarmList());

        // A list with a non-numeric hour is not stored.
        MainActivity.setAlarmValue("8,x", "T", "M");
        assertEquals("", MainActivity.getAlarmList());
    }

    @Test
    public void alarmPostsNotificationAndBootRearms() {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.setAlarmValue("8,20", "Title", "Message");
        // Firing one of the two alarms must post exactly one notification, carrying the title and
        // message given when arming.
        ShadowAlarmManager.ScheduledAlarm first = alarms().getScheduledAlarms().get(0);
        alarms().fireAlarm(first);
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Title", shadowOf(posted.get(0)).getContentTitle());
        assertEquals("Message", shadowOf(posted.get(0)).getContentText());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("NOTIFICATION", open.getStringExtra("FROM"));

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The list is copied so cancelling does not change the list being iterated. Once the
        // schedule is empty, the boot broadcast must rebuild both alarms from the stored list.
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms().getScheduledAlarms()))
            am.cancel(a.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void soundIsWrittenWholeAndReportedOnMainThread() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // The listener runs on the audio thread, so the buffer is locked on both sides.
            synchronized (written) { written.write(data, 0, data.length); }
        });
        byte[] pcm = new byte[5000];
        // Bytes follow the index modulo 256, so dropped, repeated or reordered chunks show up in
        // the comparison.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        MainActivity.playBaleumSound(pcm, pcm.length, 16000);
        waitFor(() -> { synchronized (written) { return written.size() >= pcm.length; } });
        // The extra wait lets any surplus writes arrive, so the exact comparison also catches
        // audio written twice.
        Thread.sleep(100);
        synchronized (written) { assertArrayEquals(pcm, written.toByteArray()); }

        List<String> heard = new ArrayList<>();
        BaleumSoundPlayer player = new BaleumSoundPlayer(activity);
        // Each report is recorded as success|error|ran-on-main-thread.
        player.setCompleteListener((p, ok, err) -> heard.add(ok + "|" + err + "|" + (Looper.myLooper() == Looper.getMainLooper())));
        // Playing before any data source is set must fail with Not Loaded.
        player.play();
        waitFor(() -> heard.size() == 1);
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks audio writes until the latch opens, keeping the next play in progress while
        // setDataSource is tried.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            try { hold.await(); } catch (InterruptedException e) { }
        });
        assertTrue(player.setDataSource(pcm, 0, 16000));
        player.play();
        // A data source cannot be changed while playing.
        assertFalse(player.setDataSource(pcm, 0, 16000));
        hold.countDown();
        waitFor(() -> heard.size() == 2);
        assertEquals(Arrays.asList("false|Not Loaded|true", "true||true"), heard);
    }
}
