/*
 * Shows the locally saved shipping address in three text fields when the screen opens. On save it
 * trims the values and writes them back through ShippingAddressManager, but only when receiver,
 * phone and address are all non-empty; otherwise a toast asks for the missing parts and the screen
 * stays open. A successful save closes the screen.
 */
package com.zenmerix.theater.ui.profile;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenmerix.theater.R;
import com.zenmerix.theater.util.ShippingAddressManager;

/**
 * 收货地址编辑页：从本地读取并保存收货人、电话和地址。
 */
public class ShippingAddressActivity extends AppCompatActivity {

    private ShippingAddressManager addressManager;
    private EditText nameInput;
    private EditText phoneInput;
    private EditText addressInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_address);
        addressManager = new ShippingAddressManager(this);

        nameInput = findViewById(R.id.edit_receiver_name);
        phoneInput = findViewById(R.id.edit_receiver_phone);
        addressInput = findViewById(R.id.edit_receiver_address);

        // The result of getAddress is used without a null check, and its three getters fill the
        // fields directly.
        ShippingAddressManager.ShippingAddress saved = addressManager.getAddress();
        nameInput.setText(saved.getName());
        phoneInput.setText(saved.getPhone());
        addressInput.setText(saved.getAddress());

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_save_address).setOnClickListener(v -> save());
    }

    private void save() {
        // Trimming before the empty check means a field holding only spaces counts as empty and
        // blocks the save.
        String name = nameInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        String address = addressInput.getText().toString().trim();
        // Same rule as ShippingAddress.isComplete: all three parts are needed to place an order.
        if (name.isEmpty() || phone.isEmpty() || address.isEmpty()) {
            Toast.makeText(this, "请完整填写收货人、电话和地址", Toast.LENGTH_SHORT).show();
            return;
        }
        // The trimmed values are stored, not the raw field text, and the write happens before
        // finish so it is never skipped by closing.
        addressManager.saveAddress(name, phone, address);
        Toast.makeText(this, "收货地址已保存", Toast.LENGTH_SHORT).show();
        finish();
    }
}
