/*
 * Shows one stored user profile, chosen by the user_profile_id extra. The screen shows the user
 * name, colored by GenderMapper from the gender, and an avatar loaded through ImageLoader.
 * onCreate sets the layout, binds the views, loads and binds the profile, then wires the title and
 * the back arrow to close the screen.
 */
package com.telrarex.vkapp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.telrarex.vkapp.activity.BaseProfileActivity;
import com.telrarex.vkapp.data.db.DataManager;
import com.telrarex.vkapp.model.UserProfile;
import com.telrarex.vkapp.util.GenderMapper;
import com.telrarex.vkapp.util.ImageLoader;

public class ProfileActivity extends BaseProfileActivity {

    private ImageView avatarImage;
    private TextView nicknameText;
    private TextView titleText;
    private ImageView backBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        bindViews();
        // A missing extra gives id 0, which is passed to the profile store as is.
        long profileId = getIntent().getLongExtra("user_profile_id", 0);
        DataManager dataManager = new DataManager(getApplicationContext());
        UserProfile userProfile = dataManager.getUserProfileStore().getUserProfile(profileId);
        bindProfile(userProfile);
        setupClickListeners();
    }

    private void bindViews() {
        titleText = findViewById(R.id.profile_title);
        backBtn = findViewById(R.id.navigation_back);
        nicknameText = findViewById(R.id.profile_nickname);
        avatarImage = findViewById(R.id.profile_avatar);
    }

    private void bindProfile(UserProfile userProfile) {
        nicknameText.setText(userProfile.getUserName());
        // The color resource comes from GenderMapper and is resolved without a theme.
        nicknameText.setTextColor(ResourcesCompat.getColor(getResources(), GenderMapper.getColorRes(userProfile.getGender()), null));
        ImageLoader.loadAvatar(this, avatarImage, userProfile.getAvatarKey(), true, false);
    }

    private void setupClickListeners() {
        // The title and the back arrow both only finish the activity, without setting a result.
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
