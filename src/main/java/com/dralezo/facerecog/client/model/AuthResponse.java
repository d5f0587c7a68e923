/*
 * Gson data holder for an authentication reply that carries only a request id.
 */
package com.dralezo.facerecog.client.model;

import com.google.gson.annotations.SerializedName;

public class AuthResponse {
    @SerializedName("authReqId")
    public String   authReqId;
}
