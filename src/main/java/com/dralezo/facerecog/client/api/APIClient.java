/*
 * Wraps each call of the Retrofit service interface in a method that reports the outcome through a
 * small callback interface, so screens never handle Retrofit types directly. Most methods enqueue
 * the call, and Retrofit on Android delivers the response to the main thread, where the matching
 * anonymous Callback maps it to success or fail. The server's string flags, where "1" means yes,
 * are turned into booleans or ids along the way. `getUserDbId` and `isUserExist` instead block
 * with `execute()`, which is why the constructor relaxes the StrictMode thread policy.
 */
package com.dralezo.facerecog.client.api;

import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;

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

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class APIClient {
    /**
     * Retrofit proxy supplied at construction and shared by every method; each method asks it for
     * a fresh Call, since a Retrofit Call can run only once.
     */
    private APIInterface apiInterface;
    /**
     * Success means any HTTP response arrived, whatever its status; fail means the request could
     * not complete.
     */
    public interface PingCallback {
        public void success();
        public void fail();
    }

    /**
     * An id of -1 in success means the server answered but did not accept the user; fail is kept
     * for transport errors.
     */
    public interface AddUserCallback {
        public void success(long id);
        public void fail();
    }

    public interface GetUserListCallback {
        public void success(List<User> users);
        public void fail(String msg);
    }

    public interface DeletePhotoCallback {
        public void success();
        public void fail();
    }
    public interface GetUserCallback {
        public void success(User user);
        public void fail(String msg);
    }
    public interface GenRequestCallback {
        public void success(String authReqId);
        public void fail();
    }
    /**
     * `verify` is false both for a rejected photo and for an empty body; `masked` is only read
     * from the server when `verify` is true.
     */
    public interface VerifyPhotoCallback {
        public void success(boolean verify, boolean masked);
        public void fail();
    }
    public interface UploadPhotoCallback {
        public void success();
        public void fail();
    }

    /**
     * An empty `userId` in success means no user was matched.
     */
    public interface IdentifyPhotoCallback {
        public void success(String userId, boolean masked);
        public void fail();
    }

    public interface GetPhotosCallback {
        public void success(List<PhotoItem> photos);
        public void fail();
    }

    public APIClient(APIInterface apiInterface) {
        this.apiInterface = apiInterface;

        // Allows the synchronous calls in getUserDbId/isUserExist on the calling thread
        if (Build.VERSION.SDK_INT > 9)
        {
            // `permitAll` switches off every StrictMode thread check, including
            // network-on-main-thread, but `setThreadPolicy` affects only the thread running this
            // constructor.
            StrictMode.ThreadPolicy policy = new
                    StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

    }
    /**
     * Retrofit calls `onResponse` for error statuses too, so a 404 or 500 still reports success
     * here; only network or conversion errors reach fail.
     */
    public void ping(final PingCallback callback) {
        Call<PingResponse> call = apiInterface.ping();
        call.enqueue(new Callback<PingResponse>() {
            @Override
            public void onResponse(Call<PingResponse> call, Response<PingResponse> response) {
                callback.success();
            }
            @Override
            public void onFailure(Call<PingResponse> call, Throwable throwable) {
                callback.fail();
            }
        });
    }
    /**
     * Copies the four fields into an `AddUserRequest` and posts it. A body with result "1" yields
     * its `userId`; for example {result:"1", userId:17} calls success(17), while result "0" or an
     * empty body calls success(-1).
     */
    public void addUser(String username, String phoneNumber, String userId, String ttcAddress, final AddUserCallback callback) {
        AddUserRequest req = new AddUserRequest();
        req.userName = username;
        req.phoneNumber = phoneNumber;
        req.userId = userId;
        req.ttcAddress = ttcAddress;
        Call<AddUserResponse> call = apiInterface.doAddUser(req);

        call.enqueue(new Callback<AddUserResponse>() {
            @Override
            public void onResponse(Call<AddUserResponse> call, Response<AddUserResponse> response) {
                if (response.body() == null || !response.body().result.equals("1")) {
                    callback.success(-1);
                } else {
                    callback.success(response.body().userId);
                }
            }

            @Override
            public void onFailure(Call<AddUserResponse> call, Throwable throwable) {
                callback.fail();
            }
        });
    }

    /**
     * A null body, as with a non-2xx status, fails with the HTTP reason phrase; otherwise the
     * `users` list is handed over as parsed, so it is null if the JSON lacks it.
     */
    public void getUserList(final GetUserListCallback callback) {
        Call<UserList> call = apiInterface.doGetUserList();

        call.enqueue(new Callback<UserList>() {
            @Override
            public void onResponse(Call<UserList> call, Response<UserList> response) {
                if (response.body() == null) {
                    callback.fail(response.message());
                } else {
                    callback.success(response.body().users);
                }
            }

            @Override
            public void onFailure(Call<UserList> call, Throwable throwable) {
                callback.fail(throwable.getMessage());
            }
        });
    }

    /**
     * Looks the user up by `userId` and passes the body on unchecked, so a non-2xx response
     * becomes success(null).
     */
    public void getUser(String userId, final GetUserCallback callback) {
        FaceUser user = new FaceUser();
        user.userId = userId;
        Call<User> call = apiInterface.doGetUser(user);

        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                callback.success(response.body());
            }

            @Override
            public void onFailure(Call<User> call, Throwable throwable) {
                callback.fail(throwable.getMessage());
            }
        });
    }

    /**
     * Blocks the calling thread on the same lookup as `getUser`. If the server echoes the same
     * `userId`, its string `id` is parsed; for example, asking for "u42" and getting
     * {userId:"u42", id:"17"} returns 17.
     */
    public long getUserDbId(String userId) {
        FaceUser user = new FaceUser();
        user.userId = userId;
        Call<User> call = apiInterface.doGetUser(user);
        try {
            Response<User> response = call.execute();
            User userResponse = response.body();
            // Guards against the server returning another user's record; a mismatch falls through
            // to -1.
            if (userResponse.userId.equals(userId)) {
                return Long.parseLong(userResponse.id);
            }
        }
        catch(Exception exp) {}

        return -1;
    }

    /**
     * Blocking existence check: true only when the response's `userId` equals the one asked for; a
     * different id, an empty body or any I/O error gives false.
     */
    public boolean isUserExist(String userId) {
        FaceUser user = new FaceUser();
        user.userId = userId;
        Call<User> call = apiInterface.doGetUser(user);
        try {
            Response<User> response = call.execute();
            User userResponse = response.body();
            return userResponse.userId.equals(userId);
        }
        catch(Exception exp) {}

        return false;
    }

    /**
     * Asks the server for a new authentication request id; an empty body is reported as fail
     * rather than success(null).
     */
    public void genRequest(final GenRequestCallback callback) {
        Call<AuthResponse> auth_req = apiInterface.doGenRequest();

        auth_req.enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                if (response.body() == null) {
                    callback.fail();
                } else {
                    callback.success(response.body().authReqId);
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable throwable) {
                callback.fail();
            }
        });
    }

    /**
     * Sends the photo for checking against its user. A body with result "1" and masked "1" gives
     * success(true, true); any other result, or no body, gives success(false, false).
     */
    public void verifyPhoto(UserPhoto photo, final VerifyPhotoCallback callback) {
        Call<ResultResponse> callAuth = apiInterface.doAuthPhoto(photo);
        callAuth.enqueue(new Callback<ResultResponse>() {
            @Override
            public void onResponse(Call<ResultResponse> call, Response<ResultResponse> response) {

                if (response.body() == null || !response.body().result.equals("1")) {
                    callback.success(false, false);
                } else {
                    callback.success(true, response.body().masked.equals("1"));
                }
            }

            @Override
            public void onFailure(Call<ResultResponse> call, Throwable throwable) {
                callback.fail();
            }
        });
    }

    /**
     * Asks the server which user the photo belongs to.
     */
    public void identifyPhoto(AuthPhoto photo, final APIClient.IdentifyPhotoCallback callback) {
        Call<UserAuthResponse> callIdentify = apiInterface.doIdentifyPhoto(photo);
        callIdentify.enqueue(new Callback<UserAuthResponse>() {
            @Override
            public void onResponse(Call<UserAuthResponse> call, Response<UserAuthResponse> response) {
                if (response.body() != null) {
                    // A missing or empty `masked` field is treated as no match, even if `userId`
                    // is filled in.
                    if (TextUtils.isEmpty(response.body().masked)) {
                        callback.success("", false);
                    } else {
                        // For example, {userId:"u42", masked:"0"} gives success("u42", false).
                        callback.success(response.body().userId, response.body().masked.equals("1"));
                    }
                } else {
                    callback.success("", false);
                }
            }

            @Override
            public void onFailure(Call<UserAuthResponse> call, Throwable t) {
                callback.fail();
            }
        });
    }

    /**
     * The response body is not read: any HTTP response, whatever its result field, counts as
     * success.
     */
    public void uploadPhoto(UserPhoto photo, final UploadPhotoCallback callback) {
        Call<ResultResponse> callUpload = apiInterface.doUploadPhotoRaw(photo);
        callUpload.enqueue(new Callback<ResultResponse>() {
            @Override
            public void onResponse(Call<ResultResponse> call, Response<ResultResponse> response) {
                callback.success();
            }

            @Override
            public void onFailure(Call<ResultResponse> call, Throwable throwable) {
                callback.fail();
            }
        });
    }

    /**
     * Like `uploadPhoto`, any HTTP response is reported as success and the result field is
     * ignored.
     */
    public void deletePhoto(PhotoItem photo, final DeletePhotoCallback callback) {
        Call<ResultResponse> deletePhoto_req = apiInterface.doDeletePhoto(photo);
        deletePhoto_req.enqueue(new Callback<ResultResponse>() {
            @Override
            public void onResponse(Call<ResultResponse> call, Response<ResultResponse> response) {
                callback.success();
            }

            @Override
            public void onFailure(Call<ResultResponse> call, Throwable throwable) {
                callback.fail();
            }
        });
    }

    /**
     * Deletes all photos of the user picked by the numeric database id; only the id field of the
     * `FaceUser` is set.
     */
    public void deletePhotos(Long uid, final DeletePhotoCallback callback) {
        FaceUser user = new FaceUser();
        user.id = uid;
        Call<ResultResponse> deletePhotos_req = apiInterface.doDeletePhotos(user);
        deletePhotos_req.enqueue(new Callback<ResultResponse>() {
            @Override
            public void onResponse(Call<ResultResponse> call, Response<ResultResponse> response) {
                // Unlike `deletePhoto`, a non-2xx status is reported as fail; the body itself is
                // still not read.
                if (response.isSuccessful()) {
                    callback.success();
                } else {
                    callback.fail();
                }
            }

            @Override
            public void onFailure(Call<ResultResponse> call, Throwable throwable) {
                callback.fail();
            }
        });
    }

    /**
     * Same endpoint as the overload above, but only the string `userId` of the `FaceUser` is set.
     */
    public void deletePhotos(String userId, final DeletePhotoCallback callback) {
        FaceUser user = new FaceUser();
        user.userId = userId;
        Call<ResultResponse> deletePhotos_req = apiInterface.doDeletePhotos(user);
        deletePhotos_req.enqueue(new Callback<ResultResponse>() {
            @Override
            public void onResponse(Call<ResultResponse> call, Response<ResultResponse> response) {
                if (response.isSuccessful()) {
                    callback.success();
                } else {
                    callback.fail();
                }
            }

            @Override
            public void onFailure(Call<ResultResponse> call, Throwable throwable) {
                callback.fail();
            }
        });
    }

    /**
     * The caller fills in the `FaceUser` used to pick the photos; an empty body, as with a non-2xx
     * status, is reported as fail.
     */
    public void getPhotos(FaceUser user, final GetPhotosCallback callback) {
        Call<PhotosResponse> call = apiInterface.doGetPhotos(user);
        call.enqueue(new Callback<PhotosResponse>() {
            @Override
            public void onResponse(Call<PhotosResponse> call, Response<PhotosResponse> response) {
                if (response.body() == null) {
                    callback.fail();
                } else {
                    callback.success(response.body().photos);
                }
            }

            @Override
            public void onFailure(Call<PhotosResponse> call, Throwable throwable) {
                callback.fail();
            }
        });
    }
}
