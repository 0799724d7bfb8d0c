/*
 * Builds the password reset URL for the lifecycle service. It puts a client access token and a
 * reset-password token on the reset password path resource.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle.data;

import android.content.Context;

import com.quaravex.mmplaylistapp.R;

import java.util.Locale;

public class ResetPasswordUrl extends LcmRequestUrl {

    private String mClientAccessToken;
    private String mResetPasswordToken;

    public ResetPasswordUrl(Context context, String lifecycleUrl, String clientAccessToken, String resetPasswordToken, String language) {
        super(context, lifecycleUrl, context.getString(R.string.lifecycle_email_reset_password_path), language);
        this.mClientAccessToken = clientAccessToken;
        this.mResetPasswordToken = resetPasswordToken;
    }

    @Override
    public String toString() {
        String urlString;
        // The two formats differ only in the lang parameter. When language is null, lang is left
        // out and redirect moves to position 5. An empty language still adds lang with no value.
        if (mLanguage != null) {
            urlString = String.format(Locale.US,
                    "%1$s%2$saccess_token=%3$s&resetPasswordToken=%4$s&lang=%5$s&redirect=%6$s",
                    mLifecycleUrl, mPath, mClientAccessToken, mResetPasswordToken, mLanguage, mRedirect);
        } else {
            urlString = String.format(Locale.US,
                    "%1$s%2$saccess_token=%3$s&resetPasswordToken=%4$s&redirect=%5$s",
                    mLifecycleUrl, mPath, mClientAccessToken, mResetPasswordToken, mRedirect);
        }
        return urlString;
    }
}
