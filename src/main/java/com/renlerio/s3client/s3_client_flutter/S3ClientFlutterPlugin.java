/*
 * Connects the "s3_client_flutter" method channel to one shared S3UploadFileUtils helper. Dart
 * calls init and setBucket to store credentials and bucket names, uploadFiles to turn a list of
 * maps into FileEntry objects and start their uploads, and cancelAllRequest to stop them. Progress
 * and completion flow back to Dart as progressUpdate and completed calls on the same channel. The
 * helper is created lazily and kept for later calls, so init and setBucket must run before
 * uploadFiles for their values to be used.
 */
package com.renlerio.s3client.s3_client_flutter;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.renlerio.s3client.s3_client_flutter.data.FileEntry;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.stream.StreamSupport;

/**
 * S3ClientFlutterPlugin
 */
public class S3ClientFlutterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Held weakly and read with get() only when an upload starts, where it is passed on to the
     * helper.
     */
    private WeakReference<Context> applicationContext;
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;

    /**
     * One helper serves every call, so credentials and buckets set by earlier calls stay in place
     * for later uploads.
     */
    private S3UploadFileUtils s3UploadFileUtils;

    /**
     * Creates the helper on first use. The init and cancelAllRequest branches create it directly
     * in the same way, so every branch works on the same instance.
     */
    S3UploadFileUtils getUploadUtilInstance() {
        if (s3UploadFileUtils == null) {
            s3UploadFileUtils = new S3UploadFileUtils();
        }
        return s3UploadFileUtils;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // Flutter only routes calls between the two sides when the channel name matches the one
        // the Dart side uses.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "s3_client_flutter");
        applicationContext = new WeakReference<>(flutterPluginBinding.getApplicationContext());
        // The handler is set last, so onMethodCall always sees both the channel and the context
        // already assigned.
        channel.setMethodCallHandler(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!call.method.equals("getPlatformVersion")) {
            if (call.method.equals("uploadFiles")) {
                // Expects a map whose "data" key holds a list of maps with id, file_path,
                // file_type and file_name. A value of the wrong type throws a ClassCastException,
                // which lands in the catch below and is answered with an error.
                HashMap params = call.arguments();
                if (params != null) {
                    try {
                        if (params.get("data") != null) {
                            ArrayList data = (ArrayList) params.get("data");
                            List<FileEntry> listEntry = new ArrayList<>();
                            if (data != null) {
                                for (HashMap item : (ArrayList<HashMap>) data) {
                                    FileEntry entry = new FileEntry();
                                    entry.setId((String) item.get("id"));
                                    entry.setFilePath((String) item.get("file_path"));
                                    entry.setType((Integer) item.get("file_type"));
                                    entry.setFileName((String) item.get("file_name"));
                                    entry.validateType();
                                    listEntry.add(entry);
                                }
                            }
                            // If "data" is present but yields no entries, the helper calls
                            // onComplete at once, and Dart receives an empty completed list.
                            getUploadUtilInstance().uploadFiles(applicationContext.get(), listEntry, new S3UploadFileUtils.FileUploadListener() {
                                @Override
                                public void onChanged(double progress, String id) {
                                    Map<String, Object> item = new HashMap<>();
                                    item.put("id", id);
                                    item.put("progress", progress);
                                    // Sends one map per report, for example {id: "a1", progress:
                                    // 0.85}.
                                    channel.invokeMethod("progressUpdate", item);
                                }

                                @Override
                                public void onComplete() {
                                    // Reports every entry of the batch, including those skipped or
                                    // given up after retries, each with whatever aws path it holds
                                    // at that point.
                                    channel.invokeMethod("completed", StreamSupport.stream(listEntry)
                                            .map(entry -> {
                                                Map<String, Object> item = new HashMap<>();
                                                item.put("id", entry.getId());
                                                item.put("aws_path", entry.getAwsFileUrl());
                                                return item;
                                            }).toList());
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.d(getClass().getSimpleName(), "onMethodCall: unchecked parameters");
                        result.error("unchecked parameters", e.toString(), null);
                        return;
                    }
                }
                // Success is returned as soon as the uploads have started, not when they finish.
                // It is also returned when the arguments or "data" are missing.
                result.success(null);
            } else if (call.method.equals("setBucket")) {
                HashMap params = call.arguments();
                if (params == null) {
                    return;
                }
                try {
                    String bucketVideo = (String) params.get("bucket_video");
                    String bucketImage = (String) params.get("bucket_image");
                    // The helper takes the image bucket first and the video bucket second.
                    getUploadUtilInstance().setBucketName(bucketImage, bucketVideo);
                } catch (Exception ignored) {
                    // Quiet catch
                }
                // A failed cast in the quiet catch above leaves the buckets unchanged, and the
                // call still reports success.
                result.success(null);
            } else if (call.method.equals("init")) {
                if (s3UploadFileUtils == null) {
                    s3UploadFileUtils = new S3UploadFileUtils();
                }
                HashMap params = call.arguments();
                if (params == null) {
                    return;
                }
                try {
                    String privateKey = (String) params.get("private_key");
                    String accessKey = (String) params.get("access_key");
                    // This only stores the keys. An S3 client is built from them each time a file
                    // upload starts.
                    getUploadUtilInstance().init(accessKey, privateKey);
                } catch (Exception ignored) {
                    // Quiet catch
                }
                result.success(null);
            } else if (call.method.equals("cancelAllRequest")) {
                if (s3UploadFileUtils == null) {
                    s3UploadFileUtils = new S3UploadFileUtils();
                }
                // This has no effect unless an upload has already built a TransferUtility inside
                // the helper.
                s3UploadFileUtils.cancelAllRequest();
                result.success(null);
            } else {
                result.notImplemented();
            }
        } else {
            // For example, a device on Android 13 returns "Android 13".
            result.success("Android " + Build.VERSION.RELEASE);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Stops receiving Dart calls. The helper and any uploads in progress are left as they are.
        channel.setMethodCallHandler(null);
    }
}
