/*
 * Builds a Retrofit interface for the multipart video upload endpoint once and hands that same
 * instance to every caller. ServiceManager.loadVideo uses it to post a video with its form fields
 * and to receive the reply through a callback.
 */
package com.evderix.ahora.service;

import com.evderix.ahora.models.CountingTypedFile;
import com.evderix.ahora.utils.SystemUtils;
import com.squareup.okhttp.OkHttpClient;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;

public class ApiClient {
    /**
     * Created on the first getMyApiInterface call and reused by every later call.
     */
    private static MyApiInterface myApiInterface;
    private  final static String PATH = SystemUtils.apiUrl("https://media-api.example/public/task/status/");
    private  final static String PATH_2 = SystemUtils.apiUrl("https://media-api.example/api/api2/api-movil/videos");

    public static MyApiInterface getMyApiInterface(String toke_rudo) {
        if (myApiInterface == null) {
            OkHttpClient okHttpClient = new OkHttpClient();
            // These are a 20 second read limit and a 10 second connect limit; a stalled connection
            // or reply reaches the caller as a RetrofitError in failure.
            okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
            okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
            // Relative paths on the interface are joined to PATH_2, so uploadVideo posts to the
            // videos endpoint followed by /ingresar.
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(PATH_2).setClient(new OkClient(okHttpClient)).build();
            myApiInterface = restAdapter.create(MyApiInterface.class);
        }
        return myApiInterface;
    }

    public interface MyApiInterface {
        @Multipart
        @POST("/ingresar")
        void uploadVideo(
                @Part("file_name") CountingTypedFile typedFile,
                @PartMap HashMap<String, Object> params,
                Callback<Response> callback
        );
    }
}
