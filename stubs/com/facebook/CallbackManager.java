// Stand-in for the Facebook SDK's callback manager: it reads the sign-in screen's activity result.
// RESULT_OK with the extras access_token and user_id is a sign-in with that token, which becomes
// the current token; RESULT_CANCELED is a cancel; anything else is an error.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
	private FacebookCallback<LoginResult> loginCallback;

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
		loginCallback = callback;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LoginManager.REQUEST_CODE || loginCallback == null)
			return false;
		String token = data == null ? null : data.getStringExtra("access_token");
		if (resultCode == Activity.RESULT_OK && token != null) {
			AccessToken accessToken = new AccessToken(token, data.getStringExtra("user_id"));
			AccessToken.setCurrentAccessToken(accessToken);
			loginCallback.onSuccess(new LoginResult(accessToken));
		} else if (resultCode == Activity.RESULT_CANCELED) {
			loginCallback.onCancel();
		} else {
			loginCallback.onError(new FacebookException("sign-in failed: result " + resultCode));
		}
		return true;
	}
}
