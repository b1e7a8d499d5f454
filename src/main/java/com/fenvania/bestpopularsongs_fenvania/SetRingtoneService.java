package com.fenvania.bestpopularsongs_fenvania;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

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
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // From Android 10 on, apps do not name the media store's paths: the store makes the
                // file in the type's folder and the track is copied into it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type));
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(item, folder, getContentResolver().openOutputStream(uri));
                }
            } else {
                File file = copyToStorage(item, folder, type, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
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

    private static String directoryOf(int type) {
        return type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
    }

    private File copyToStorage(AudioItem item, String folder, int type, String name) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directoryOf(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("no external storage: " + dir);
        }
        File file = new File(dir, name);
        copy(item, folder, new FileOutputStream(file));
        return file;
    }

    /** Copies the item's asset, file or web file to out, and closes out. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        try (OutputStream dst = out; InputStream src = open(item, folder)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = src.read(buffer)) > 0) {
                dst.write(buffer, 0, n);
            }
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open((folder == null) || folder.isEmpty() ? item.url : folder + "/" + item.url);
        } else if (item.url.startsWith("/")) {
            return new java.io.FileInputStream(item.url);
        }
        return new URL(item.url).openStream();
    }
}
