/*
 * Lists the device's accounts of type "com.google" as radio buttons, then logs in or registers
 * with the chosen account name and an empty password through the inherited flow. The next button
 * stays disabled until a button is checked. Another button opens TBAccountInputActivity for typed
 * credentials.
 */
package com.solnovik.toreba;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.TorebaUrls;

public class TBAccountSelectActivity extends TBAccountActivity {
	
	private Account[] accounts = null;
	/**
	 * Index into accounts of the checked button. It stays -1 until the group reports a check,
	 * which is also when the next button is enabled.
	 */
	private int selectedIndex = -1;

	@Override
	protected void initialize() {
		Logger.logInfo("create");
		
		super.initialize();

		setContentView(R.layout.tb_account_select);
	}

	@Override
	protected void bindViews() {
		Logger.logInfo("layout");
		
		super.bindViews();
		
		final RadioGroup group = (RadioGroup)this.findViewById(R.id.radioGroup);
		RadioGroup.LayoutParams buttonParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
		
		AccountManager am = AccountManager.get(this);
		this.accounts = am.getAccountsByType("com.google");
		
		int buttonIndex = 0;
		for (Account account : this.accounts) {
			RadioButton button = new RadioButton(this);
			// Each button's id equals its position in accounts, so the checkedId passed to the
			// listener can index accounts directly. For two accounts the ids are 0 and 1.
			button.setId(buttonIndex);
			button.setText(account.name);
			button.setLayoutParams(buttonParams);
			button.setTextColor(Color.BLACK);
			button.setTextSize(18);
			
			group.addView(button);
			buttonIndex += 1;
		}
		
		final Button nextButton = (Button)this.findViewById(R.id.nextButton);
		// With no accounts there are no buttons, nothing can be checked, and the next button stays
		// disabled.
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final CheckBox checkBox = (CheckBox) TBAccountSelectActivity.this.findViewById(R.id.createAccountBox);
				// The account name is sent as the email with an empty password.
				login(checkBox.isChecked(), accounts[selectedIndex].name, "");
			}
		});
		
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				nextButton.setEnabled(true);
				selectedIndex = checkedId;
			}
		});
		
		
		findViewById(R.id.tosbtn).setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				String tosurl = TorebaUrls.baseUrl + AppConfig.getInstance().language + "/support/terms/service";
				Uri uri = Uri.parse(tosurl);
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		});
		
		findViewById(R.id.input_account).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TBAccountSelectActivity.this, TBAccountInputActivity.class));
			}
		});
		
	}
}
