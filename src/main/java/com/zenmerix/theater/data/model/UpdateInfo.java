/*
 * Describes the result of an update check as Gson reads it from JSON: whether an update exists,
 * the latest version's code and name, its download URL and size, whether the update is forced, and
 * the release notes. Absent keys leave both flags false and the numbers 0.
 */
package com.zenmerix.theater.data.model;

import com.google.gson.annotations.SerializedName;

public class UpdateInfo {
    @SerializedName("has_update")
    private boolean hasUpdate;

    @SerializedName("latest_version_code")
    private int latestVersionCode;

    @SerializedName("latest_version_name")
    private String latestVersionName;

    @SerializedName("download_url")
    private String downloadUrl;

    /**
     * Stored as a long, so a size beyond the int range still fits.
     */
    @SerializedName("file_size")
    private long fileSize;

    @SerializedName("force_update")
    private boolean forceUpdate;

    @SerializedName("release_notes")
    private String releaseNotes;

    public UpdateInfo() {}

    public boolean hasUpdate() { return hasUpdate; }
    public int getLatestVersionCode() { return latestVersionCode; }
    public String getLatestVersionName() { return latestVersionName; }
    public String getDownloadUrl() { return downloadUrl; }
    public long getFileSize() { return fileSize; }
    public boolean isForceUpdate() { return forceUpdate; }
    public String getReleaseNotes() { return releaseNotes; }
}
