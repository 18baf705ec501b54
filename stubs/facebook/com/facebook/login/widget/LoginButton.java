// Stand-in for the Facebook SDK's LoginButton: a click signs in the stand-in person, whose e-mail
// the system property pellevik.signin.email sets, and hands the registered callback a token that
// the web-service replacement reads.
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {

	private FacebookCallback<LoginResult> callback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Log in with Facebook");
	}

	public void setReadPermissions(List<String> permissions) {
	}

	public void setFragment(Fragment fragment) {
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		if (callback != null) {
			String email = System.getProperty("pellevik.signin.email", "pet.lover@example.com");
			callback.onSuccess(new LoginResult(new AccessToken("stand-in-token:" + email)));
		}
		return true;
	}
}
