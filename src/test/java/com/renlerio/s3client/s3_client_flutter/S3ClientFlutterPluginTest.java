package com.renlerio.s3client.s3_client_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class S3ClientFlutterPluginTest {
    @Test
    public void registersOnItsChannelAndUnhooksOnDetach() {
        DartSide dart = new DartSide(false);
        S3ClientFlutterPlugin plugin = new S3ClientFlutterPlugin();
        FlutterPlugin.FlutterPluginBinding binding = dart.attach(plugin);

        assertEquals("notImplemented", dart.call("noSuchMethod", null));

        plugin.onDetachedFromEngine(binding);
        assertNull(dart.handlers.get(DartSide.CHANNEL));
    }
}
