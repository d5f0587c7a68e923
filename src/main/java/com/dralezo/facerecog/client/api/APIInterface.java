/*
 * Declares the face server's endpoints as Retrofit methods. All of them are POSTs, with paths
 * relative to the factory's base URL. Where a method takes a body, the Gson converter serializes
 * it as JSON, and the reply is decoded into the named model. Paths under "auth/" cover pinging and
 * face checks, and those under "ms/" manage users and photos.
 */
package com.dralezo.facerecog.client.api;

import com.dralezo.facerecog.client.model.AddUserRequest;
import com.dralezo.facerecog.client.model.AddUserResponse;
import com.dralezo.facerecog.client.model.AuthPhoto;
import com.dralezo.facerecog.client.model.AuthResponse;
import com.dralezo.facerecog.client.model.FaceUser;
import com.dralezo.facerecog.client.model.PhotoItem;
import com.dralezo.facerecog.client.model.PhotosResponse;
import com.dralezo.facerecog.client.model.PingResponse;
import com.dralezo.facerecog.client.model.ResultResponse;
import com.dralezo.facerecog.client.model.User;
import com.dralezo.facerecog.client.model.UserAuthResponse;
import com.dralezo.facerecog.client.model.UserList;
import com.dralezo.facerecog.client.model.UserPhoto;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Package-private, so only `APIClient` and `APIClientFactory` in this package use it directly.
 */
interface APIInterface {
    @POST("auth/ping")
    Call<PingResponse> ping();


    @POST("ms/addUser")
    Call<AddUserResponse> doAddUser(@Body AddUserRequest request);

    /**
     * Posts with no body; the reply lists all users.
     */
    @POST("ms/getUsers")
    Call<UserList> doGetUserList();

    /**
     * Shared by `getUser`, `getUserDbId` and `isUserExist`; only `userId` of the `FaceUser` is
     * filled in by those callers.
     */
    @POST("ms/getUser")
    Call<User> doGetUser(@Body FaceUser user);

    /**
     * `APIClient` calls this with either `id` or `userId` set on the `FaceUser`.
     */
    @POST("ms/deletePhotos")
    Call<ResultResponse> doDeletePhotos(@Body FaceUser user);

    @POST("ms/uploadPhotoRaw")
    Call<ResultResponse> doUploadPhotoRaw(@Body UserPhoto photo);

    @POST("ms/getPhotos")
    Call<PhotosResponse> doGetPhotos(@Body FaceUser user);

    @POST("ms/deletePhoto")
    Call<ResultResponse> doDeletePhoto(@Body PhotoItem photo);

    @POST("auth/genRequest")
    Call<AuthResponse> doGenRequest();

    /**
     * Reply carries string flags `result` and `masked`, read by `verifyPhoto`.
     */
    @POST("auth/authPhotoRaw")
    Call<ResultResponse> doAuthPhoto(@Body UserPhoto photo);

    @POST("auth/identifyPhotoRaw")
    Call<UserAuthResponse> doIdentifyPhoto(@Body AuthPhoto photo);
}
