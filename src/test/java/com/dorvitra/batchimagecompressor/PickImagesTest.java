/*
 * Checks pickImages against the document picker as Robolectric records it. The test waits for the
 * plugin's ACTION_OPEN_DOCUMENT intent, answers it with a chosen ClipData or a cancellation, and
 * reads the plugin's answer through PageBridge.
 */
package com.dorvitra.batchimagecompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickImagesTest {
    /**
     * A new instance per test, so each test starts its own app.
     */
    private final PageBridge page = new PageBridge();

    /** Calls pickImages and waits for the document picker that it opens. */
    private ShadowActivity.IntentForResult openPicker() {
        ShadowActivity activity = shadowOf(page.activity);
        // The plugin starts the picker from Capacitor's thread, so the test polls until the shadow
        // activity has recorded it.
        page.waitFor(() -> activity.peekNextStartedActivityForResult() != null);
        return activity.getNextStartedActivityForResult();
    }

    @Test
    public void pickedImagesAreReadOnceEachWithRotatedSizeSwapped() throws Exception {
        // Registered here, because only this test reads picked files through the images.test
        // authority.
        Robolectric.setupContentProvider(FilesProvider.class, "images.test");
        // NORMAL writes no orientation tag, so the result reports ORIENTATION_UNDEFINED.
        Uri wide = FilesProvider.add("wide.png", Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), ExifInterface.ORIENTATION_NORMAL);
        // A 60x40 image tagged ROTATE_90 is reported as 40x60 with orientation 6.
        Uri rotated = FilesProvider.add("rotated.jpg", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888), ExifInterface.ORIENTATION_ROTATE_90);
        // getType reports text/plain for this name, and the bytes are not an image.
        Uri text = FilesProvider.add("notes.txt", "not an image".getBytes());

        String pick = page.call("pickImages", "{}");
        ShadowActivity.IntentForResult picker = openPicker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // Four picks, with wide twice and one text file; only wide and rotated come back, once
        // each, in the order first picked.
        ClipData clip = ClipData.newRawUri("images", wide);
        clip.addItem(new ClipData.Item(rotated));
        clip.addItem(new ClipData.Item(wide));
        clip.addItem(new ClipData.Item(text));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Delivers the picker's result to the activity as the system would.
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);

        JSObject result = page.resolved(pick);
        assertFalse(result.getBoolean("limited"));
        JSONArray files = result.getJSONArray("files");
        assertEquals(2, files.length());
        // size matches the source file's length.
        assertFile(files.getJSONObject(0), wide, "wide.png", FilesProvider.file(wide).length(), 30, 20, ExifInterface.ORIENTATION_UNDEFINED, "image/png");
        assertFile(files.getJSONObject(1), rotated, "rotated.jpg", FilesProvider.file(rotated).length(), 40, 60, 6, "image/jpeg");
    }

    private static void assertFile(JSONObject file, Uri uri, String name, long size, int width, int height, int orientation, String mimeType) throws Exception {
        assertEquals(uri.toString(), file.getString("uri"));
        assertEquals(name, file.getString("name"));
        assertEquals(size, file.getLong("size"));
        assertEquals(width, file.getInt("width"));
        assertEquals(height, file.getInt("height"));
        assertEquals(orientation, file.getInt("orientation"));
        assertEquals(mimeType, file.getString("mimeType"));
    }

    @Test
    public void cancelledPickerRejects() {
        String pick = page.call("pickImages", "{}");
        // A cancelled picker returns RESULT_CANCELED with no data.
        shadowOf(page.activity).receiveResult(openPicker().intent, Activity.RESULT_CANCELED, null);
        assertEquals("已取消选择", page.rejected(pick));
    }
}
