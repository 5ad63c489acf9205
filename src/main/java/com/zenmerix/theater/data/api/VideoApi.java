/*
 * Retrofit declarations for the video catalogue: a paged list with optional category and text
 * filters, one video by id, and a video's comments to read and post. The two nested classes unwrap
 * the comment replies. The list wrapper never returns null, while the single-comment wrapper may.
 */
package com.zenmerix.theater.data.api;

import com.zenmerix.theater.data.model.ApiResponse;
import com.zenmerix.theater.data.model.VideoComment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface VideoApi {
    /**
     * Null category or q leaves that filter out.
     */
    @GET("videos")
    Call<ApiResponse.VideoListResponse> getVideos(@Query("page") int page,
                                                  @Query("per_page") int perPage,
                                                  @Query("category") String category,
                                                  @Query("q") String q);

    /**
     * The path id fills videos/{id}; the reply wraps one Video, and getVideo returns null if the
     * key is missing.
     */
    @GET("videos/{id}")
    Call<ApiResponse.VideoDetailResponse> getVideo(@Path("id") int id);

    /**
     * Shares its path with postComment, and only the HTTP method differs; it takes no paging
     * parameters.
     */
    @GET("videos/{id}/comments")
    Call<CommentListResponse> getComments(@Path("id") int videoId);

    /**
     * Body: content. Needs a signed-in user.
     */
    @POST("videos/{id}/comments")
    Call<CommentResponse> postComment(@Path("id") int videoId, @Body Map<String, String> body);

    class CommentListResponse {
        private List<VideoComment> comments;

        public List<VideoComment> getComments() { return comments != null ? comments : Collections.emptyList(); }
    }

    class CommentResponse {
        private VideoComment comment;

        public VideoComment getComment() { return comment; }
    }
}
