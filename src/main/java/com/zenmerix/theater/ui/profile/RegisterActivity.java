/*
 * Collects the registration fields and rejects the form unless username, password, nickname and
 * email are all non-empty. It then calls AuthRepository.registerWithEmail on a worker thread and
 * posts the result back to the main thread through mainHandler. The register button is disabled
 * while the call runs, so repeated taps cannot start parallel requests. Success shows a toast and
 * closes the screen. Failure re-enables the button and shows the repository's error text, or a
 * generic message when that is null.
 */
package com.zenmerix.theater.ui.profile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenmerix.theater.R;
import com.zenmerix.theater.data.model.User;
import com.zenmerix.theater.data.repository.AuthRepository;

import java.util.concurrent.Executors;

/**
 * 注册页：用户名、密码、昵称、邮箱必填，邀请码选填；成功后已登录。
 */
public class RegisterActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so the result callback can show toasts and change views even
     * though the request finishes on a worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AuthRepository authRepository;
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText nicknameInput;
    private EditText emailInput;
    private EditText inviteCodeInput;
    private Button registerBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        authRepository = new AuthRepository();

        usernameInput = findViewById(R.id.edit_username);
        passwordInput = findViewById(R.id.edit_password);
        nicknameInput = findViewById(R.id.edit_nickname);
        emailInput = findViewById(R.id.edit_email);
        inviteCodeInput = findViewById(R.id.edit_invite_code);
        registerBtn = findViewById(R.id.btn_register);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        registerBtn.setOnClickListener(v -> register());
    }

    private void register() {
        String username = usernameInput.getText().toString().trim();
        // The password is not trimmed, unlike the other fields, so leading or trailing spaces stay
        // part of it; a password of only spaces passes the empty check.
        String password = passwordInput.getText().toString();
        String nickname = nicknameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        // The invite code is optional and may reach the repository as an empty string.
        String inviteCode = inviteCodeInput.getText().toString().trim();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)
                || TextUtils.isEmpty(nickname) || TextUtils.isEmpty(email)) {
            Toast.makeText(this, "请填写用户名、密码、昵称和邮箱", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled before the worker starts; it is enabled again only in the posted callback, once
        // a result exists.
        registerBtn.setEnabled(false);
        // A new single-thread executor is created for each accepted tap and runs only this one
        // request.
        Executors.newSingleThreadExecutor().execute(() -> {
            // An empty invite code is left out of the request by the repository.
            AuthRepository.Result<User> result =
                    authRepository.registerWithEmail(username, password, nickname, email, inviteCode);
            mainHandler.post(() -> {
                // The screen may have been closed while the request ran; touching its views or
                // finishing it again is skipped in that case.
                if (isFinishing() || isDestroyed()) return;
                registerBtn.setEnabled(true);
                if (result.isSuccess()) {
                    Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(this, result.error != null ? result.error : "注册失败",
                            Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
