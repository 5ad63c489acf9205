/*
 * Shows the wallet as a full screen. It binds a WalletScreenController to the content view with
 * true as its flag and reloads the wallet on every resume, including the first one after onCreate.
 */
package com.zenmerix.theater.ui.profile;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zenmerix.theater.R;

/**
 * 独立钱包页面（返回按钮关闭）；用户信息变化时控制器设置 RESULT_OK。
 */
public class WalletActivity extends AppCompatActivity {

    private WalletScreenController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        controller = new WalletScreenController(this, findViewById(android.R.id.content), true);
        controller.bind();
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.loadWallet();
    }
}
