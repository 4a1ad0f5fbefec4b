/*
 * Implements a Capacitor plugin that lets the web layer pick up to 100 images, compress them one
 * at a time to JPEG or WebP, and save copies into a public pictures album; the source images are
 * only read. pickImages opens the system document picker and returns each readable image's name,
 * size, orientation-corrected dimensions and EXIF orientation, and the web side passes those
 * records back to compress. compress resolves at once, then runs a chain of single-item tasks on
 * the bridge executor. Each task decodes, orients, resizes, encodes to a cache file and copies
 * into media storage before scheduling the next. Progress, per-item results, failures, completion
 * and cancellation reach JavaScript only as listener events, and the batch fields are shared state
 * gated by the activeBatch and cancelRequested flags.
 */
package com.dorvitra.batchimagecompressor;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原生批量图片压缩器。
 *
 * 原图保持不变；队列启动后逐张顺序压缩，避免一次性解码
 * 大批量图片导致内存峰值过高。
 */
@CapacitorPlugin(
    name = "BatchImageCompressor",
    permissions = {
        @Permission(alias = "storage", strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
    }
)
public class BatchImageCompressorPlugin extends Plugin {
    // Caps both the picker result and the compression queue; selections beyond it are dropped
    // silently rather than rejected.
    private static final int MAX_SELECTION = 100;
    // Upper bound on output area in pixels, applied in targetDimensions after the long-edge limit,
    // so even the original-size option is shrunk when an image exceeds it.
    private static final long MAX_OUTPUT_PIXELS = 20_000_000L;
    // Album folder used as the save location under Pictures and also in the path text sent with
    // batchComplete.
    private static final String ALBUM_NAME = "图片压缩助手";

    // Queue for the current run; rebuilt by beginCompression and read by currentIndex from the
    // worker chain.
    private final List<BatchItem> batchItems = new ArrayList<>();
    // Saved output URIs of the latest batch; cleared only when a new batch starts, so shareResults
    // still sees items saved before a cancel or a failure.
    private final ArrayList<Uri> resultUris = new ArrayList<>();

    // Volatile because plugin calls read them on one thread while worker tasks write them on
    // another; activeBatch blocks picking and a second compress, and cancelRequested is polled at
    // checkpoints.
    private volatile boolean activeBatch;
    private volatile boolean cancelRequested;
    // Batch counters, reset in beginCompression and afterwards changed only by the sequential
    // worker tasks.
    private int currentIndex;
    private int succeededCount;
    private int failedCount;
    private long successfulOriginalSize;
    private long totalOutputSize;

    // Defaults only; beginCompression overwrites all three for every batch.
    private int selectedQuality = 75;
    private int selectedMaxDimension = 1920;
    private String selectedFormat = "jpeg";

    // Temporary encoded file for the item in progress; deleted before and after each item and when
    // the batch ends.
    private File workingOutput;

    // Launches the system document picker for multiple images with persistable read grants; the
    // answer comes back in pickImagesResult, and picking is refused while a batch is active.
    @PluginMethod
    public void pickImages(PluginCall call) {
        if (activeBatch) {
            call.reject("请先等待当前队列结束");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(call, intent, "pickImagesResult");
    }

    @ActivityCallback
    private void pickImagesResult(PluginCall call, ActivityResult result) {
        // Without a call there is nothing to resolve or reject.
        if (call == null) return;
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            call.reject("已取消选择");
            return;
        }

        List<Uri> uris = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Multi-select results arrive in ClipData; duplicates are skipped by URI string and
        // collection stops at MAX_SELECTION, while a single pick may arrive only through getData.
        if (data.getClipData() != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; i < clip.getItemCount() && uris.size() < MAX_SELECTION; i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null && seen.add(uri.toString())) uris.add(uri);
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }

        if (uris.isEmpty()) {
            call.reject("未选择图片");
            return;
        }

        // Tries to keep read access across restarts, since compress reads the same URIs later;
        // providers that grant only temporary access throw here, and that is ignored.
        for (Uri uri : uris) {
            try {
                getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
                // 部分图库临时授权即可。
            }
        }

        // Each image is opened twice for metadata, so the reads run on the bridge executor rather
        // than in the result callback.
        getBridge().execute(() -> {
            JSArray files = new JSArray();
            for (Uri uri : uris) {
                JSObject item = readImageInfo(uri);
                if (item != null) files.put(item);
            }
            // Unreadable images are dropped; the call is rejected only when none remain.
            if (files.length() == 0) {
                call.reject("选中的文件中没有可读取的图片");
                return;
            }
            JSObject response = new JSObject();
            response.put("files", files);
            // True whenever the cap was reached, which includes a pick of exactly 100 images.
            response.put("limited", uris.size() >= MAX_SELECTION);
            call.resolve(response);
        });
    }

    // Returns null for anything that cannot be opened or whose header gives no size, which filters
    // out non-images. Name and size come from the provider query with fallbacks image and 0; width
    // and height come from a bounds-only decode and are swapped for rotated orientations, so a
    // 4000x3000 image tagged ROTATE_90 is reported as 3000x4000.
    private JSObject readImageInfo(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        String name = "image";
        long size = 0L;
        try (Cursor cursor = resolver.query(uri, new String[] {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE
        }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0) name = cursor.getString(nameIndex);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex);
            }
        } catch (Exception ignored) {
            // 某些内容提供器不支持查询，后续打开时再兜底。
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the header dimensions without allocating pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        } catch (Exception error) {
            return null;
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        int orientation = readOrientation(uri);
        int displayWidth = bounds.outWidth;
        int displayHeight = bounds.outHeight;
        if (swapsDimensions(orientation)) {
            int value = displayWidth;
            displayWidth = displayHeight;
            displayHeight = value;
        }

        JSObject item = new JSObject();
        item.put("uri", uri.toString());
        item.put("name", name != null ? name : "image");
        item.put("size", size);
        item.put("width", displayWidth);
        item.put("height", displayHeight);
        item.put("orientation", orientation);
        item.put("mimeType", resolver.getType(uri));
        return item;
    }

    // Opens a fresh stream because the bounds decode closed its own; any failure or missing tag
    // counts as normal orientation.
    private int readOrientation(Uri uri) {
        try (InputStream stream = getContext().getContentResolver().openInputStream(uri)) {
            if (stream == null) return ExifInterface.ORIENTATION_NORMAL;
            ExifInterface exif = new ExifInterface(stream);
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception ignored) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    // Entry point taking the items array from pickImages plus quality, maxDimension and format.
    // Below Android 10 it first requests the legacy storage permission and continues in
    // storagePermissionCallback.
    @PluginMethod
    public void compress(PluginCall call) {
        if (activeBatch) {
            call.reject("已有压缩队列正在运行");
            return;
        }
        JSArray items = call.getArray("items");
        if (items == null || items.length() == 0) {
            call.reject("请先选择图片");
            return;
        }
        // Android 9 及以下直接写入公共图片目录需要传统存储写入权限。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            && getPermissionState("storage") != PermissionState.GRANTED) {
            requestPermissionForAlias("storage", call, "storagePermissionCallback");
            return;
        }
        beginCompression(call);
    }

    @PermissionCallback
    private void storagePermissionCallback(PluginCall call) {
        if (getPermissionState("storage") != PermissionState.GRANTED) {
            call.reject("未获得存储权限");
            return;
        }
        beginCompression(call);
    }

    // Builds the queue, normalizes options and resets counters, then resolves the call immediately
    // with the queue size; every later outcome is reported through events. Entries without a uri
    // are skipped, at most MAX_SELECTION are taken, and a malformed entry rejects the whole call.
    private void beginCompression(PluginCall call) {
        JSArray items = call.getArray("items");
        batchItems.clear();
        try {
            for (int i = 0; i < items.length() && batchItems.size() < MAX_SELECTION; i++) {
                JSONObject raw = items.getJSONObject(i);
                String uriText = raw.optString("uri", "");
                if (uriText.isEmpty()) continue;
                BatchItem item = new BatchItem();
                item.uri = Uri.parse(uriText);
                item.name = raw.optString("name", "image");
                item.size = raw.optLong("size", 0);
                // Width and height are expected as displayed, after EXIF rotation, matching what
                // readImageInfo returns.
                item.width = raw.optInt("width", 0);
                item.height = raw.optInt("height", 0);
                item.orientation = raw.optInt("orientation", ExifInterface.ORIENTATION_NORMAL);
                batchItems.add(item);
            }
        } catch (JSONException error) {
            call.reject("图片队列数据无效", error);
            return;
        }
        if (batchItems.isEmpty()) {
            call.reject("图片队列为空");
            return;
        }

        // Quality clamps to 30..95, so 10 becomes 30 and 100 becomes 95.
        selectedQuality = Math.max(30, Math.min(95, call.getInt("quality", 75)));
        String maxDimension = call.getString("maxDimension", "1920");
        // original maps to 0, meaning no long-edge limit; otherwise only 1280 and 2560 are
        // accepted and anything else falls back to 1920.
        selectedMaxDimension = "original".equals(maxDimension) ? 0 : safeDimension(maxDimension);
        // Any format other than webp, including unknown values, yields jpeg.
        selectedFormat = "webp".equals(call.getString("format", "jpeg")) ? "webp" : "jpeg";
        currentIndex = 0;
        succeededCount = 0;
        failedCount = 0;
        successfulOriginalSize = 0;
        totalOutputSize = 0;
        resultUris.clear();
        cancelRequested = false;
        // The flags are set last, just before the call resolves and the first task is queued.
        activeBatch = true;

        JSObject response = new JSObject();
        response.put("started", true);
        response.put("total", batchItems.size());
        call.resolve(response);
        scheduleNext();
    }

    private int safeDimension(String value) {
        if ("1280".equals(value)) return 1280;
        if ("2560".equals(value)) return 2560;
        return 1920;
    }

    // Each item runs as its own executor task, so processNext never recurses; a finished item
    // hands control on by posting a new task.
    private void scheduleNext() {
        getBridge().execute(this::processNext);
    }

    // Handles exactly one queue item per call: it checks cancel and end of queue first, then
    // decodes, flattens alpha for JPEG, encodes to a cache file, saves it and emits itemComplete.
    // Progress is reported at 5, 48, 70 and 92 percent of the item. An exception or out-of-memory
    // error becomes itemFailed and the chain continues, unless cancel was requested, in which case
    // the batch ends as cancelled.
    private void processNext() {
        if (cancelRequested) {
            finishCancelled();
            return;
        }
        if (currentIndex >= batchItems.size()) {
            finishBatch();
            return;
        }

        BatchItem item = batchItems.get(currentIndex);
        Bitmap bitmap = null;
        try {
            // Drops any leftover temp file before starting.
            cleanWorkingOutput();
            notifyProgress(item, 5, "正在读取图片…");

            bitmap = decodeAndTransform(item);
            // decodeStream returns null for unsupported data; this turns it into a per-item
            // failure.
            if (bitmap == null) throw new IllegalStateException("图片格式不受支持");
            // First cancel checkpoint, right after decoding.
            if (cancelRequested) {
                bitmap.recycle();
                finishCancelled();
                return;
            }
            notifyProgress(item, 48, "正在调整尺寸…");

            int outputWidth = bitmap.getWidth();
            int outputHeight = bitmap.getHeight();
            // JPEG has no alpha channel, so transparent areas are composited onto white before
            // encoding.
            if ("jpeg".equals(selectedFormat) && bitmap.hasAlpha()) {
                Bitmap flattened = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(flattened);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bitmap, 0, 0, null);
                bitmap.recycle();
                bitmap = flattened;
            }

            notifyProgress(item, 70, "正在压缩画质…");
            String extension = "webp".equals(selectedFormat) ? ".webp" : ".jpg";
            // Encoded bytes go to a cache file first so the output size is known before anything
            // reaches public storage.
            workingOutput = File.createTempFile("batch_image_output_", extension, getContext().getCacheDir());
            try (OutputStream output = new FileOutputStream(workingOutput)) {
                if (!bitmap.compress(compressFormat(), selectedQuality, output)) throw new IllegalStateException("图片编码失败");
                output.flush();
            }
            bitmap.recycle();
            bitmap = null;
            // Second cancel checkpoint, before anything is written to the album.
            if (cancelRequested) {
                finishCancelled();
                return;
            }

            notifyProgress(item, 92, "正在保存结果…");
            long outputSize = workingOutput.length();
            String outputName = baseName(item.name) + "_compressed" + extension;
            Uri saved = saveOutput(workingOutput, outputName);
            resultUris.add(saved);
            succeededCount++;
            // Original size is summed only for successes, so batchComplete compares input and
            // output of the same images.
            successfulOriginalSize += item.size;
            totalOutputSize += outputSize;

            JSObject event = new JSObject();
            event.put("index", currentIndex);
            event.put("name", outputName);
            event.put("size", outputSize);
            event.put("width", outputWidth);
            event.put("height", outputHeight);
            event.put("uri", saved.toString());
            notifyListeners("itemComplete", event, true);

            currentIndex++;
            cleanWorkingOutput();
            scheduleNext();
        } catch (OutOfMemoryError error) {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            failCurrent("图片过大，设备内存不足");
        } catch (Exception error) {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            // The cancel check inside copyStream throws, so a cancel during saving lands here and
            // ends the batch as cancelled instead of failing the item.
            if (cancelRequested) {
                finishCancelled();
            } else {
                failCurrent(error.getMessage() == null ? "图片压缩失败" : error.getMessage());
            }
        }
    }

    // Decodes with the largest power-of-two sample size that keeps the long edge at or above the
    // target, applies EXIF orientation, then scales exactly to the target. With a 1920 limit,
    // 4000x3000 targets 1920x1440; 4000/2 = 2000 still reaches 1920 but 4000/4 = 1000 does not, so
    // sampleSize is 2 and the roughly 2000x1500 decode is scaled to 1920x1440.
    private Bitmap decodeAndTransform(BatchItem item) throws Exception {
        // Missing dimensions become 1, which keeps sampleSize at 1; the real target is then
        // computed from the decoded bitmap.
        int sourceWidth = Math.max(1, item.width);
        int sourceHeight = Math.max(1, item.height);
        int[] target = targetDimensions(sourceWidth, sourceHeight);
        int sampleSize = 1;
        int sourceMax = Math.max(sourceWidth, sourceHeight);
        int targetMax = Math.max(target[0], target[1]);
        while (sourceMax / (sampleSize * 2) >= targetMax) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;

        Bitmap decoded;
        try (InputStream stream = getContext().getContentResolver().openInputStream(item.uri)) {
            if (stream == null) throw new IllegalStateException("无法打开源图片");
            decoded = BitmapFactory.decodeStream(stream, null, options);
        }
        if (decoded == null) return null;

        Bitmap oriented = applyOrientation(decoded, item.orientation);
        // applyOrientation returns the same bitmap for normal orientation, and that one must not
        // be recycled.
        if (oriented != decoded) decoded.recycle();
        // Recomputed from the actual oriented bitmap because sampling gives only approximate sizes
        // and the passed dimensions may differ.
        target = targetDimensions(oriented.getWidth(), oriented.getHeight());
        if (oriented.getWidth() == target[0] && oriented.getHeight() == target[1]) {
            return oriented;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(oriented, target[0], target[1], true);
        if (scaled != oriented) oriented.recycle();
        return scaled;
    }

    // The scale is the smaller of the long-edge limit and the pixel-area limit, with each side
    // rounded and kept at least 1. With original size and 8000x6000, 48,000,000 pixels exceed
    // 20,000,000, so scale is sqrt(20/48) ≈ 0.6455 and the result is 5164x3873.
    private int[] targetDimensions(int width, int height) {
        int longEdge = Math.max(width, height);
        double scale = 1.0;
        if (selectedMaxDimension > 0 && longEdge > selectedMaxDimension) {
            scale = (double) selectedMaxDimension / longEdge;
        }
        long originalPixels = (long) width * height;
        // The area test uses the already-scaled size, so the area cap only tightens the long-edge
        // result.
        if (originalPixels > 0 && originalPixels * scale * scale > MAX_OUTPUT_PIXELS) {
            scale = Math.min(scale, Math.sqrt((double) MAX_OUTPUT_PIXELS / originalPixels));
        }
        return new int[] {
            Math.max(1, (int) Math.round(width * scale)),
            Math.max(1, (int) Math.round(height * scale))
        };
    }

    // Maps each EXIF orientation to a rotate or mirror matrix; transpose and transverse are a
    // quarter turn followed by a horizontal flip. Normal and unknown values return the input
    // bitmap itself.
    private Bitmap applyOrientation(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // WEBP_LOSSY exists from Android 11; older versions use the earlier WEBP constant.
    private Bitmap.CompressFormat compressFormat() {
        if (!"webp".equals(selectedFormat)) return Bitmap.CompressFormat.JPEG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Bitmap.CompressFormat.WEBP_LOSSY;
        return Bitmap.CompressFormat.WEBP;
    }

    // Reports the current item as failed, counts it, advances the index and schedules the next
    // task, so one bad image does not stop the batch. The name is empty if the index is already
    // past the queue.
    private void failCurrent(String message) {
        JSObject event = new JSObject();
        event.put("index", currentIndex);
        event.put("name", currentIndex < batchItems.size() ? batchItems.get(currentIndex).name : "");
        event.put("message", message);
        notifyListeners("itemFailed", event, true);
        failedCount++;
        currentIndex++;
        cleanWorkingOutput();
        scheduleNext();
    }

    // overallProgress stays at or below 99 during the run, so this event is the completion signal
    // and carries the totals.
    private void finishBatch() {
        activeBatch = false;
        cleanWorkingOutput();
        JSObject event = new JSObject();
        event.put("succeeded", succeededCount);
        event.put("failed", failedCount);
        event.put("originalSize", successfulOriginalSize);
        event.put("outputSize", totalOutputSize);
        event.put("path", "图片 / " + ALBUM_NAME);
        notifyListeners("batchComplete", event, true);
    }

    // Already saved results stay in resultUris and in the album.
    private void finishCancelled() {
        activeBatch = false;
        cleanWorkingOutput();
        JSObject event = new JSObject();
        event.put("cancelled", true);
        notifyListeners("batchCancelled", event, true);
    }

    // Only raises the flag and resolves; the worker notices it at its next checkpoint or while
    // copying and then emits batchCancelled. With no batch running, the flag stays set until the
    // next beginCompression clears it.
    @PluginMethod
    public void cancel(PluginCall call) {
        cancelRequested = true;
        call.resolve();
    }

    // Shares the saved outputs of the latest batch: one URI through ACTION_SEND, several through
    // ACTION_SEND_MULTIPLE.
    @PluginMethod
    public void shareResults(PluginCall call) {
        if (resultUris.isEmpty()) {
            call.reject("没有可分享的压缩结果");
            return;
        }
        Intent intent = new Intent(resultUris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        if (resultUris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, resultUris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, resultUris);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "分享压缩图片");
        // The chooser is started through getContext(), so the new-task flag covers the case where
        // that context is not an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(chooser);
        call.resolve();
    }

    // Copies the temp file into Pictures/ALBUM_NAME and returns a URI for sharing. From Android 10
    // it inserts a MediaStore row marked pending, writes through the resolver and then clears the
    // pending flag, deleting the row if copying fails; below that it writes a uniquely named file
    // directly, requests a media scan and returns a FileProvider URI.
    private Uri saveOutput(File source, String displayName) throws Exception {
        String mimeType = "webp".equals(selectedFormat) ? "image/webp" : "image/jpeg";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + ALBUM_NAME);
            // Pending keeps the entry hidden from other apps until the copy is complete.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (imageUri == null) throw new IllegalStateException("媒体存储不可用");
            try (InputStream input = new FileInputStream(source); OutputStream output = resolver.openOutputStream(imageUri)) {
                if (output == null) throw new IllegalStateException("无法写入图片文件");
                copyStream(input, output);
            } catch (Exception error) {
                resolver.delete(imageUri, null, null);
                throw error;
            }
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(imageUri, values, null, null);
            return imageUri;
        }

        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM_NAME);
        if (!pictures.exists() && !pictures.mkdirs()) throw new IllegalStateException("无法创建输出目录");
        File target = uniqueFile(pictures, displayName);
        try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(target)) {
            copyStream(input, output);
        } catch (Exception error) {
            target.delete();
            throw error;
        }
        MediaScannerConnection.scanFile(getContext(), new String[] { target.getAbsolutePath() }, new String[] { mimeType }, null);
        // The authority is the package name plus .fileprovider, so sharing relies on a provider
        // registered under that authority.
        return FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", target);
    }

    // Copies in 1 MiB chunks and checks cancel before each write, throwing so the caller deletes
    // the partial output.
    private void copyStream(InputStream input, OutputStream output) throws Exception {
        byte[] buffer = new byte[1024 * 1024];
        int length;
        while ((length = input.read(buffer)) != -1) {
            if (cancelRequested) throw new IllegalStateException("任务已取消");
            output.write(buffer, 0, length);
        }
        output.flush();
    }

    // Overall percent counts finished items plus the fraction of the current one: index 2 of 10 at
    // item step 70 gives (2 + 0.7) * 100 / 10 = 27. The divisor is kept at least 1.
    private void notifyProgress(BatchItem item, double itemProgress, String message) {
        double overall = ((currentIndex + itemProgress / 100.0) * 100.0) / Math.max(1, batchItems.size());
        JSObject event = new JSObject();
        event.put("index", currentIndex);
        event.put("total", batchItems.size());
        event.put("name", item.name);
        event.put("itemProgress", itemProgress);
        event.put("overallProgress", Math.min(99, overall));
        event.put("message", message);
        notifyListeners("compressionProgress", event, true);
    }

    // Deletes the current temp file if it exists and forgets it, so repeated calls do nothing
    // further.
    private synchronized void cleanWorkingOutput() {
        if (workingOutput != null && workingOutput.exists()) workingOutput.delete();
        workingOutput = null;
    }

    // Appends _2, _3 and so on before the extension until the name is free, so a_compressed.jpg is
    // followed by a_compressed_2.jpg. A leading dot is not treated as an extension separator.
    private File uniqueFile(File directory, String fileName) {
        File candidate = new File(directory, fileName);
        int dot = fileName.lastIndexOf('.');
        String name = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        int index = 2;
        while (candidate.exists()) {
            candidate = new File(directory, name + "_" + index + extension);
            index++;
        }
        return candidate;
    }

    // Replaces characters not allowed in file names with underscores and drops the last extension,
    // so my:trip.photo.png becomes my_trip.photo; a null name becomes image.
    private String baseName(String fileName) {
        String name = fileName == null ? "image" : fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    // True for the four orientations that include a quarter turn, which swap displayed width and
    // height.
    private boolean swapsDimensions(int orientation) {
        return orientation == ExifInterface.ORIENTATION_ROTATE_90
            || orientation == ExifInterface.ORIENTATION_ROTATE_270
            || orientation == ExifInterface.ORIENTATION_TRANSPOSE
            || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
    }

    // One queue entry as sent back by JavaScript; its dimensions are the displayed ones, and the
    // orientation is still applied to the pixels during decoding.
    private static class BatchItem {
        Uri uri;
        String name;
        long size;
        int width;
        int height;
        int orientation;
    }
}
