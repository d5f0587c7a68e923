/*
 * Gson data holder for a list of photo entries.
 */
package com.dralezo.facerecog.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PhotosResponse {
    @SerializedName("photos")
    public List<PhotoItem> photos = new ArrayList<>();
}
