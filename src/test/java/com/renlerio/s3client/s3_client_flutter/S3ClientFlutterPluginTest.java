/*
 * Drives S3ClientFlutterPlugin through DartSide as the engine would: each uploading test attaches
 * a plugin, sends init and setBucket through start, then uploadFiles, and reads back what the
 * plugin sends. Results are checked two ways: by the completed message, which completed() turns
 * into an id-to-aws_path map, and by the bytes that land as files under BUCKETS. Each test gets
 * its own DartSide, so received and handlers start empty. Waits go through DartSide.await, which
 * idles the main looper so transfer callbacks can run.
 */
package com.renlerio.s3client.s3_client_flutter;

import static com.renlerio.s3client.s3_client_flutter.DartSide.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plugin as the engine joins it; uploads go to the S3 stand-in that stubs/s3/run serves.
 */
@RunWith(RobolectricTestRunner.class)
public class S3ClientFlutterPluginTest {
    /**
     * One directory per bucket name; an uploaded object is read back from here as bucket/fileName.
     */
    private static final File BUCKETS = new File("stubs/s3/work/buckets");

    private final DartSide dart = new DartSide(false);

    @Test
    public void registersOnItsChannelAndUnhooksOnDetach() {
        S3ClientFlutterPlugin plugin = new S3ClientFlutterPlugin();
        FlutterPlugin.FlutterPluginBinding binding = dart.attach(plugin);

        // A handled method replies "success VALUE", and an unknown one replies notImplemented.
        assertEquals("success Android 15", dart.call("getPlatformVersion", null));
        assertEquals("notImplemented", dart.call("noSuchMethod", null));

        // Detaching has to clear the channel's handler, which DartSide.setMessageHandler does when
        // it is given null.
        plugin.onDetachedFromEngine(binding);
        assertNull(dart.handlers.get(DartSide.CHANNEL));
    }

    @Test
    public void uploadsEachFileToTheBucketOfItsType() throws Exception {
        start(DartSide.PRIVATE_KEY);
        File image = file(1000);
        File video = file(2000);
        File untyped = file(3000);

        // Entry 3 has no file_type, yet it lands in videos. FileEntry.validateType leaves its type
        // null, and setAwsFileUrl picks the video bucket for anything but IMAGE. uploadFiles
        // answers success null without waiting for the transfers.
        assertEquals("success null", upload(entry("1", image, 0), entry("2", video, 1), entry("3", untyped, null)));

        Map<Object, Object> completed = completed();
        assertEquals(url("images", image), completed.get("1"));
        assertEquals(url("videos", video), completed.get("2"));
        assertEquals(url("videos", untyped), completed.get("3"));
        assertEquals(Set.of("1", "2", "3"), sentIds("progressUpdate"));
        assertLanded("images", image);
        assertLanded("videos", video);
        assertLanded("videos", untyped);
    }

    @Test
    public void failedTransfersAreRetriedAndStillComplete() throws Exception {
        // The wrong key makes every transfer fail. The batch must still complete, with a null
        // aws_path for each id and no progressUpdate sent.
        start("wrong-private-key");
        File image = file(100);
        File video = file(100);

        upload(entry("1", image, 0), entry("2", video, 1));

        Map<Object, Object> completed = completed();
        assertEquals(Set.of("1", "2"), completed.keySet());
        assertNull(completed.get("1"));
        assertNull(completed.get("2"));
        assertTrue(sentIds("progressUpdate").isEmpty());
        assertFalse(new File(BUCKETS, "images/" + image.getName()).exists());
    }

    @Test
    public void overlappingBatchesEachCompleteWithTheirOwnEntries() throws Exception {
        start(DartSide.PRIVATE_KEY);
        File image = file(100);
        File video = file(100);

        // Both batches are sent before either completes. The two completed messages are compared
        // as a set, so their order does not matter, but neither may carry the other's entry.
        upload(entry("1", image, 0));
        upload(entry("2", video, 1));

        assertEquals(Set.of(Map.of("1", url("images", image)), Map.of("2", url("videos", video))),
                Set.of(completed(), completed()));
    }

    @Test
    public void anEntryWithAnEmptyPathIsReportedWithTheRest() throws Exception {
        start(DartSide.PRIVATE_KEY);
        File image = file(100);

        // The empty file_path is accepted, yet entry 2 completes with a null aws_path while entry
        // 1 still uploads.
        upload(entry("1", image, 0), map("id", "2", "file_path", "", "file_type", 0, "file_name", "none"));

        Map<Object, Object> completed = completed();
        assertEquals(url("images", image), completed.get("1"));
        assertTrue(completed.containsKey("2"));
        assertNull(completed.get("2"));
        assertLanded("images", image);
    }

