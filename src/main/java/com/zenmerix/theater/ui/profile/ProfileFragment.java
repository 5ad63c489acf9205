/*
 * Shows the profile tab in one of two states: a login and register section when signed out, or the
 * cached account details and shortcuts when signed in. refresh reads AuthRepository's login state
 * and cached user, and switches between the two sections. It runs on onResume, when the tab is
 * shown again after being hidden, and right after logout. View references are set in onCreateView.
 * refresh returns early once onDestroyView has cleared sectionUser.
 */
package com.zenmerix.theater.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenmerix.theater.R;
import com.zenmerix.theater.data.model.User;
import com.zenmerix.theater.data.repository.AuthRepository;
import com.zenmerix.theater.util.UpdateHelper;

/**
 * 我的 Fragment：未登录时显示登录/注册入口，登录后显示缓存的账号信息和功能入口。
 */
public class ProfileFragment extends Fragment {

    /**
     * Created again each time the view is created. It is used for the login state, the cached user
     * and logout.
     */
    private AuthRepository authRepository;
    private View sectionLogin;
    private View sectionUser;
    private View adManageBtn;
    private TextView nicknameText;
    private TextView usernameText;
    private TextView memberLevelText;
    private TextView vipStatusText;
    private TextView cPointsText;
    private TextView pPointsText;
    private TextView promoLevelText;
    private TextView referralCodeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        authRepository = new AuthRepository();
        sectionLogin = view.findViewById(R.id.section_login);
        sectionUser = view.findViewById(R.id.section_user);
        adManageBtn = view.findViewById(R.id.btn_ad_manage);
        nicknameText = view.findViewById(R.id.text_nickname);
        usernameText = view.findViewById(R.id.text_username);
        memberLevelText = view.findViewById(R.id.text_member_level);
        vipStatusText = view.findViewById(R.id.text_vip_status);
        cPointsText = view.findViewById(R.id.text_c_points);
        pPointsText = view.findViewById(R.id.text_p_points);
        promoLevelText = view.findViewById(R.id.text_promo_level);
        referralCodeText = view.findViewById(R.id.text_referral_code);

        // These buttons open their screens directly. Nothing here checks the login state first.
        view.findViewById(R.id.btn_login).setOnClickListener(v -> open(LoginActivity.class));
        view.findViewById(R.id.btn_register).setOnClickListener(v -> open(RegisterActivity.class));
        view.findViewById(R.id.btn_orders).setOnClickListener(v -> open(OrderListActivity.class));
        view.findViewById(R.id.btn_shipping_address).setOnClickListener(v -> open(ShippingAddressActivity.class));
        adManageBtn.setOnClickListener(v -> open(AdManageActivity.class));
        view.findViewById(R.id.btn_check_update).setOnClickListener(v ->
                UpdateHelper.checkForUpdate(getActivity(), true));
        view.findViewById(R.id.btn_logout).setOnClickListener(v -> {
            // refresh runs right after logout, so the login section appears without leaving the
            // tab.
            authRepository.logout();
            Toast.makeText(getContext(), "已退出登录", Toast.LENGTH_SHORT).show();
            refresh();
        });
        return view;
    }

    private void open(Class<?> target) {
        startActivity(new Intent(getActivity(), target));
    }

    /** 按登录状态切换两个区域，并填充缓存的用户信息。 */
    private void refresh() {
        // sectionUser is null before onCreateView and after onDestroyView. In those cases there
        // are no views to update.
        if (sectionUser == null) return;
        // A signed-out state and a missing cached user both lead to the same signed-out view.
        User user = authRepository.isLoggedIn() ? authRepository.getCachedUser() : null;
        // A session without a cached user is shown as signed out, since nothing can be displayed.
        sectionLogin.setVisibility(user == null ? View.VISIBLE : View.GONE);
        sectionUser.setVisibility(user == null ? View.GONE : View.VISIBLE);
        if (user == null) return;

        // If the nickname is empty or null, the username is shown in its place.
        nicknameText.setText(TextUtils.isEmpty(user.getNickname()) ? user.getUsername() : user.getNickname());
        usernameText.setText("账号：" + user.getUsername());
        memberLevelText.setText("会员等级：" + user.getMemberLevelName());
        if (user.isVip()) {
            // The expiry shows as a date, its first 10 characters, as on the wallet.
            String expires = user.getVipExpiresAt();
            // An expiry string shorter than 10 characters is shown whole, and an empty one shows
            // only the VIP label.
            vipStatusText.setText(TextUtils.isEmpty(expires) ? "VIP会员"
                    : "VIP会员，到期：" + (expires.length() >= 10 ? expires.substring(0, 10) : expires));
        } else {
            vipStatusText.setText("未开通VIP");
        }
        cPointsText.setText("C积分：" + user.getCPoints());
        pPointsText.setText("P积分：" + user.getPPoints());
        promoLevelText.setText("推广等级：" + user.getPromoLevelName());
        // A dash stands in when there is no referral code.
        referralCodeText.setText("邀请码：" + (TextUtils.isEmpty(user.getReferralCode()) ? "-" : user.getReferralCode()));
        // The role must equal "admin" exactly, case included. A null role hides the button without
        // an exception.
        adManageBtn.setVisibility("admin".equals(user.getRole()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after returning from login, register or any screen that may change the session.
        refresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // MainActivity switches tabs by hide/show, which does not call onResume.
        if (!hidden) refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing sectionUser is enough to make refresh return early. The other text views stay
        // referenced until the next onCreateView.
        sectionLogin = null;
        sectionUser = null;
        adManageBtn = null;
    }
}
