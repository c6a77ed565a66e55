/*
 * Shows the stored account and lets the user change the post filter, text size and auto-update.
 * Each change is saved at once through ProfileStore or RequestLimiter. onCreate records the filter
 * and text size as they were on entry, and finish compares them with the stored values to tell the
 * caller whether the feed must reload. Picking another account goes through SelectAccountActivity;
 * on success the new profile is shown again and sent to the server.
 */
package com.telrarex.vkapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.telrarex.vkapp.activity.BaseProfileActivity;
import com.telrarex.vkapp.activity.SelectAccountActivity;
import com.telrarex.vkapp.util.ProfileStore;
import com.telrarex.vkapp.util.RequestLimiter;

/**
 * The user's account and the settings the feed reads: post filter, text size and auto-update.
 * Returns reload_posts=true when the feed's list must be rebuilt.
 */
public class MyProfileActivity extends BaseProfileActivity {

    /**
     * onActivityResult matches this code to tell the account screen's reply apart from any other.
     */
    private static final int REQUEST_SELECT_ACCOUNT = 20180311;
    /**
     * TEXT_SIZES and TEXT_SIZE_IDS are parallel arrays: entry i of one pairs with entry i of the
     * other, so both must keep the same length and order.
     */
    private static final float[] TEXT_SIZES = {14f, 16f, 20f};
    private static final int[] TEXT_SIZE_IDS = {R.id.my_profile_text_small, R.id.my_profile_text_medium, R.id.my_profile_text_large};

    private ProfileStore profileStore;
    private String appId;
    private boolean initialFilter;
    private float initialTextSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_profile);
        appId = getIntent().getStringExtra("app_id");
        profileStore = new ProfileStore(getApplicationContext());
        final RequestLimiter limiter = new RequestLimiter(getApplicationContext());
        // Snapshot of the entry values, compared against the stored values in finish.
        initialFilter = profileStore.isFilterEnabled();
        initialTextSize = profileStore.getTextSize();
        setupProfile(appId, profileStore.getProfile());

        CheckBox filter = findViewById(R.id.my_profile_filter);
        filter.setChecked(initialFilter);
        filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                profileStore.setFilterEnabled(checked);
            }
        });
        CheckBox autoUpdate = findViewById(R.id.my_profile_auto_update);
        autoUpdate.setChecked(limiter.isAutoUpdateEnabled());
        autoUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                limiter.setAutoUpdateEnabled(checked);
            }
        });
        RadioGroup textSize = findViewById(R.id.my_profile_text_size);
        // The comparison is exact, so only a stored size equal to one of the three entries checks
        // a button; a stored 18, for example, leaves none checked.
        for (int i = 0; i < TEXT_SIZES.length; i++) {
            if (TEXT_SIZES[i] == initialTextSize) {
                textSize.check(TEXT_SIZE_IDS[i]);
            }
        }
        textSize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button back to its size; an id not in the array stores nothing.
                for (int i = 0; i < TEXT_SIZE_IDS.length; i++) {
                    if (TEXT_SIZE_IDS[i] == checkedId) {
                        profileStore.setTextSize(TEXT_SIZES[i]);
                    }
                }
            }
        });
        findViewById(R.id.my_profile_select_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getApplicationContext(), SelectAccountActivity.class), REQUEST_SELECT_ACCOUNT);
            }
        });
        findViewById(R.id.navigation_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_ACCOUNT && resultCode == RESULT_OK) {
            // The account screen saves the profile itself, so the new one is read back from
            // ProfileStore, shown, and then sent to the server.
            setupProfile(appId, profileStore.getProfile());
            refreshProfile(appId, profileStore.getProfile());
        }
    }

    @Override
    public void finish() {
        // The back button also ends in finish, so a result is always set. reload_posts is true
        // only if the filter or text size differs from its entry value; toggling and then toggling
        // back gives false, and auto-update is not part of the comparison.
        Intent result = new Intent();
        result.putExtra("reload_posts", initialFilter != profileStore.isFilterEnabled()
                || initialTextSize != profileStore.getTextSize());
        setResult(RESULT_OK, result);
        super.finish();
    }
}
