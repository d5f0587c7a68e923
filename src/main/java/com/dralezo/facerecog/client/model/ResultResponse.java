/*
 * Gson data holder for a reply carrying a result string and a masked value.
 */
package com.dralezo.facerecog.client.model;

import com.google.gson.annotations.SerializedName;

public class ResultResponse {
    @SerializedName("result")
    public String   result;
    @SerializedName("masked")
    public String masked;
}
