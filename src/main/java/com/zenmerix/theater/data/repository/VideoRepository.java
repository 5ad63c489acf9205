/*
 * Fetches videos through blocking Retrofit calls on the video API and wraps each outcome in a
 * Result. The list call returns a page of videos with its paging counts and the category names,
 * and the detail call returns a single video. A non-2xx status or an empty body gives null data,
 * zero counts, null categories and a fixed message. An IOException gives the network-failure
 * prefix plus its message.
 */
package com.zenmerix.theater.data.repository;

import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.model.ApiResponse;
import com.zenmerix.theater.data.model.Video;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class VideoRepository {

    /**
     * Works like the product Result but adds a categories list. Only the video list call fills it;
     * the detail call and every failure leave it null.
     */
    public static class Result<T> {
        public final T data;
        public final int total;
        public final int pages;
        public final List<String> categories;
        public final String error;

        public Result(T data, int total, int pages, List<String> categories, String error) {
            this.data = data;
            this.total = total;
            this.pages = pages;
            this.categories = categories;
            this.error = error;
        }

        /**
         * Requires non-null data and a null error, so a successful reply carrying a null video
         * list still reports failure.
         */
        public boolean isSuccess() {
            return data != null && error == null;
        }
    }

    /**
     * Passes null for both category and q, leaving it to the API how an absent filter is treated.
     */
    public Result<List<Video>> getVideos(int page, int perPage) {
        return getVideos(page, perPage, null, null);
    }

    /**
     * The category names arrive in the same response as the page, so every list call returns them
     * together.
     */
    public Result<List<Video>> getVideos(int page, int perPage, String category, String q) {
        try {
            Response<ApiResponse.VideoListResponse> response =
                ApiClient.getVideoApi().getVideos(page, perPage, category, q).execute();

            if (response.isSuccessful() && response.body() != null) {
                return new Result<>(
                    response.body().getVideos(),
                    response.body().getTotal(),
                    response.body().getPages(),
                    response.body().getCategories(),
                    null);
            } else {
                return new Result<>(null, 0, 0, null, "获取视频列表失败");
            }
        } catch (IOException e) {
            return new Result<>(null, 0, 0, null, "网络连接失败: " + e.getMessage());
        }
    }

    public Result<Video> getVideo(int videoId) {
        try {
            Response<ApiResponse.VideoDetailResponse> response =
                ApiClient.getVideoApi().getVideo(videoId).execute();

            if (response.isSuccessful() && response.body() != null) {
                return new Result<>(response.body().getVideo(), 0, 0, null, null);
            } else {
                return new Result<>(null, 0, 0, null, "获取视频详情失败");
            }
        } catch (IOException e) {
            return new Result<>(null, 0, 0, null, "网络连接失败: " + e.getMessage());
        }
    }
}
