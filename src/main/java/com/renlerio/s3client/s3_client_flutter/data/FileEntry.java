package com.renlerio.s3client.s3_client_flutter.data;

/**
 * One file of an upload batch, as the Dart side describes it, and the URL it has once uploaded.
 */
public class FileEntry {
    private String id;
    private String filePath;
    private String fileName;
    /**
     * The raw file_type of the channel: 0 is an image, 1 a video.
     */
    private Integer type;
    private FileType fileType;
    private String awsFileUrl;
    private int retryCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public FileType getFileType() {
        return fileType;
    }

    /**
     * Turns the raw type into a FileType; any other code, or none, leaves it unset.
     */
    public void validateType() {
        if (type == null) {
            fileType = null;
        } else if (type == 0) {
            fileType = FileType.IMAGE;
        } else if (type == 1) {
            fileType = FileType.VIDEO;
        } else {
            fileType = null;
        }
    }

    public String getAwsFileUrl() {
        return awsFileUrl;
    }

    /**
     * Sets the public URL of the uploaded object in the bucket its type chose: an image goes to
     * the image bucket, anything else to the video bucket.
     */
    public void setAwsFileUrl(String bucketImage, String bucketVideo) {
        String bucket = fileType == FileType.IMAGE ? bucketImage : bucketVideo;
        awsFileUrl = "https://" + bucket + ".s3.ap-southeast-1.amazonaws.com/" + fileName;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Counts one failed attempt that is retried.
     */
    public void error() {
        retryCount++;
    }
}
