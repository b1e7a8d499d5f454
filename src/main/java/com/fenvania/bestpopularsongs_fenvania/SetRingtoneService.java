package com.fenvania.bestpopularsongs_fenvania;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies the item's asset or
 * file to external storage, adds it to the MediaStore and makes it the default of the given
 * RingtoneManager type. Answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String P = "com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.";
    public static final String AUDIO_ITEM = P + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = P + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = P + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = P + "RINGTONE_SET";
    public static final String ERROR = P + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(ERROR);
        try {
            File file = copyToStorage(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = new Intent(RINGTONE_SET);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        result.putExtra(AUDIO_ITEM, item);
        result.putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyToStorage(AudioItem item, String folder, int type) throws IOException {
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("no external storage: " + dir);
        }
        String name = Uri.parse(item.url).getLastPathSegment();
        File file = new File(dir, name);
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open((folder == null) || folder.isEmpty() ? item.url : folder + "/" + item.url);
        } else if (item.url.startsWith("/")) {
            in = new java.io.FileInputStream(item.url);
        } else {
            in = new URL(item.url).openStream();
        }
        try (InputStream src = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = src.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
