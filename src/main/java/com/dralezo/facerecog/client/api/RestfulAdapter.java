package com.dralezo.facerecog.client.api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the wallet service client. The system property facerecog.wallet.url, where set, takes
 * the place of the given base URL.
 */
public class RestfulAdapter {

    public static TongTongInterface getInstance(String baseUrl) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("facerecog.wallet.url", baseUrl))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(TongTongInterface.class);
    }
}
