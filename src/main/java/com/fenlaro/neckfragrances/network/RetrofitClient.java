/*
 * Holds one Retrofit instance, built on the first getRetrofit() call with the base URL from
 * AppHelper.buildApiUrl("") and a Gson converter, and returned unchanged on every later call.
 */
package com.fenlaro.neckfragrances.network;

import com.google.gson.GsonBuilder;

import com.fenlaro.neckfragrances.appUtils.AppHelper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {


    private static Retrofit retrofit = null;

    static {
        GsonBuilder builder = new GsonBuilder();
        builder.setLenient();
        builder.create();
    }

    public static Retrofit getRetrofit() {

        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(AppHelper.buildApiUrl(""))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
