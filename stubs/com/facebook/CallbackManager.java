// Stand-in for the Facebook SDK (sign-in service): passes the login screen's activity result to
// the login callback registered on it (see login/LoginManager).
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    class Impl implements CallbackManager {
        private FacebookCallback<LoginResult> loginCallback;

        public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
            loginCallback = callback;
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LoginManager.REQUEST_CODE || loginCallback == null) {
                return false;
            }
            return LoginManager.getInstance().onActivityResult(resultCode, data, loginCallback);
        }
    }
}
