/*
 * Plays one video through the framework's VideoView. A catalogue video (video_id > 0) is loaded by
 * id, recorded in recent browse and shows its views and comments, where a signed-in user can post
 * one. A product video (is_product_video, or no id) plays the URL it was given, with the title and
 * description from the extras and no comments.
 */
package com.zenmerix.theater.ui.movie;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenmerix.theater.R;
import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.api.VideoApi;
import com.zenmerix.theater.data.model.Video;
import com.zenmerix.theater.data.model.VideoComment;
import com.zenmerix.theater.data.repository.VideoRepository;
import com.zenmerix.theater.ui.profile.LoginActivity;
import com.zenmerix.theater.util.Constants;
import com.zenmerix.theater.util.RecentBrowseStore;
import com.zenmerix.theater.util.TokenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import retrofit2.Response;

public class VideoPlayActivity extends AppCompatActivity {

    /**
     * View references are set once in onCreate and used by the loaders and by renderComments on
     * the main thread.
     */
    private VideoView playerView;
    private ProgressBar progressBar;
    private TextView titleText, viewsText, descriptionText, commentCountText;
    private LinearLayout commentsLayout;
    private EditText commentInput;
    private View sendBtn;

    /**
     * A value of 0 or below selects product mode in onCreate. Otherwise it is the id used by
     * loadVideo, loadComments and postComment.
     */
    private int videoId;
    /**
     * Owned by the main thread. loadComments replaces its contents, postComment puts new entries
     * at the front, and renderComments draws the layout from it.
     */
    private final List<VideoComment> comments = new ArrayList<>();
    private final VideoRepository repository = new VideoRepository();
    /**
     * Each background task posts its result through this Handler, because the views may only be
     * changed on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);

        playerView = findViewById(R.id.player_view);
        progressBar = findViewById(R.id.progress_bar);
        titleText = findViewById(R.id.text_video_play_title);
        viewsText = findViewById(R.id.text_video_play_views);
        descriptionText = findViewById(R.id.text_video_description);
        commentCountText = findViewById(R.id.text_comment_count);
        commentsLayout = findViewById(R.id.layout_comments);
        commentInput = findViewById(R.id.edit_comment);
        sendBtn = findViewById(R.id.btn_send_comment);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        Intent intent = getIntent();
        // A missing extra gives 0, which sends the screen down the product branch below.
        videoId = intent.getIntExtra(Constants.EXTRA_VIDEO_ID, 0);
        String url = intent.getStringExtra("video_url");
        // A missing or empty video_url falls back to the intent's data URI, so a plain view intent
        // with a link can also play.
        if (TextUtils.isEmpty(url) && intent.getData() != null) url = intent.getData().toString();
        // In catalogue mode these extras show only until loadVideo replaces them with the server's
        // values.
        titleText.setText(intent.getStringExtra("video_title"));
        descriptionText.setText(intent.getStringExtra("video_description"));

        // For example, videoId 0 with is_product_video false still counts as a product video,
        // because there is no id to load.
        boolean productVideo = intent.getBooleanExtra("is_product_video", false) || videoId <= 0;
        if (productVideo) {
            // Product videos have no catalogue entry, so there is nothing to count or comment on.
            viewsText.setVisibility(View.GONE);
            commentCountText.setVisibility(View.GONE);
            commentsLayout.setVisibility(View.GONE);
            findViewById(R.id.layout_comment_input_bar).setVisibility(View.GONE);
            // The url may be null here, and play reports that case itself.
            play(url);
        } else {
            sendBtn.setOnClickListener(v -> postComment());
            // The two loads run on separate threads at the same time, and either may finish first.
            // Neither one reads what the other sets.
            loadVideo();
            loadComments();
        }
    }

    private void play(String url) {
        // An empty or null URL hides the spinner and shows a toast instead of handing a bad URI to
        // the player.
        if (TextUtils.isEmpty(url)) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, "视频地址无效", Toast.LENGTH_SHORT).show();
            return;
        }
        MediaController controller = new MediaController(this);
        // The controller is attached to the player view, so it pops up over the video when the
        // video is tapped.
        controller.setAnchorView(playerView);
        playerView.setMediaController(controller);
        playerView.setOnPreparedListener(mp -> progressBar.setVisibility(View.GONE));
        playerView.setOnErrorListener((mp, what, extra) -> {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, "视频播放失败", Toast.LENGTH_SHORT).show();
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own and does not call a completion listener.
            return true;
        });
        // The spinner stays up until the prepared or error listener hides it. start() may be
        // called before preparing ends, because VideoView starts once preparing is done.
        progressBar.setVisibility(View.VISIBLE);
        playerView.setVideoURI(Uri.parse(url));
        playerView.start();
    }

    private void loadVideo() {
        Executors.newSingleThreadExecutor().execute(() -> {
            VideoRepository.Result<Video> res = repository.getVideo(videoId);
            mainHandler.post(() -> {
                // The activity may be finishing or destroyed by the time the reply arrives, so
                // views are not touched then.
                if (isFinishing() || isDestroyed()) return;
                if (res.isSuccess()) {
                    Video video = res.data;
                    titleText.setText(video.getTitle());
                    viewsText.setText(video.getViewsFormatted() + " 次播放");
                    descriptionText.setText(video.getDescription());
                    // The video is recorded in recent browse only when it loaded successfully.
                    RecentBrowseStore.recordVideo(this, video);
                    // In this mode playback starts only once the server gives the URL, and any URL
                    // from the intent is not used.
                    play(video.getVideoUrl());
                } else {
                    // On failure nothing plays, so the spinner is hidden here and the repository's
                    // error text is shown.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, res.error, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void loadComments() {
        Executors.newSingleThreadExecutor().execute(() -> {
            // This stays null on a non-2xx status, an empty body or any exception. All of these
            // lead to the same failure toast.
            List<VideoComment> loaded = null;
            try {
                Response<VideoApi.CommentListResponse> response =
                        ApiClient.getVideoApi().getComments(videoId).execute();
                if (response.isSuccessful() && response.body() != null) {
                    loaded = response.body().getComments();
                }
            } catch (Exception ignored) {
            }
            // The value is copied into a variable that is never reassigned, so the lambda below
            // can capture it.
            List<VideoComment> result = loaded;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (result == null) {
                    Toast.makeText(this, "评论加载失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The list is replaced rather than appended to, so loading again does not
                // duplicate entries.
                comments.clear();
                comments.addAll(result);
                renderComments();
            });
        });
    }

    /** New comments are put first, matching the list the server returns newest first. */
    private void postComment() {
        // The text is trimmed, so input made only of whitespace counts as empty and is rejected.
        String content = commentInput.getText().toString().trim();
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // Signed-out users are sent to the login screen before any request is made. The typed
        // comment stays in the input box.
        if (!new TokenManager(this).isLoggedIn()) {
            Toast.makeText(this, "请先登录后发表评论", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // Disabled until the request ends, so a double tap cannot post twice.
        sendBtn.setEnabled(false);
        Map<String, String> body = new HashMap<>();
        body.put("content", content);
        Executors.newSingleThreadExecutor().execute(() -> {
            VideoComment posted = null;
            // The code stays 0 when no HTTP response arrived, such as on an exception. This lets
            // the main thread tell a network error from a server error.
            int code = 0;
            try {
                Response<VideoApi.CommentResponse> response =
                        ApiClient.getVideoApi().postComment(videoId, body).execute();
                code = response.code();
                if (response.isSuccessful() && response.body() != null) {
                    posted = response.body().getComment();
                }
            } catch (Exception ignored) {
            }
            VideoComment comment = posted;
            int status = code;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                // Re-enabled on every outcome, unless the activity is already closing.
                sendBtn.setEnabled(true);
                if (comment != null) {
                    commentInput.setText("");
                    // The new comment is added to the front of the list in place, so the full list
                    // is not fetched again.
                    comments.add(0, comment);
                    renderComments();
                    Toast.makeText(this, "评论成功", Toast.LENGTH_SHORT).show();
                } else if (status == 401) {
                    Toast.makeText(this, "登录状态已失效，请重新登录", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    // For example, a 500 response shows the comment-failed message, while an
                    // exception leaves status at 0 and shows the network-error message.
                    Toast.makeText(this, status == 0 ? "网络错误" : "评论失败", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void renderComments() {
        // The count comes from the list size, so it always matches what is drawn below.
        commentCountText.setText("评论 (" + comments.size() + ")");
        // Every call rebuilds the whole layout from the list, with two TextViews per comment.
        commentsLayout.removeAllViews();
        if (comments.isEmpty()) {
            // An empty list shows a single placeholder line instead of comment rows.
            TextView empty = new TextView(this);
            empty.setText("暂无评论，快来抢沙发吧");
            empty.setTextColor(getResources().getColor(R.color.text_hint));
            empty.setPadding(0, dp(12), 0, dp(12));
            commentsLayout.addView(empty);
            return;
        }
        for (VideoComment comment : comments) {
            TextView name = new TextView(this);
            name.setText(comment.getUserNickname());
            name.setTextSize(13);
            name.setTextColor(getResources().getColor(R.color.text_secondary));
            name.setPadding(0, dp(10), 0, 0);
            commentsLayout.addView(name);

            TextView body = new TextView(this);
            body.setText(comment.getContent());
            body.setTextSize(15);
            body.setTextColor(getResources().getColor(R.color.text_primary));
            body.setPadding(0, dp(2), 0, dp(8));
            commentsLayout.addView(body);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel. For example, 12 at density 2.625
        // gives 31.5, plus 0.5 is 32.0, so 32.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused but not resumed in onResume, so on return the user restarts it from
        // the controller.
        if (playerView != null && playerView.isPlaying()) playerView.pause();
    }

    @Override
    protected void onDestroy() {
        // Stops playback and releases the player before the activity is torn down.
        if (playerView != null) playerView.stopPlayback();
        super.onDestroy();
    }
}
