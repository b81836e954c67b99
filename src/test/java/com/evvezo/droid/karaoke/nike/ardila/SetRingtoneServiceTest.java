/*
 * Runs SetRingtoneService on the test thread with an asset track and a sound type, and checks the
 * broadcast it reports and the default sound it leaves. setAsSound registers a receiver for the
 * service's two result actions, calls onHandleIntent directly, and idles the main looper so the
 * local broadcasts are delivered before it returns the actions in order. Each test calls it once,
 * so each test has one receiver of its own.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.";
    private final Application context = RuntimeEnvironment.getApplication();

    /** Runs the intent a screen's setAsSound builds and returns the broadcast actions. */
    private List<String> setAsSound(String asset, int type) {
        List<String> actions = new ArrayList<>();
        // Only RINGTONE_SET and ERROR are collected, so the returned list holds the outcome alone,
        // in the order it was sent.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, "Tone", "", AudioItem.TrackType.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    private byte[] readAll(Uri uri) throws IOException {
        // Opening through the content resolver checks that the stored URI resolves to readable
        // content, not just that a URI was stored.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void assetBecomesTheDefaultRingtone() throws IOException {
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), setAsSound("karaoke_tone_a.wav", RingtoneManager.TYPE_RINGTONE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone must read back whole, at the 8044 bytes the test expects for both
        // tone assets.
        assertEquals(8044, readAll(ringtone).length);
        // Only the requested type changes; the default alarm stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void assetBecomesTheDefaultAlarm() throws IOException {
        setAsSound("karaoke_tone_b.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(8044, readAll(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)).length);
    }

    @Test
    public void missingAssetReportsAnErrorAndChangesNoDefault() {
        // A missing asset gives only the ERROR broadcast and leaves the notification default
        // unset.
        assertEquals(List.of(PREFIX + "ERROR"), setAsSound("missing.wav", RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
