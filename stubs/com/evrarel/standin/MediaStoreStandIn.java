// Stand-in for the device's media store, which Robolectric does not have: the MediaStore provider
// (authority "media": the external Images and Video tables) and the media scanner's
// ACTION_MEDIA_SCANNER_SCAN_FILE. Rows live in an in-memory SQLite database, filled on first use
// with the image and video files of the external storage and kept up by scan broadcasts. As in the
// device's one files table, an _id is never shared by an image and a video.
package com.evrarel.standin;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public class MediaStoreStandIn extends ContentProvider {

    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final int VIDEO = 3;
    private static final int VIDEO_ID = 4;

    private static final String[] MIME_TYPES = {
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
            "webp", "image/webp", "bmp", "image/bmp", "heic", "image/heic",
            "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "webm", "video/webm",
            "mkv", "video/x-matroska", "mov", "video/quicktime", "avi", "video/avi"};

    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _size INTEGER, "
            + "_display_name TEXT, title TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER, "
            + "datetaken INTEGER, bucket_display_name TEXT, orientation INTEGER, duration INTEGER, "
            + "description TEXT, isprivate INTEGER, longitude DOUBLE, mini_thumb_magic INTEGER)";

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;
    private boolean scanned;
    private long lastId;

    /**
     * Makes the provider for authority "media" and starts answering the scanner broadcast on the
     * context; the caller registers the returned provider with the content resolver.
     */
    public static MediaStoreStandIn install(Context context) {
        final MediaStoreStandIn provider = new MediaStoreStandIn();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        provider.attachInfo(context, info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getData() != null && intent.getData().getPath() != null) {
                    provider.scanFile(new File(intent.getData().getPath()));
                }
            }
        }, filter);
        return provider;
    }

    @Override
    public boolean onCreate() {
        matcher.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES);
        matcher.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGE_ID);
        matcher.addURI(MediaStore.AUTHORITY, "external/video/media", VIDEO);
        matcher.addURI(MediaStore.AUTHORITY, "external/video/media/#", VIDEO_ID);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images " + COLUMNS);
        db.execSQL("CREATE TABLE video " + COLUMNS);
        return true;
    }

    /**
     * Indexes the external storage once, before the first call is answered, as the device's
     * scanner has done before the app runs.
     */
    private synchronized void ready() {
        if (!scanned) {
            scanned = true;
            scanTree(Environment.getExternalStorageDirectory());
        }
    }

    private void scanTree(File dir) {
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scanTree(file);
            } else {
                scanFile(file);
            }
        }
    }

    /**
     * What the scanner does for one path: adds or refreshes the row of a media file, or drops the
     * row of a file that is gone.
     */
    synchronized void scanFile(File file) {
        ready();
        String path = file.getAbsolutePath();
        if (!file.isFile()) {
            db.delete("images", "_data = ?", new String[]{path});
            db.delete("video", "_data = ?", new String[]{path});
            return;
        }
        String mimeType = mimeType(file.getName());
        if (mimeType == null) {
            return;
        }
        boolean image = mimeType.startsWith("image/");
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_size", file.length());
        values.put("_display_name", name);
        values.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put("mime_type", mimeType);
        values.put("date_modified", file.lastModified() / 1000);
        // datetaken is the file's modification time in milliseconds, whereas the device's scanner
        // takes it from a photo's EXIF capture time when there is one.
        values.put("datetaken", file.lastModified());
        values.put("bucket_display_name", file.getParentFile().getName());
        if (image) {
            values.put("orientation", orientation(path));
        } else {
            values.put("duration", duration(path));
        }
        String table = image ? "images" : "video";
        if (db.update(table, values, "_data = ?", new String[]{path}) == 0) {
            values.put("date_added", System.currentTimeMillis() / 1000);
            values.put("_id", ++lastId);
            db.insert(table, null, values);
        }
    }

    private static String mimeType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        for (int i = 0; i < MIME_TYPES.length; i += 2) {
            if (MIME_TYPES[i].equals(extension)) {
                return MIME_TYPES[i + 1];
            }
        }
        return null;
    }

    private static int orientation(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private static Long duration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.valueOf(duration) : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private String table(Uri uri) {
        switch (matcher.match(uri)) {
            case IMAGES:
            case IMAGE_ID:
                return "images";
            case VIDEO:
            case VIDEO_ID:
                return "video";
            default:
                // Any other URI, such as audio, files or the internal volume, throws here, whereas
                // the device's MediaStore answers those.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The selection, narrowed to the row an item URI names.
     */
    private String where(Uri uri, String selection) {
        int match = matcher.match(uri);
        if (match != IMAGE_ID && match != VIDEO_ID) {
            return selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null || selection.trim().isEmpty() ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ready();
        return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    /**
     * MediaStore.scanFile ("scan_file"), which the framework also calls when an app of target
     * below 30 gives the camera a file:// EXTRA_OUTPUT: scans the path, answers its item URI.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        scanFile(new File(arg));
        Bundle out = new Bundle();
        for (Uri table : new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
            try (Cursor cursor = query(table, new String[]{"_id"}, "_data = ?", new String[]{arg}, null)) {
                if (cursor.moveToFirst()) {
                    out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(table, cursor.getLong(0)));
                }
            }
        }
        return out;
    }

    /** The file of an item URI, as an app holding the URI (the camera) opens it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case IMAGES:
                return "vnd.android.cursor.dir/image";
            case VIDEO:
                return "vnd.android.cursor.dir/video";
            default:
                try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
                    return cursor.moveToFirst() ? cursor.getString(0) : null;
                }
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ready();
        String table = table(uri);
        values = new ContentValues(values);
        // Only the given values and an _id are stored, so date_added stays empty unless passed in,
        // whereas the device's provider fills date_added itself.
        values.put("_id", ++lastId);
        long id = db.insert(table, null, values);
        if (id < 0) {
            return null;
        }
        return ContentUris.withAppendedId("images".equals(table)
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ready();
        // Only the rows go and the files named in _data stay on disk, whereas deleting an external
        // image or video row through the device's MediaStore also deletes its file.
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ready();
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }
}
