/*
 * Gson data holder describing one stored photo, with its id, file name and update date.
 */
package com.dralezo.facerecog.client.model;

import com.google.gson.annotations.SerializedName;

public class PhotoItem {
    @SerializedName("id")
    public String id;

    @SerializedName("filename")
    public String filename;

    @SerializedName("updateDate")
    public String updateDate;
}
