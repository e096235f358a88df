/*
 * Handles login with a typed email and password. It fills in the fields from the stored
 * credentials when both are set, and the next button passes them to the inherited login flow,
 * which registers instead when the create-account box is checked. Other buttons close the screen
 * or open the terms page in a browser.
 */
package com.solnovik.toreba;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.TorebaUrls;

public class TBAccountInputActivity extends TBAccountActivity {
	
	private EditText emailField;
	private EditText passwordField;

	@Override
	protected void initialize() {
		Logger.logInfo("create");
		
		// super.initialize must run first so that the session and progress dialog exist before
		// login is called.
		super.initialize();

		setContentView(R.layout.tb_account_input);
	}

	@Override
	protected void bindViews() {
		Logger.logInfo("layout");
		
		super.bindViews();
		
		this.emailField = (EditText)findViewById(R.id.loginMailAddress);
		this.passwordField = (EditText)findViewById(R.id.loginPassword);
		
		// initial data
		String email = AppConfig.getInstance().getEmail();
		String password = AppConfig.getInstance().getPassword();
		// Both values must be non-empty. After a failed login both are cleared, so the fields
		// start blank.
		if (email.length() > 0 && password.length() > 0) {
			this.emailField.setText(email);
			this.passwordField.setText(password);
		}
		
		
		
		findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final CheckBox checkBox = (CheckBox) TBAccountInputActivity.this.findViewById(R.id.createAccountBox);
				final String email = emailField.getText().toString();
				final String password = passwordField.getText().toString();
				
				// Only the password is checked. An empty one shows the error dialog without any
				// request, while an empty email is still sent.
				if (password.length() > 0) {
					try {
						login(checkBox.isChecked(), email, password);
					} catch (Exception e) {
						Logger.logError(e.toString());
					}
				} else {
					showLoginErrorDialog();
				}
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
	}
}
