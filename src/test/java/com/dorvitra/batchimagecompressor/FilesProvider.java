/*
 * Serves test images as a ContentProvider and records what the plugin writes. Every URI maps to
 * one file in the app's cache dir, so one class can act both as the picker's document provider and
 * as MediaStore. Tests create sources with the static add methods. The plugin can reach those
 * files through query, getType and openFile, and can save through insert, openFile in a write mode
 * and update, which leave each row's values in rows.
 */
package com.dorvitra.batchimagecompressor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;

/**
 * The device's document provider (authority images.test, where the picker's images live) and
 * MediaStore (authority media) for the tests: each row is a file, with its name and size, and the
 * values that a row was inserted or updated with.
 */
public class FilesProvider extends ContentProvider {
    static final String IMAGES = "content://images.test/";
    /**
     * Concurrent because the plugin writes rows on Capacitor's thread while the test thread reads
     * them.
     */
    final Map<Uri, ContentValues> rows = new ConcurrentHashMap<>();

    static Uri add(String name, Bitmap bitmap, int orientation) throws IOException {
        Uri uri = Uri.parse(IMAGES + name);
        try (OutputStream output = new FileOutputStream(file(uri))) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, output);
        }
        // The orientation tag is written only when it is not NORMAL, so a NORMAL source has no
        // orientation tag at all.
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface exif = new ExifInterface(file(uri).getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return uri;
    }

    static Uri add(String name, byte[] bytes) throws IOException {
        Uri uri = Uri.parse(IMAGES + name);
        Files.write(file(uri).toPath(), bytes);
        return uri;
    }

    static File file(Uri uri) {
        // The file name is the whole URI percent-encoded, so inserted rows and picker images share
        // one flat folder without clashing.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), Uri.encode(uri.toString()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // The size is the file's current length, which is 0 if it was never written.
        cursor.addRow(new Object[] { uri.getLastPathSegment(), file(uri).length() });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        return name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = uri.buildUpon().appendPath(String.valueOf(rows.size() + 1)).build();
        rows.put(row, new ContentValues(values));
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Merges into the inserted values, so a later IS_PENDING of 0 replaces the inserted one
        // while name and path stay.
        rows.get(uri).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        rows.remove(uri);
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Reading a file that was never written fails here, which is how CompressTest's missing
        // item fails; write modes create the file.
        if (mode.equals("r") && !file(uri).exists()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }
}
