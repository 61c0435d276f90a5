/*
 * Retrofit declarations for two POST endpoints: a form-encoded login that sends each map entry as
 * a separate field, and a multipart expense upload that pairs a "data" body with an image part.
 * Both return Call<Object>, so callers receive the parsed response untyped.
 */
package com.fenlaro.neckfragrances.interfaces;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiInterface {

    @FormUrlEncoded
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("Login_v2")
    Call<Object> login(@FieldMap Map<String, Object> paramsMap);


    @Multipart
    @POST("Add_expense")
    Call<Object> addExpense(@Part("data") RequestBody data, @Part MultipartBody.Part image);


}
