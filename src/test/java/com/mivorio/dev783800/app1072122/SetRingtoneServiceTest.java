/*
 * Tests SetRingtoneService by starting it the way the screens do, then running onHandleIntent on a
 * freshly built instance and idling the main looper so local broadcasts and toasts arrive. A
 * receiver registered before each test records the RINGTONE_SET and ERROR actions in the order
 * they come. One test sets an asset as the ringtone, the notification sound and the alarm sound in
 * turn and checks each default's media entry; the other checks that an asset that cannot be copied
 * yields only an error and no default.
 */
package com.mivorio.dev783800.app1072122;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * One action per handled request, in order, so answers.get(i) is the answer to the i-th
     * request.
     */
    private final List<String> answers = new ArrayList<>();
    private Context context;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as the screens do and runs the request. */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        // The asset folder the item's file name is looked up in.
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio625806");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        context.startService(intent);
        // Takes the intent that startService queued; onHandleIntent then runs on the test thread,
        // so the work is done when it returns.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
        // Local broadcasts reach the receiver only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetBecomesTheDefaultOfEachType() throws Exception {
        AudioItem item = new AudioItem("tone1.wav", "Tone 1", "", AudioItem.Source.ASSET);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            setSound(item, types[i]);
            assertEquals(SetRingtoneService.RINGTONE_SET, answers.get(i));
            Uri entry = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            Cursor cursor = context.getContentResolver().query(entry, flags, null, null, null);
            assertTrue(cursor.moveToFirst());
            for (int j = 0; j < flags.length; j++) {
                // Only the flag for its own type is set: for the notification request (i = 1) that
                // gives IS_RINGTONE 0, IS_NOTIFICATION 1 and IS_ALARM 0.
                assertEquals(flags[j], i == j ? 1 : 0, cursor.getInt(j));
            }
            cursor.close();
            InputStream copy = context.getContentResolver().openInputStream(entry);
            int length = 0;
            while (copy.read() != -1) {
                length++;
            }
            // The copy must hold all 8044 bytes, counted one read at a time.
            assertEquals(8044, length);
            copy.close();
        }
        // The alarm request comes last, so its toast is the latest.
        assertEquals("Alarm sound set to Tone 1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anItemThatCannotBeCopiedIsAnError() {
        setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_ALARM);
        // Exactly one answer, and an error, with no RINGTONE_SET before it.
        assertEquals(1, answers.size());
        assertEquals(SetRingtoneService.ERROR, answers.get(0));
        // No alarm default is left behind by the failed copy.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertEquals("Alarm sound not set to Missing", ShadowToast.getTextOfLatestToast());
    }
}
