/*
 * Builds `APIClient` instances on top of one lazily created Retrofit that decodes JSON with Gson.
 * Every client made here shares that Retrofit and its base URL.
 */
package com.dralezo.facerecog.client.api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class APIClientFactory {

    // The system property facerecog.server.url, where set, points the app at another face server.
    private static final String FULL_URL = System.getProperty("facerecog.server.url", "http://203.0.113.10:6281/api/");

    /**
     * Created on the first `getRetrofitInstance` call and reused afterwards.
     */
    private static Retrofit retrofit = null;

    /**
     * Retrofit requires the base URL to end in "/", and the relative paths in `APIInterface` are
     * resolved beneath it.
     */
    private static Retrofit getRetrofitInstance() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(FULL_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return retrofit;
    }

    private static APIInterface getApiInterface() {
        return getRetrofitInstance().create(APIInterface.class);
    }

    /**
     * Each call returns a new client and a new proxy; only the Retrofit instance is shared.
     */
    public static APIClient getApiClient() {
        return new APIClient(getApiInterface());
    }
}
