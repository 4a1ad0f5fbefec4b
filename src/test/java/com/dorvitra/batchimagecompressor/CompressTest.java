/*
 * Exercises the plugin's compress, cancel and shareResults methods end to end under Robolectric.
 * Calls go through PageBridge as the page would send them, and the test reads back the answers and
 * listener events that PageBridge records. Source images are real files written by
 * FilesProvider.add under the picker's authority. Saved results land in a second FilesProvider
 * registered as MediaStore, and the assertions inspect its rows and files. Each test registers its
 * listeners before calling compress, then polls the main looper with waitFor until the event that
 * ends the batch arrives, because the plugin works on Capacitor's own thread.
 */
package com.dorvitra.batchimagecompressor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompressTest {
    /**
     * The JPEG start-of-image marker, compared against the first two bytes of each saved file.
     */
    private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8 };
    /**
     * JUnit builds a new instance for each test, so each test starts its own app and sees only the
     * messages recorded for it.
     */
    private final PageBridge page = new PageBridge();
    /**
     * Registered under MediaStore's authority, so the plugin's inserts and updates land in this
     * instance's rows map, keyed by the row URIs that insert returns.
     */
    private final FilesProvider media = Robolectric.setupContentProvider(FilesProvider.class, "media");

    public CompressTest() {
        // The picker's provider keeps its state only in cache files reached through the static
        // FilesProvider.file, so this instance need not be held.
        Robolectric.setupContentProvider(FilesProvider.class, "images.test");
    }

    /**
     * Opaque blue, so these sources carry no transparency unless a test builds its own pixels.
     */
    private static Bitmap solid(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    /** A queue item as pickImages returns it. */
    private static String item(Uri uri, int width, int height, int orientation) {
        // Built by string concatenation, so it holds only for URIs and names without quotes. size
        // is the file's length at call time, which is 0 for a file that does not exist. Callers
        // pass the already-swapped size for rotated images, e.g. 40x60 with orientation 6 for a
        // 60x40 source stored with ROTATE_90.
        return "{\"uri\":\"" + uri + "\",\"name\":\"" + uri.getLastPathSegment() + "\",\"size\":" + FilesProvider.file(uri).length()
            + ",\"width\":" + width + ",\"height\":" + height + ",\"orientation\":" + orientation + "}";
    }

    private static byte[] head(File file, int length) throws Exception {
        // Reads the whole file; Arrays.copyOf pads with zeros if the file is shorter than length.
        return Arrays.copyOf(Files.readAllBytes(file.toPath()), length);
    }

    /**
     * Checks one itemComplete event against both the MediaStore row it names and the written file:
     * name, size and dimensions must agree across all of them.
     */
    private void assertSaved(JSObject event, String name, int width, int height) throws Exception {
        assertEquals(name, event.getString("name"));
        assertEquals(width, event.getInt("width"));
        assertEquals(height, event.getInt("height"));
        Uri uri = Uri.parse(event.getString("uri"));
        ContentValues row = media.rows.get(uri);
        assertEquals(name, row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures/图片压缩助手", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/jpeg", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // Insert values stay in the row and update merges into them, so 0 here means the plugin
        // finished the row after writing the file.
        assertEquals(0, (int) row.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        File file = FilesProvider.file(uri);
        assertEquals(file.length(), event.getLong("size"));
        assertArrayEquals(JPEG, head(file, 2));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the dimensions, without allocating pixels.
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // Compared as one WxH string so a failure shows both dimensions together.
        assertEquals(width + "x" + height, bounds.outWidth + "x" + bounds.outHeight);
    }

    @Test
    public void compressSavesEachImageThroughMediaStoreAndGoesOnPastAFailure() throws Exception {
        // 2600x1300 with maxDimension 1920 is scaled so the long side becomes 1920 and the short
        // side 1300*1920/2600 = 960.
        Uri large = FilesProvider.add("large.jpg", solid(2600, 1300), ExifInterface.ORIENTATION_NORMAL);
        int[] halfClear = new int[40 * 30];
        // The row width is 40, so i % 40 is the column: the left 20 columns are opaque red and the
        // right 20 are fully transparent.
        for (int i = 0; i < halfClear.length; i++) halfClear[i] = i % 40 < 20 ? Color.RED : Color.TRANSPARENT;
        Uri clear = FilesProvider.add("clear.png", Bitmap.createBitmap(halfClear, 40, 30, Bitmap.Config.ARGB_8888), ExifInterface.ORIENTATION_NORMAL);
        Uri rotated = FilesProvider.add("rotated.jpg", solid(60, 40), ExifInterface.ORIENTATION_ROTATE_90);
        // Never written, so opening it for reading throws FileNotFoundException in FilesProvider
        // and this item fails.
        Uri missing = Uri.parse(FilesProvider.IMAGES + "missing.jpg");
        // Registered before compress so every event of the batch is sent under these callback ids.
        String progress = page.listen("compressionProgress");
        String complete = page.listen("itemComplete");
        String failed = page.listen("itemFailed");
        String done = page.listen("batchComplete");

        // The failing item sits at index 2, between successes, to show the batch goes on past it.
        JSObject started = page.resolved(page.call("compress", "{\"items\":[" + item(large, 2600, 1300, 1) + "," + item(clear, 40, 30, 0) + ","
            + item(missing, 10, 10, 0) + "," + item(rotated, 40, 60, 6) + "],\"quality\":80,\"maxDimension\":\"1920\",\"format\":\"jpeg\"}"));
        assertTrue(started.getBoolean("started"));
        assertEquals(4, started.getInt("total"));
        // compress resolves as soon as the batch starts and the images are processed afterwards,
        // so the test waits for batchComplete.
        page.waitFor(() -> !page.events(done).isEmpty());

        List<JSObject> saved = page.events(complete);
        // Three of four items succeed, and their events arrive in queue order with the failed one
        // skipped.
        assertEquals(3, saved.size());
        assertSaved(saved.get(0), "large_compressed.jpg", 1920, 960);
        // A name is the source base name plus _compressed and the output format's extension, so
        // clear.png becomes clear_compressed.jpg.
        assertSaved(saved.get(1), "clear_compressed.jpg", 40, 30);
        // The rotation is applied to the pixels: the 60x40 source is saved as 40x60.
        assertSaved(saved.get(2), "rotated_compressed.jpg", 40, 60);
        Bitmap flattened = BitmapFactory.decodeFile(FilesProvider.file(Uri.parse(saved.get(1).getString("uri"))).getPath());
        // (35, 15) lies in the transparent right half. JPEG has no alpha, and the test expects
        // that area near white rather than black, with 245 leaving room for compression error.
        int wasClear = flattened.getPixel(35, 15);
        assertTrue(Integer.toHexString(wasClear), Color.red(wasClear) > 245 && Color.green(wasClear) > 245 && Color.blue(wasClear) > 245);

        List<JSObject> failures = page.events(failed);
        assertEquals(1, failures.size());
        // index is the item's position in the items array, counting from 0 and including the
        // failure.
        assertEquals(2, failures.get(0).getInt("index"));
        assertEquals("missing.jpg", failures.get(0).getString("name"));

        JSObject batch = page.events(done).get(0);
        assertEquals(3, batch.getInt("succeeded"));
        assertEquals(1, batch.getInt("failed"));
        // The missing file's length is 0, so the sum equals the three successful sources either
        // way.
        long original = FilesProvider.file(large).length() + FilesProvider.file(clear).length() + FilesProvider.file(rotated).length();
        assertEquals(original, batch.getLong("originalSize"));
        // outputSize is the sum of the saved sizes as the itemComplete events report them.
        assertEquals(saved.get(0).getLong("size") + saved.get(1).getLong("size") + saved.get(2).getLong("size"), batch.getLong("outputSize"));
        assertEquals("图片 / 图片压缩助手", batch.getString("path"));
        JSObject lastProgress = page.events(progress).get(page.events(progress).size() - 1);
        // The last progress event is for the fourth item (index 3) and reports 98 rather than 100.
        assertEquals(3, lastProgress.getInt("index"));
        assertEquals(98.0, lastProgress.getDouble("overallProgress"), 0.001);
    }

    @Test
    public void belowAndroid10TheFileIsWrittenAfterThePermissionAndSharedThroughTheFileProvider() throws Exception {
        // SDK_INT is a static field, so overwriting it makes the version checks see API 28 until
        // the finally block restores it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // On Android 9 the manifest's WRITE_EXTERNAL_STORAGE (maxSdkVersion 28) is requested.
            shadowOf(page.activity.getPackageManager()).getInternalMutablePackageInfo(page.activity.getPackageName()).requestedPermissions =
                new String[] { Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE };
            // Both the storage root and the public directory point at the app's external files
            // dir, so the saved file can be read back at a known path.
            File storage = page.activity.getExternalFilesDir(null);
            ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
            ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
            // Only the format is given; webp decides the file's extension and container.
            String items = "{\"items\":[" + item(FilesProvider.add("photo.jpg", solid(60, 40), 0), 60, 40, 0) + "],\"format\":\"webp\"}";

            // Robolectric records the permission request but does not answer it, so the test waits
            // for the request and feeds the denial back through onRequestPermissionsResult with
            // the request's own code.
            shadowOf(page.activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            String refused = page.call("compress", items);
            page.waitFor(() -> shadowOf(page.activity).getLastRequestedPermission() != null);
            ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
            page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
            assertEquals("未获得存储权限", page.rejected(refused));

            // With the permission granted, the same items are compressed and the batch runs to
            // completion.
            shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            String complete = page.listen("itemComplete");
            String done = page.listen("batchComplete");
            page.resolved(page.call("compress", items));
            page.waitFor(() -> !page.events(done).isEmpty());
            File saved = new File(storage, "Pictures/图片压缩助手/photo_compressed.webp");
            // A WebP file is a RIFF container whose bytes 8 to 11 spell WEBP.
            assertEquals("WEBP", new String(head(saved, 12), 8, 4));
            // Below Android 10 the result is reported as a FileProvider URI under the compressed
            // path, not as a MediaStore row.
            String uri = "content://com.dorvitra.batchimagecompressor.fileprovider/compressed/photo_compressed.webp";
            assertEquals(uri, page.events(complete).get(0).getString("uri"));

            // A single result is shared with ACTION_SEND and one EXTRA_STREAM, wrapped in the
            // chooser's EXTRA_INTENT.
            page.resolved(page.call("shareResults", "{}"));
            Intent send = shadowOf(page.activity.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        } finally {
            // Restored in finally so a failing assertion does not leave SDK_INT at 28 for tests
            // that run later in the same JVM.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void cancelEndsTheRunningBatch() throws Exception {
        Uri photo = FilesProvider.add("photo.jpg", solid(60, 40), 0);
        String cancelled = page.listen("batchCancelled");
        String complete = page.listen("itemComplete");
        String done = page.listen("batchComplete");

        // Capacitor runs the calls in order on its thread; held until all are queued, the batch
        // starts and the other calls arrive before its first image.
        CountDownLatch queued = new CountDownLatch(1);
        // Blocks Capacitor's thread until the latch opens, holding back every call queued after
        // it.
        page.bridge.execute(() -> {
            try {
                queued.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // Two items, so the batch still has work left when cancel is handled.
        String compress = page.call("compress", "{\"items\":[" + item(photo, 60, 40, 0) + "," + item(photo, 60, 40, 0) + "]}");
        // Rejected because the first batch is already running when this call is handled.
        String again = page.call("compress", "{\"items\":[" + item(photo, 60, 40, 0) + "]}");
        // pickImages is refused too while a queue runs.
        String pick = page.call("pickImages", "{}");
        String cancel = page.call("cancel", "{}");
        // Released only after all four calls are queued, so they are handled in the order sent.
        queued.countDown();
        page.resolved(compress);
        page.resolved(cancel);
        assertEquals("已有压缩队列正在运行", page.rejected(again));
        assertEquals("请先等待当前队列结束", page.rejected(pick));
        page.waitFor(() -> !page.events(cancelled).isEmpty());
        assertTrue(page.events(cancelled).get(0).getBoolean("cancelled"));
        // Cancel is handled before the first image finishes, so the batch ends with batchCancelled
        // instead of any itemComplete or batchComplete.
        assertTrue(page.events(complete).isEmpty());
        assertTrue(page.events(done).isEmpty());
    }

    @Test
    public void shareResultsSendsTheLastBatchsImages() throws Exception {
        Uri first = FilesProvider.add("first.jpg", solid(60, 40), 0);
        Uri second = FilesProvider.add("second.jpg", solid(40, 60), 0);
        String complete = page.listen("itemComplete");
        String done = page.listen("batchComplete");
        page.resolved(page.call("compress", "{\"items\":[" + item(first, 60, 40, 0) + "," + item(second, 40, 60, 0) + "]}"));
        page.waitFor(() -> !page.events(done).isEmpty());

        page.resolved(page.call("shareResults", "{}"));
        Intent chooser = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Several results use ACTION_SEND_MULTIPLE, with the URIs in the order the itemComplete
        // events reported them.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(Uri.parse(page.events(complete).get(0).getString("uri")), Uri.parse(page.events(complete).get(1).getString("uri"))),
            send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void callsWithoutImagesReject() {
        // Nothing has been compressed yet in this app, so there is nothing to share.
        assertEquals("没有可分享的压缩结果", page.rejected(page.call("shareResults", "{}")));
        assertEquals("请先选择图片", page.rejected(page.call("compress", "{\"items\":[]}")));
        // An empty array and an array whose only item has no uri are rejected with different
        // messages.
        assertEquals("图片队列为空", page.rejected(page.call("compress", "{\"items\":[{\"name\":\"a.jpg\"}]}")));
    }
}
