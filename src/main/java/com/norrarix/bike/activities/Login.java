/*
 * Checks the entered e-mail and password, then sends them with device and app details to the login
 * endpoint on a background task. On success the answer becomes the active User; its e-mail, secret
 * key and bike id go into the preferences, and Main opens. A failed request or an unreadable
 * answer only shows a toast and leaves the form for another try.
 */
package com.norrarix.bike.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrarix.bike.R;
import com.norrarix.bike.data.User;
import com.norrarix.bike.internet.WebAsyncTask;
import com.norrarix.bike.resources.Params;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.DeviceInfo;
import com.norrarix.bike.utils.Logger2;
import com.norrarix.bike.utils.Messages;
import com.norrarix.bike.utils.Resource;

import java.util.Locale;

/**
 * Signs in against the backend; the answer's user becomes the active user.
 */
public class Login extends BaseActivity {
	public static final String TAG = "Login";

	private EditText emailField;
	private EditText passwordField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Application.setAppContext(this);
		getActionBar().setTitle(R.string.title_login);

		emailField = (EditText) findViewById(R.id.loginEmail);
		passwordField = (EditText) findViewById(R.id.loginPassword);
		findViewById(R.id.loginSignIn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}

	private void signIn() {
		// The e-mail is trimmed and lower-cased with a fixed locale, so the same address always
		// gives the same text whatever the device language. The password is sent exactly as typed.
		String email = emailField.getText().toString().trim().toLowerCase(Locale.ENGLISH);
		String password = passwordField.getText().toString();
		if (!Messages.isValidEmail(email)) {
			Toast.makeText(this, R.string.msg_invalidEmail, Toast.LENGTH_LONG).show();
			return;
		}
		if (password.isEmpty()) {
			Toast.makeText(this, R.string.msg_emptyPassword, Toast.LENGTH_LONG).show();
			return;
		}

		WebAsyncTask task = new WebAsyncTask(Resource.ApiEndpoint.UserLogin, new Params()
				.addParam("email", email)
				.addParam("password", password)
				.addParam("osVersion", Build.VERSION.RELEASE)
				.addParam("appVersion", DeviceInfo.ServiceUtils.getAppVersionName())
				.addParam("lang", Locale.getDefault().getLanguage()));
		// Cancelling does nothing, so the form stays as it is.
		task.setDoneListener(new WebAsyncTask.DoneListener() {
			@Override
			public void onTaskCancelled(Object controller) {
			}

			@Override
			public void onResultSuccessful(Object controller) {
				signedIn(((WebAsyncTask) controller).getResponse().getData());
			}

			@Override
			public void onResultFailed(Object controller) {
				WebAsyncTask request = (WebAsyncTask) controller;
				// With no error response at all, the request counts as having had no connection;
				// otherwise the server's detail text is shown.
				String message = request.getErrorResponse() == null ? getString(R.string.msg_noConnection)
						: request.getErrorResponse().getDetail();
				Toast.makeText(Login.this, message, Toast.LENGTH_LONG).show();
			}
		});
		task.execute();
	}

	/**
	 * Stores and activates the signed-in user, keeps the preferences other screens read, and
	 * opens Main.
	 */
	private void signedIn(String data) {
		try {
			// A missing key makes get return null, so the following getAsString throws. An answer
			// that is not a JSON object throws as well, and both end in the catch below.
			JsonObject answer = JsonParser.parseString(data).getAsJsonObject();
			String email = answer.get("email").getAsString();
			// A stored user with this e-mail is reused and updated instead of a new one being
			// made.
			User signedIn = User.getOneBy("email", email);
			if (signedIn == null) {
				signedIn = new User();
				signedIn.email = email;
			}
			signedIn.token = answer.get("token").getAsString();
			signedIn.secretKey = answer.get("secretKey").getAsString();
			signedIn.bikeID = answer.get("bikeID").getAsString();
			signedIn.activate();

			// The bike id is kept under the e-mail followed by "BIKEID", so each user on the
			// device has a separate entry.
			Application.getPreferencesEditor().putString("email", email)
					.putString("secretKey", signedIn.secretKey)
					.putString(email + "BIKEID", signedIn.bikeID).commit();

			startActivity(new Intent(this, Main.class));
			// finish removes the login screen, so going back from Main does not return to it.
			finish();
		} catch (Exception e) {
			Logger2.writeExceptionLog(e);
			Toast.makeText(this, R.string.msg_noConnection, Toast.LENGTH_LONG).show();
		}
	}
}
