/*
 * Lets an admin compose an ad, pick an image and publish it. chooseImage opens the system document
 * picker, and onActivityResult stores the returned Uri, clears any earlier upload URL and shows a
 * preview. publishAd checks the title and image, disables the button and, on a background thread,
 * uploads the image only if no uploaded URL is cached, then createAd posts the ad with that URL.
 * Results return on the UI thread to re-enable the button, and the screen finishes on success. The
 * cached URL lets a retry after a failed create reuse the uploaded image.
 */
package com.zenmerix.theater.ui.profile;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.zenmerix.theater.R;
import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.api.UploadApi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

/**
 * 管理员广告发布页。
 *
 * 这里负责选择广告图片、上传图片，并创建电影页广告位或启动弹窗。
 */
public class AdManageActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private static final int REQ_PICK_IMAGE = 2401;

    private EditText titleInput;
    private EditText descInput;
    private EditText linkInput;
    private EditText sortInput;
    private Spinner placementSpinner;
    private TextView imageStatus;
    private ImageView imagePreview;
    private Button publishBtn;

    /**
     * Content Uri from the picker; uploadSelectedImage reads its bytes and name.
     */
    private Uri selectedImageUri;
    /**
     * Server URL from the last successful upload of the current image; null means the next publish
     * must upload first.
     */
    private String uploadedImageUrl;

    /** 初始化广告表单和事件。 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 创建页面 UI。
        setContentView(R.layout.activity_ad_manage);

        // 找到页面控件。
        ImageView backBtn = findViewById(R.id.btn_back);
        titleInput = findViewById(R.id.edit_ad_title);
        descInput = findViewById(R.id.edit_ad_description);
        linkInput = findViewById(R.id.edit_ad_link);
        sortInput = findViewById(R.id.edit_ad_sort);
        placementSpinner = findViewById(R.id.spinner_ad_placement);
        imageStatus = findViewById(R.id.text_image_status);
        imagePreview = findViewById(R.id.img_ad_preview);
        Button chooseBtn = findViewById(R.id.btn_choose_image);
        publishBtn = findViewById(R.id.btn_publish_ad);

        setupPlacementSpinner();
        // 关闭当前页面。
        backBtn.setOnClickListener(v -> finish());
        // 点击后调用系统文件选择器选择本地广告图片。
        chooseBtn.setOnClickListener(v -> chooseImage());
        // 点击后上传图片并创建广告位数据。
        publishBtn.setOnClickListener(v -> publishAd());
    }

    /** 初始化广告位置下拉框。 */
    private void setupPlacementSpinner() {
        // 广告投放位置选项，顺序与提交时的 placement 取值对应。
        String[] displays = {"电影页10格广告位", "启动弹窗广告"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, displays);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        placementSpinner.setAdapter(adapter);
    }

    /** 打开本地图片选择器。 */
    private void chooseImage() {
        // 使用 SAF 打开系统文件选择器，兼容分区存储，并申请长期读取权限便于上传前再次读取。
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, REQ_PICK_IMAGE);
    }

    /** 接收系统文件选择器返回的广告图片。 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes leave the current image and URL unchanged.
        if (requestCode == REQ_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            // 保存用户选择的本地图片 URI。
            selectedImageUri = data.getData();
            // 新图片需要重新上传；清空旧 URL，避免误用上一次图片地址。
            uploadedImageUrl = null;
            // If the picker returned no Uri, the old URL has still been cleared, and the preview
            // and status stay as they were.
            if (selectedImageUri != null) {
                // 持久授权失败时忽略，不影响本次发布。
                try {
                    getContentResolver().takePersistableUriPermission(
                            selectedImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) {
                }
                Glide.with(this).load(selectedImageUri).centerCrop().into(imagePreview);
                imageStatus.setText("已选择图片，发布时会自动上传");
            }
        }
    }

    /** 上传图片后创建广告记录。 */
    private void publishAd() {
        // 提交前先校验标题。
        String title = titleInput.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            titleInput.setError("请输入广告标题");
            return;
        }
        // Passes if there is either a picked image or an already uploaded URL.
        if (selectedImageUri == null && TextUtils.isEmpty(uploadedImageUrl)) {
            // 广告需要展示图片，未选择时直接提示。
            Toast.makeText(this, "请先选择广告图片", Toast.LENGTH_SHORT).show();
            return;
        }

        // 发布期间禁用按钮，防止重复提交。
        publishBtn.setEnabled(false);
        publishBtn.setText("发布中...");
        // 上传和创建广告都是网络/IO 操作，放到后台线程。
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // Example: the upload succeeds but the create call throws, so uploadedImageUrl is
                // already set and the next tap skips the upload.
                String imageUrl = uploadedImageUrl;
                if (TextUtils.isEmpty(imageUrl)) {
                    // 先上传图片拿到 URL，再把 URL 写入广告配置。
                    imageUrl = uploadSelectedImage();
                    uploadedImageUrl = imageUrl;
                }
                // 上传成功后创建广告记录，客户端只提交图片 URL。
                createAd(imageUrl);
            } catch (Exception e) {
                // Any exception from upload or create lands here and restores the button so the
                // user can retry.
                runOnUiThread(() -> {
                    publishBtn.setEnabled(true);
                    publishBtn.setText("发布广告");
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        });
        // The thread ends once this task is done, as no other task is queued.
        executor.shutdown();
    }

    /** 从系统选择器返回的 Uri 读取图片并上传。 */
    private String uploadSelectedImage() throws Exception {
        // The whole image is read into memory before the request is built.
        byte[] bytes = readBytes(selectedImageUri);
        String filename = getFileName(selectedImageUri);
        // getFileName also falls back to this name, so this guard only covers an empty or null
        // display name.
        if (filename == null || filename.trim().isEmpty()) {
            filename = "movie_ad.jpg";
        }
        RequestBody body = RequestBody.create(bytes, MediaType.parse("image/*"));
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", filename, body);
        Response<Map<String, Object>> response = ApiClient.getInstance()
                // 图片上传走独立 UploadApi。
                .create(UploadApi.class)
                .uploadImage(part)
                .execute();
        if (!response.isSuccessful() || response.body() == null) {
            throw new Exception(parseError(response, "图片上传失败"));
        }
        // The server must return a "url" key; any non-null value is turned into its string form.
        Object url = response.body().get("url");
        if (url == null) {
            throw new Exception("图片上传失败，服务器未返回地址");
        }
        return String.valueOf(url);
    }

    /** 调用后端广告接口写入广告记录。 */
    private void createAd(String imageUrl) throws Exception {
        // 后端 ads API 写入广告记录，客户端只提交图片 URL。
        Map<String, Object> body = new HashMap<>();
        // Spinner position 1 maps to "startup_popup" and every other position to "movie_grid", so
        // this must follow the order of the displays array.
        body.put("placement", placementSpinner.getSelectedItemPosition() == 1 ? "startup_popup" : "movie_grid");
        body.put("title", titleInput.getText().toString().trim());
        body.put("description", descInput.getText().toString().trim());
        body.put("link_url", linkInput.getText().toString().trim());
        body.put("image_url", imageUrl);
        body.put("is_active", true);
        body.put("sort_order", parseSortOrder());
        // Runs synchronously on the background thread; a network failure throws to publishAd's
        // catch, while an HTTP error status is handled in the UI callback below.
        Response<Map<String, Object>> response = ApiClient.getAdsApi().createAd(body).execute();
        // The button is restored in both branches; only success closes the screen.
        runOnUiThread(() -> {
            publishBtn.setEnabled(true);
            publishBtn.setText("发布广告");
            if (response.isSuccessful()) {
                Toast.makeText(this, "广告已发布", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(this, parseError(response, "广告发布失败"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 解析广告排序输入，空值或非法值按 0 处理。 */
    private int parseSortOrder() {
        // 空值或非法输入都按 0 处理，负数取 0，避免影响提交。
        String raw = sortInput.getText().toString().trim();
        if (TextUtils.isEmpty(raw)) return 0;
        try {
            // Examples: "12" gives 12, "-5" gives 0, and "abc" or a value too large for int throws
            // and gives 0.
            return Math.max(0, Integer.parseInt(raw));
        } catch (Exception e) {
            return 0;
        }
    }

    /** 通过 ContentResolver 读取用户选择的图片内容。 */
    private byte[] readBytes(Uri uri) throws Exception {
        // 通过 ContentResolver 读取系统文件选择器返回的内容，兼容 content:// 类型无法直接转 File 的场景。
        InputStream input = getContentResolver().openInputStream(uri);
        if (input == null) throw new Exception("无法读取图片");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Copies in 8 KB chunks until read returns -1 at end of stream.
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } finally {
            input.close();
        }
        return output.toByteArray();
    }

    /** 读取图片原始文件名，用于上传后保留易识别的文件名。 */
    private String getFileName(Uri uri) {
        // 优先读取系统文件选择器返回的 DISPLAY_NAME，保持上传后文件名可读。
        Cursor cursor = null;
        try {
            // Takes DISPLAY_NAME from the first row; errors are ignored, the cursor is closed in
            // finally, and any miss falls through to the default name.
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return "movie_ad.jpg";
    }

    /** 从 Retrofit 错误响应中读取后端 error 字段。 */
    private String parseError(Response<?> response, String fallback) {
        try {
            if (response.errorBody() != null) {
                // Expects a JSON object with an "error" field; a missing error body, non-JSON text
                // or absent field all return the fallback.
                String errBody = response.errorBody().string();
                Map<?, ?> errData = new Gson().fromJson(errBody, Map.class);
                Object msg = errData.get("error");
                if (msg != null) return String.valueOf(msg);
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }
}
