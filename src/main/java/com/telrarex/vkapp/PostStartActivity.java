/*
 * Opens PostActivity and closes itself when the network is connected. Otherwise it stays on the
 * start layout, where the reconnect button repeats the check and shows an unreachable-network
 * message when it fails again.
 */
package com.telrarex.vkapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import common.app.core.BaseStartActivity;
import common.app.core.util.NetworkChecker;

public class PostStartActivity extends BaseStartActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        if (tryOpenPosts()) {
            finish();
        }
        setupReconnectButton();
    }

    private void setupReconnectButton() {
        findViewById(R.id.btn_reconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReconnectClicked();
            }
        });
    }

    private void onReconnectClicked() {
        if (tryOpenPosts()) {
            finish();
        } else {
            showMessage(getString(R.string.msg_network_is_unreachable));
        }
    }

    /**
     * Returns whether PostActivity was started; callers finish this screen only in that case.
     */
    private boolean tryOpenPosts() {
        if (NetworkChecker.isConnected(getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), PostActivity.class));
            return true;
        } else {
            return false;
        }
    }
}
