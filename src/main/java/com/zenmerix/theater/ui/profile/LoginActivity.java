/*
 * Signs a user in with a username and password, then closes so the screen that opened it is shown
 * again. The login button starts a request to AuthRepository on a single background thread. The
 * result is posted back to the main thread through a Handler, where the screen either finishes or
 * shows the error and lets the user try again. A link opens RegisterActivity on top of this
 * screen.
 */
package com.zenmerix.theater.ui.profile;

import android.content.Intent;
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
 * 登录页：用户名 + 密码登录，成功后关闭。
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Brings the login result from the worker thread back to the main thread, where views and
     * toasts may be used.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AuthRepository authRepository;
    private EditText usernameInput;
    private EditText passwordInput;
    private Button loginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        authRepository = new AuthRepository();

        usernameInput = findViewById(R.id.edit_username);
        passwordInput = findViewById(R.id.edit_password);
        loginBtn = findViewById(R.id.btn_login);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        loginBtn.setOnClickListener(v -> login());
        // RegisterActivity opens on top of this screen, which stays underneath and is not
        // finished.
        findViewById(R.id.link_register).setOnClickListener(v ->
                startActivity(new Intent(this, RegisterActivity.class)));
    }

    private void login() {
        String username = usernameInput.getText().toString().trim();
        // The password is not trimmed, unlike the username, so leading or trailing spaces are sent
        // as part of it.
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled until the reply arrives, so one tap sends one request.
        loginBtn.setEnabled(false);
        Executors.newSingleThreadExecutor().execute(() -> {
            AuthRepository.Result<User> result = authRepository.login(username, password);
            mainHandler.post(() -> {
                // The screen may have been closed while the request ran, so the result is then
                // dropped without touching views.
                if (isFinishing() || isDestroyed()) return;
                // The button is enabled again on every outcome, success or failure.
                loginBtn.setEnabled(true);
                if (result.isSuccess()) {
                    Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
                    // Finishing returns to the previous screen. For example, ProfileFragment
                    // refreshes in onResume and so shows the new session.
                    finish();
                } else {
                    // If the repository gives no error text, a generic failure message is shown.
                    Toast.makeText(this, result.error != null ? result.error : "登录失败",
                            Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
