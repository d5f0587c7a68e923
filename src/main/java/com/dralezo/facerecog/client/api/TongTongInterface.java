/*
 * Declares two wallet endpoints that take their arguments as URL query parameters instead of a
 * JSON body. Their paths start with "/", so Retrofit resolves them against the host of its base
 * URL, dropping any path the base URL has.
 */
package com.dralezo.facerecog.client.api;

import com.dralezo.facerecog.client.model.WalletPaymentModel;
import com.dralezo.facerecog.client.model.WalletSecretKeyModel;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface TongTongInterface {
    @POST("/api/v1/tt_wallet_call")
    Call<WalletPaymentModel>  callWallet(@Query("userid") String uid, @Query("token") String token);

    @POST("/api/v1/secret_key")
    Call<WalletSecretKeyModel>  getSecretKey(@Query("userid") String uid);
 
}