    @Test
    public void cancelAllRequestAnswersAndStopsTheUpload() throws Exception {
        start(DartSide.PRIVATE_KEY);
        // This file is large enough that the transfer is still running when the cancel is sent.
        File video = file(8_000_000);

        upload(entry("1", video, 1));
        // cancel once the parts are under way: before that, the SDK can lose the cancel (see README)
        for (int i = 0; i < 500 && !String.join("/", new File(BUCKETS, "videos").list())
                .contains(video.getName() + "-1-"); i++) {
            // Polls at most 500 times at 10 ms, about 5 s, for a name containing the file's name
            // followed by -1-. It cancels anyway if none appears.
            Thread.sleep(10);
        }
        assertEquals("success null", dart.call("cancelAllRequest", null));

        // After the cancel, no completed arrives within 5 s and no object is assembled in the
        // bucket.
        assertNull(dart.await("completed", 5000));
        assertFalse(new File(BUCKETS, "videos/" + video.getName()).exists());
    }

    @Test
    public void badUploadArgumentsAnswerAnErrorAndSendNothing() throws Exception {
        start(DartSide.PRIVATE_KEY);

        // A call with no data key still answers success null.
        assertEquals("success null", dart.call("uploadFiles", map()));
        // A file_type given as the String "0" rather than an Integer is rejected.
        assertEquals("error unchecked parameters", upload(entry("1", file(10), "0")));
        // An entry without file_path is rejected the same way.
        assertEquals("error unchecked parameters", upload(map("id", "2", "file_type", 0, "file_name", "none")));

        // None of the three calls sends anything back: no completed arrives in 2 s and received
        // stays empty.
        assertNull(dart.await("completed", 2000));
        assertTrue(dart.received.isEmpty());
    }

    /**
     * Sends init, then setBucket. The bucket names images and videos match url() and the
     * directories under BUCKETS.
     */
    private void start(String privateKey) {
        dart.attach(new S3ClientFlutterPlugin());
        dart.call("init", map("access_key", DartSide.ACCESS_KEY, "private_key", privateKey));
        dart.call("setBucket", map("bucket_image", "images", "bucket_video", "videos"));
    }

    @SafeVarargs
    private String upload(HashMap<String, Object>... entries) {
        // The entries go in an ArrayList under the data key, the same shape FlutterHostExample
        // sends.
        return dart.call("uploadFiles", map("data", new ArrayList<>(Arrays.asList(entries))));
    }

    /**
     * type is an Object so tests can pass null or a wrongly typed value.
     */
    private static HashMap<String, Object> entry(String id, File file, Object type) {
        return map("id", id, "file_path", file.getPath(), "file_type", type, "file_name", file.getName());
    }

    // random bytes, under a name unique to the run since the buckets outlive it
    static File file(int size) throws Exception {
        // createTempFile gives a new name on each call, so an object left by an earlier run is
        // never mistaken for this one.
        File file = File.createTempFile("upload-", ".bin");
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    // each id of the awaited completed, with its aws_path
    @SuppressWarnings("unchecked")
    private Map<Object, Object> completed() throws Exception {
        // If no completed arrives within 60 s, list is null and the loop throws
        // NullPointerException, failing the test.
        List<Map<String, Object>> list = (List<Map<String, Object>>) dart.await("completed", 60_000);
        Map<Object, Object> byId = new HashMap<>();
        for (Map<String, Object> item : list) {
            // If an id is repeated, only its last aws_path is kept.
            byId.put(item.get("id"), item.get("aws_path"));
        }
        return byId;
    }

    /**
     * Reads only what is still in received; await removes each call it returns.
     */
    private Set<Object> sentIds(String method) {
        Set<Object> ids = new HashSet<>();
        for (MethodCall call : dart.received) {
            if (call.method.equals(method)) {
                ids.add(((Map<?, ?>) call.arguments).get("id"));
            }
        }
        return ids;
    }

    /**
     * Must produce the same string as FileEntry.setAwsFileUrl, including the fixed region.
     */
    private static String url(String bucket, File file) {
        return "https://" + bucket + ".s3.ap-southeast-1.amazonaws.com/" + file.getName();
    }

    private static void assertLanded(String bucket, File file) throws Exception {
        // Compares the whole contents byte for byte; readAllBytes throws NoSuchFileException if
        // the object never landed.
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(new File(BUCKETS, bucket + "/" + file.getName()).toPath()));
    }
}
