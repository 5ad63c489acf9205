package com.zenmerix.theater.data.api;

import java.util.Map;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface UploadApi {
    /**
     * The part is named "file"; the reply holds the stored image's absolute "url".
     */
    @Multipart
    @POST("upload/image")
    Call<Map<String, Object>> uploadImage(@Part MultipartBody.Part file);
}
