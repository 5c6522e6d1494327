// Stand-in for the Facebook SDK (sign-in service): how a login's outcome is reported.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
