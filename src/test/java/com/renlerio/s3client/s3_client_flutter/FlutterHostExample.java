package com.renlerio.s3client.s3_client_flutter;

import static com.renlerio.s3client.s3_client_flutter.DartSide.map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Flutter engine's part and no more. It attaches the plugin, sends init,
 * setBucket and uploadFiles (then cancelAllRequest when asked), prints every reply and every
 * message the plugin sends, waits for completed, and detaches. See the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {
    @Test
    public void run() throws Exception {
        ArrayList<Object> data = new ArrayList<>();
        // The "upload" property is required; without it this throws NullPointerException. It holds
        // comma-separated path:type items.
        for (String item : System.getProperty("upload").split(",")) {
            // lastIndexOf lets the path itself hold colons. An item with no colon makes
            // substring(0, -1) throw, and a non-integer type throws NumberFormatException.
            int colon = item.lastIndexOf(':');
            File file = new File(item.substring(0, colon));
            // Ids are 1-based positions, as strings.
            data.add(map("id", String.valueOf(data.size() + 1), "file_path", file.getPath(),
                    "file_type", Integer.valueOf(item.substring(colon + 1)), "file_name", file.getName()));
        }

        DartSide dart = new DartSide(true);
        S3ClientFlutterPlugin plugin = new S3ClientFlutterPlugin();
        FlutterPlugin.FlutterPluginBinding binding = dart.attach(plugin);
        dart.call("init", map("access_key", System.getProperty("access_key", DartSide.ACCESS_KEY),
                "private_key", System.getProperty("private_key", DartSide.PRIVATE_KEY)));
        dart.call("setBucket", map("bucket_image", System.getProperty("bucket_image", "images"),
                "bucket_video", System.getProperty("bucket_video", "videos")));
        dart.call("uploadFiles", map("data", data));
        // Boolean.getBoolean is true only when the system property "cancel" is "true".
        if (Boolean.getBoolean("cancel")) {
            Thread.sleep(300); // a moment after, as a user would: see the README on an earlier cancel
            dart.call("cancelAllRequest", null);
        }
        // The plugin is detached whether or not completed arrived.
        if (dart.await("completed", 30_000) == null) {
            System.out.println("no completed within 30 s");
        }
        plugin.onDetachedFromEngine(binding);
    }
}
