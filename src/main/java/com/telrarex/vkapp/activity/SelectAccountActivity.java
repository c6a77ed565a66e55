/*
 * Lists the names of the device's accounts in a single-choice list and asks for a nickname. On OK
 * it checks that an account is picked and the nickname is not blank, and shows a message if either
 * is missing. On success it saves the profile through ProfileStore and returns RESULT_OK, echoing
 * back the accountRequest extra it was started with so the caller can tell which request is being
 * answered.
 */
package com.telrarex.vkapp.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.telrarex.vkapp.R;
import com.telrarex.vkapp.model.Profile;
import com.telrarex.vkapp.util.ProfileStore;

import common.app.core.BaseStartActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of the device's accounts (its name is the email) and a nickname, and stores them as
 * the user's profile.
 */
public class SelectAccountActivity extends BaseStartActivity {

    private ListView accountList;
    private EditText nicknameInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_account);
        accountList = findViewById(R.id.account_list);
        nicknameInput = findViewById(R.id.account_nickname);

        List<String> emails = new ArrayList<>();
        // The list can be empty; then nothing can be checked and onOk never gets past its first
        // check.
        for (Account account : AccountManager.get(this).getAccounts()) {
            emails.add(account.name);
        }
        accountList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        accountList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, emails));

        findViewById(R.id.account_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });
    }

    private void onOk() {
        // INVALID_POSITION means no row is checked.
        int position = accountList.getCheckedItemPosition();
        // The trim makes a whitespace-only nickname count as empty.
        String nickname = nicknameInput.getText().toString().trim();
        if (position == ListView.INVALID_POSITION) {
            showMessage(getString(R.string.account_choose));
        } else if (nickname.isEmpty()) {
            showMessage(getString(R.string.account_enter_nickname));
        } else {
            new ProfileStore(getApplicationContext())
                    .setProfile(new Profile((String) accountList.getItemAtPosition(position), nickname));
            Intent result = new Intent();
            result.putExtra("accountSelected", true);
            result.putExtra("accountRequest", getIntent().getStringExtra("accountRequest"));
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
