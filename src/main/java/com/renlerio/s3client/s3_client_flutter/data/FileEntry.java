package com.renlerio.s3client.s3_client_flutter.data;

/**
 * One file of an upload batch, as the Dart side describes it, and the URL it has once uploaded.
 */
public class FileEntry {
    private String id;
    private String filePath;
    private String fileName;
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
     * The channel's file_type: 0 is an image, 1 a video; any other, or none, leaves it unset.
     */
    public void validateType() {
        // values()[type] indexes by declaration order, so reordering FileType changes what 0 and 1
        // mean. The range check keeps the index from throwing.
        fileType = type == null || type < 0 || type > 1 ? null : FileType.values()[type];
    }

    public String getAwsFileUrl() {
        return awsFileUrl;
    }

    /**
     * The public URL of the object in the bucket that its type chose.
     */
    public void setAwsFileUrl(String bucketImage, String bucketVideo) {
        // Anything not IMAGE goes to the video bucket, including a null fileType, so an untyped
        // entry or one not yet validated lands there.
        String bucket = fileType == FileType.IMAGE ? bucketImage : bucketVideo;
        // The region is fixed and fileName is appended unchanged, so the object key is the bare
        // file name.
        awsFileUrl = "https://" + bucket + ".s3.ap-southeast-1.amazonaws.com/" + fileName;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Counts one retry.
     */
    public void error() {
        retryCount++;
    }
}
