/*
 * Uploads an array of image strings through the API one at a time, starting each upload from the
 * previous one's callback. The listener fires once the index passes the end of the array. Each
 * photo is tagged with either the numeric uid or the string user id, depending on which upload
 * overload set it, and its faceSide is its array index.
 */
package com.dralezo.facerecog.client.activity;

import com.dralezo.facerecog.client.api.APIClient;
import com.dralezo.facerecog.client.api.APIClientFactory;
import com.dralezo.facerecog.client.model.UserPhoto;

public class PhotoUploader {

    public interface PhotoUploaderListener {
        void onFinish();
    }

    private APIClient apiClient;
    private PhotoUploaderListener listener;
    private String[] snapshots;
    private String userId = "";
    /**
     * -1 means no uid. Once upload(Long, ...) sets it, it takes precedence over userId on later
     * calls to the same instance.
     */
    private Long uid = -1L;

    public PhotoUploader(PhotoUploaderListener listener) {
        this.listener = listener;
        apiClient = APIClientFactory.getApiClient();
    }

    public void upload(Long uid, String[] imageStrings) {
        this.uid = uid;
        this.snapshots = imageStrings;
        addPhotoRecursive(0);
    }

    public void upload(String userId, String[] imageStrings) {
        this.userId = userId;
        this.snapshots = imageStrings;
        addPhotoRecursive(0);
    }

    /**
     * An empty array finishes at once. A failed upload is skipped, so onFinish always follows the
     * last attempt; for example, 3 snapshots try indexes 0, 1 and 2 and then finish. A null array
     * throws here.
     */
    private void addPhotoRecursive(int count) {
        if (count >= snapshots.length) {
            listener.onFinish();
            return;
        }

        UserPhoto userPhoto = new UserPhoto();
        // With neither uid nor userId set, the photo is sent with only its image data and side.
        if (uid != -1) {
            userPhoto.id = uid.toString();
        }
        else if (!userId.isEmpty()) {
            userPhoto.userId = userId;
        }
        userPhoto.imgData = snapshots[count];
        userPhoto.faceSide = String.valueOf(count);

        apiClient.uploadPhoto(userPhoto, new APIClient.UploadPhotoCallback() {
            @Override
            public void success() {
                addPhotoRecursive(count + 1);
            }

            @Override
            public void fail() {
                addPhotoRecursive(count + 1);
            }
        });
    }
}
