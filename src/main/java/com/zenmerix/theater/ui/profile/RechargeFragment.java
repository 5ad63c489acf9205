/*
 * Hosts the wallet screen as a tab. onCreateView inflates the layout and binds a
 * WalletScreenController with false as its flag, where WalletActivity passes true. The wallet
 * reloads each time the tab becomes visible: on resume while it is not hidden, or when a hide/show
 * switch reveals it.
 */
package com.zenmerix.theater.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenmerix.theater.R;

/**
 * 充值 Tab：嵌入式钱包页面，全部逻辑在 WalletScreenController。
 */
public class RechargeFragment extends Fragment {

    /**
     * Set in onCreateView, so it is null until the view exists; onHiddenChanged checks for that
     * before loading.
     */
    private WalletScreenController controller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recharge, container, false);
        controller = new WalletScreenController(requireActivity(), view, false);
        controller.bind();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MainActivity hides and shows tabs, so a hidden tab does not load until it is shown.
        if (!isHidden()) {
            controller.loadWallet();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && controller != null) {
            controller.loadWallet();
        }
    }
}
