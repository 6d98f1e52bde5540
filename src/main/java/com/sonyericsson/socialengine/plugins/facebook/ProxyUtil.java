/*
 * Supplies the Facebook proxy object and the access token that goes with it, with static hooks
 * through which tests replace either one. getAccessToken asks AccountManager for an "ordinary"
 * token on a fixed account and blocks until it answers. Every failure ends in NoTokenException,
 * which carries a sign-in intent only when the account manager supplied one. The injected token
 * and proxy live in static fields shared by all callers, so a test should inject before the code
 * under test runs and clear them afterwards.
 */
package com.sonyericsson.socialengine.plugins.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sonymobile.facebook.proxy.api.FacebookProxy;

import java.io.IOException;

/**
 * Utility class for handling proxy api.
 */
public class ProxyUtil {
    private static final String LOG_TAG = ProxyUtil.class.getSimpleName();
    // Test data
    private static String sTestToken;
    /**
     * Set together with sTestToken; getAccessToken uses the injected token only when this is true
     * and the token is non-null.
     */
    private static boolean sTestTokenInjected = false;
    private static FacebookProxy sTestProxy;

    /**
     * Where you have a cached token, this exception is thrown if it is no longer valid.
     */
    public static class InvalidTokenException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Thrown if a new token could not be acquired.
     */
    public static class NoTokenException extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * An intent to launch the token authentication activity.
         */
        public Intent authIntent;

        /**
         * Description of cause
         */
        public String cause = "";

        /**
         * Constructor
         * @param exceptionCause Description of cause
         * @param authenticationIntent Intent to launch the authentication activity
         */
        public NoTokenException(String exceptionCause, Intent authenticationIntent) {
            super();
            this.cause = exceptionCause;
            this.authIntent = authenticationIntent;
        }
    }

    /**
     * Get a valid proxy token synchronously.
     *
     * This method blocks until a valid token is available, or an exception is thrown.
     * @return the token
     * @throws NoTokenException
     */
    public static String getAccessToken(Context context) throws NoTokenException {
        String token = null;

        // After injectTestToken(null) the flag is true but the token is null, so the account
        // lookup below runs as if nothing were injected.
        if (sTestTokenInjected && sTestToken != null) {
            return sTestToken;
        }
        AccountManager am = AccountManager.get(context);
        Account account = new Account(".", Utils.ACCOUNT_TYPE);
        // With notifyAuthFailure false, the account manager does not post a notification when the
        // user must sign in; it puts a launch intent under KEY_INTENT in the result instead.
        AccountManagerFuture<Bundle> result = am.getAuthToken(account,
                "ordinary",
                null,
                false,
                null,
                null);

        if (result != null) {
            try {
                // getResult blocks until the authenticator answers, so this method must not be
                // called on the main thread.
                Bundle bundle = result.getResult();
                token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                if (token == null) {
                    // Didn't have a token, get permission from user
                    Intent authIntent = bundle.getParcelable(AccountManager.KEY_INTENT);
                    // Thrown from inside the try, but none of the catches below match it, so it
                    // reaches the caller with the sign-in intent attached.
                    throw new NoTokenException("Token is not available", authIntent);
                }
                return token;
            } catch (OperationCanceledException e) { // NOPMD
                // Falling through to throw NoTokenException below
            } catch (AuthenticatorException e) { // NOPMD
                // Falling through to throw NoTokenException below
            } catch (IOException e) { // NOPMD
                // Falling through to throw NoTokenException below
            }
        }
        // Reached when the future is null or one of the catches ran; authIntent is null here, so
        // callers must check it before starting an activity.
        throw new NoTokenException(
                "No result received from AccountManager getAuthToken method", null);
    }

    /**
     * Get a FacebookProxy instance.
     *
     * If a test proxy has been injected, that is returned
     * @return a FacebookProxy
     */
    public static FacebookProxy getProxy() {
        // An injected proxy is handed to every caller as the same instance; otherwise each call
        // builds a fresh FacebookProxy.
        if (sTestProxy != null) {
            return sTestProxy;
        }
        return new FacebookProxy();
    }

    /**
     * Injection point for testing, to inject a mock object
     * into the proxy sync adapter. Pass null to use a new proxy instead.
     * @param proxy the proxy to use for testing
     */
    public static void injectTestProxy(FacebookProxy proxy) {
        sTestProxy = proxy;
    }

    /**
     * Injection point for testing, to inject a token for use in
     * tests to avoid needing to invoke OAuth authentication.
     * Pass null to clear the token
     * @param token the token to use in testing
     */
    public static void injectTestToken(String token) {
        sTestToken = token;
        sTestTokenInjected = true;
    }

    /**
     * Clear the test token injected by injectTestToken.
     * Normally used by tests as part of a teardown step
     */
    public static void clearTestToken() {
        sTestToken = null;
        sTestTokenInjected = false;
    }
}
