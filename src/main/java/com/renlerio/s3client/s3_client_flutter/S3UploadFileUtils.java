/*
 * Uploads local files to S3 in the AP_SOUTHEAST_1 region with public-read access, through the AWS
 * TransferUtility. The credentials and bucket names stored by init and setBucketName are read each
 * time a file upload starts. Each uploadFiles call wraps its list in a Batch, which counts
 * finished files and calls onComplete once that count equals the list size. A file counts as
 * finished when it completes, when its path is empty, or when onError finds its retry count at
 * five or more. Counting and the completion check run under the instance lock, so concurrent
 * transfer callbacks see consistent counts.
 */
package com.renlerio.s3client.s3_client_flutter;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.renlerio.s3client.s3_client_flutter.data.FileEntry;
import com.renlerio.s3client.s3_client_flutter.data.FileType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

public class S3UploadFileUtils {
    /**
     * Both this field and transferObserver are replaced on every file upload, so they always refer
     * to the most recent one.
     */
    private TransferUtility transferUtility;
    private WeakReference<Context> applicationContext;
    private TransferObserver transferObserver;

    private String bucketImage;
    private String bucketVideo;

    private String privateKey;
    private String accessKey;

    /**
     * The region is given both in the constructor and through setRegion.
     */
    public static AmazonS3Client getAmazonS3Client(String accessToken, String secretToken) {
        BasicAWSCredentials credentials = new BasicAWSCredentials(accessToken, secretToken);

        AmazonS3Client client = new AmazonS3Client(credentials, Region.getRegion(Regions.AP_SOUTHEAST_1));
        client.setRegion(Region.getRegion(Regions.AP_SOUTHEAST_1));
        return client;
    }

    public void uploadFiles(Context context, List<FileEntry> list, FileUploadListener fileUploadListener) {
        // The context is overwritten on each call and shared by every batch still running.
        applicationContext = new WeakReference<>(context);
        // Each call has its own counters and listener, so batches that overlap complete apart.
        Batch batch = new Batch(list, fileUploadListener);

        // With no files, no transfer callback would ever raise the count, so completion is
        // reported here instead.
        if (list.size() == 0) {
            batch.fileUploadListener.onComplete();
            return;
        }

        for (FileEntry imageEntry : list) {
            upload(imageEntry, batch);
        }
    }

    private void upload(FileEntry imageEntry, Batch batch) {
        // An entry with an empty path is skipped, and counted like a file that used up its retries.
        if (imageEntry.getFilePath().isEmpty()) {
            // This uses the same monitor as the transfer callbacks, so a skipped entry and a
            // finishing upload cannot both miss the final count.
            synchronized (this) {
                updateCount(batch);
                // Objects.equals compares the boxed Integer values. With == a batch of 200 files
                // would compare object identities, because 200 lies outside the Integer cache, and
                // completion could be missed.
                if (Objects.equals(batch.totalFileCount, batch.completedCount)) {
                    if (batch.fileUploadListener != null) {
                        batch.fileUploadListener.onComplete();
                    }
                }
            }
            return;
        }

        File file = new File(imageEntry.getFilePath());

        // Called only for its effect of setting up the handler before the TransferUtility is
        // built.
        TransferNetworkLossHandler.getInstance(applicationContext.get());
        AmazonS3Client amazonS3Client = getAmazonS3Client(accessKey, privateKey);
        // A new client and TransferUtility are built for every file and every retry.
        transferUtility = TransferUtility.builder()
                .s3Client(amazonS3Client)
                .context(applicationContext.get())
                .build();

        // The object key is the file name, and the bucket depends on the file type.
        transferObserver = transferUtility.upload(
                getBucket(imageEntry),
                imageEntry.getFileName(),
                file,
                CannedAccessControlList.PublicRead
        );

        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only the COMPLETED state is acted on. Failures arrive through onError.
                if (state == TransferState.COMPLETED) {
                    synchronized (S3UploadFileUtils.this) {
                        // Both bucket names are passed, and FileEntry builds its URL from them.
                        imageEntry.setAwsFileUrl(bucketImage, bucketVideo);
                        // Each finished file reports a fixed progress of 0.85 rather than a
                        // byte-based value.
                        batch.fileUploadListener.onChanged(0.85, imageEntry.getId());
                        updateCount(batch);
                        if (Objects.equals(batch.totalFileCount, batch.completedCount)) {
                            if (batch.fileUploadListener != null) {
                                batch.fileUploadListener.onComplete();
                            }
                        }
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                //No thing to do
            }

            @Override
            public void onError(int id, Exception exception) {
                // While getRetryCount() is below 5, error() is called and the whole upload
                // restarts with a new client and observer. After that, the file is counted as
                // finished without a URL.
                if (imageEntry.getRetryCount() < 5) {
                    imageEntry.error();
                    upload(imageEntry, batch);
                } else {
                    synchronized (S3UploadFileUtils.this) {
                        updateCount(batch);
                        if (Objects.equals(batch.totalFileCount, batch.completedCount)) {
                            if (batch.fileUploadListener != null) {
                                batch.fileUploadListener.onComplete();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Shares its lock with the callers' synchronized blocks. Java locks are reentrant, so the
     * nested call does not block.
     */
    private synchronized void updateCount(Batch batch) {
        batch.completedCount++;
    }

    private String getBucket(FileEntry entry) {
        // Any type other than IMAGE, including a null type, goes to the video bucket.
        if (entry.getFileType() != FileType.IMAGE) {
            return bucketVideo;
        }
        return bucketImage;
    }

    public void setBucketName(String bucketImage, String bucketVideo) {
        this.bucketImage = bucketImage;
        this.bucketVideo = bucketVideo;
    }

    public void init(String accessKey, String privateKey) {
        this.accessKey = accessKey;
        this.privateKey = privateKey;
    }

    /**
     * Cancels through the most recently built TransferUtility only, and does nothing before the
     * first upload.
     */
    public void cancelAllRequest() {
        if (transferUtility != null) {
            transferUtility.cancelAllWithType(TransferType.UPLOAD);
        }
    }

    /**
     * The counters and listener of one uploadFiles call.
     */
    private static class Batch {
        private FileUploadListener fileUploadListener;

        /**
         * These are boxed, so they are compared with Objects.equals in the completion checks.
         */
        private Integer completedCount;
        private Integer totalFileCount;

        Batch(List<FileEntry> list, FileUploadListener fileUploadListener) {
            totalFileCount = list.size();
            completedCount = 0;
            this.fileUploadListener = fileUploadListener;
        }
    }

    public interface FileUploadListener {
        /**
         * Call when a upload file progress
         *
         * @param progress progress value
         * @param id       id of the uploaded file
         */
        void onChanged(double progress, String id);

        /**
         * Call when upload completed
         */
        void onComplete();
    }
}
