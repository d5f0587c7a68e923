/*
 * Gson data holder wrapping a list of User records under the key users.
 */
package com.dralezo.facerecog.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UserList {
    @SerializedName("users")
    public List<User> users = new ArrayList<>();
}
