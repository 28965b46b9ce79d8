/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent maps the
 * requested type to a label and a public folder. addToMediaStore then opens the track through
 * openSource, inserts a flagged MediaStore entry and streams the bytes into it, and only after
 * that is the entry made the system default. Every failure reaches the caller as an IOException,
 * which becomes an error toast and the ERROR broadcast. Toasts are posted to the main looper
 * rather than shown from the worker thread.
 */
package com.mivorio.dev783800.app1072122;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: adds it to the MediaStore
 * in the public Ringtones, Notifications or Alarms folder, flagged for that use, copies the track
 * there and sets it as the default. Tells the user with a toast and answers with the local broadcast
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /** The AudioItem to use. */
    public static final String AUDIO_ITEM = "com.mivorio.dev783800.app1072122.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder, for asset items. */
    public static final String AUDIO_FOLDER = "com.mivorio.dev783800.app1072122.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.mivorio.dev783800.app1072122.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivorio.dev783800.app1072122.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev783800.app1072122.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Callers must always pass AUDIO_ITEM: a missing extra gives null here, and item.title is
        // read on both outcome paths below.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra means a ringtone, and any value other than notification or alarm
        // also gets the ringtone label and folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName;
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                typeName = getString(R.string.ringtone);
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        try {
            Uri uri = addToMediaStore(item, folder, type, directory);
            // The default is switched only after the copy has completed, so it never points at a
            // half-written entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            toast(getString(R.string.sound_set, typeName, item.title));
            // Sent through LocalBroadcastManager, so only receivers registered in this process
            // hear RINGTONE_SET or ERROR.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
        } catch (IOException e) {
            e.printStackTrace();
            toast(getString(R.string.unable_to_set_sound, typeName, item.title));
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ERROR));
        }
    }

    /** The track's data: the asset at folder/url, its cached copy as AudioService finds it, or the remote file. */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist's folder when one is given. For example,
            // folder Audio625806/playlist_3 and url tone_2.wav open
            // Audio625806/playlist_3/tone_2.wav, while a null or empty folder uses the url as it
            // is.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
            return getAssets().openFd(path).createInputStream();
        }
        String source = AudioService.getPlaySource(item);
        // A play source equal to the url means there is no local copy, so the remote file is read
        // over the network. Any other value is opened as a local file path, which lets a
        // downloaded track be used while its host is down.
        return source.equals(item.url) ? new URL(item.url).openConnection().getInputStream() : new FileInputStream(source);
    }

    /**
     * Adds a MediaStore entry flagged for the type, in the public folder of that type, and copies
     * the track into it. An entry whose copy fails is removed again.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type, String directory) throws IOException {
        InputStream in = openSource(item, folder);
        try {
            // The entry's file name is the url's last path segment, e.g. tone_2.wav. Its extension
            // also drives the MIME type guess, which gives null for an extension it does not know.
            String fileName = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            // For the three known types exactly one of the three use flags is true, and IS_MUSIC
            // is always cleared.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // From Android 10 on, the entry is placed by RELATIVE_PATH and MediaStore picks the
            // actual file; older versions need the folder created and the full path given in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before Android 10 the entry names the file it is written to.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs returns false when the folder already exists; its result is not used.
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getAbsolutePath());
            }
            // A null uri means the provider did not add the row, and it is turned into an
            // IOException so the caller reports it like any other failure.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore did not add " + fileName);
            }
            try {
                OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    // Copies in 8 KB chunks until read returns -1; each write passes count, so a
                    // short final read writes only the bytes it got.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // Removes the entry whose data is incomplete before rethrowing, so a failed copy
                // leaves no broken sound behind in the MediaStore.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
            return uri;
        } finally {
            // The source is closed on every path, including a refused insert or a failed copy.
            in.close();
        }
    }

    private void toast(final String message) {
        // onHandleIntent does not run on the main thread, so the toast is posted to the main
        // looper and shown with the application context rather than the service.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
