/*
 * Client for an account web service that offers sign-up, account verification, login, a password
 * reset request, a password change and a profile change. Each public call replaces nulls with
 * empty strings and packs its arguments into a JSON object. It encrypts that object with
 * DataCiphered under the API key and the current Unix time in seconds. It then posts the
 * ciphertext and the time through HttpRequest.post to an endpoint resolved against the server URL.
 * The reply is decrypted with the same time value, and its integer state, plus any token, is
 * wrapped in a result object. The calls block on network I/O, so they belong on a worker thread.
 */
package com.norvevia.android.web.eac;

import android.Manifest;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the server URL, the API key and the debug flag. The request methods read these fields
 * but never change them, so one instance can issue any number of calls.
 */
public class EACContext {

    private static final String TAG = EACContext.class.getSimpleName();

    private URL mSerUrl;
    private String mSerApiKey;
    /**
     * Read only by modifyPwd and modifyProfile, which then log the plaintext request JSON,
     * passwords included, together with its encrypted form.
     */
    private boolean mDebugMsg;

    /**
     * The single checked exception for every failure here: URL parsing, JSON building, and the
     * network, HTTP status and decryption errors raised by HttpRequest.
     */
    public static class EACException extends Exception {
        public EACException(String msg) {
            super(msg);
        }
    }

    /**
     * Endpoint names are resolved relative to the server URL. A base whose path ends in /api/
     * gives the login path /api/login. A base ending in /api without the slash has its last
     * segment replaced, which gives /login.
     */
    private interface API {
        String SIGNUP = "signup";
        String VERIFY = "accountverify";
        String LOGIN = "login";
        String FORGOT = "forgotpwd";
        String MODIFY_PWD = "modifypwd";
        String MODIFY_PROFILE = "modifyprofile";
    }

    /**
     * A null url becomes the empty string, which has no protocol and so fails parsing and turns
     * into EACException. A null apiKey becomes empty and is accepted.
     */
    public EACContext(String url, String apiKey) throws EACException {
        if (url == null) url = "";
        if (apiKey == null) apiKey = "";
        try {
            mSerUrl = new URL(url);
            mSerApiKey = apiKey;
        } catch (MalformedURLException e) {
            throw new EACException("create object error, parse server url fail (" + url + ")");
        }
    }

    public void showDebugMessage(boolean enable) {
        mDebugMsg = enable;
    }

    /**
     * Registers an account. The password is cut to at most 20 characters and the name to at most
     * 64 before encryption, so a 25-character password is sent as its first 20. Returns the
     * server's state, which SignUpResult.getDescription maps to text.
     */
    @NonNull
    @WorkerThread
    @RequiresPermission(Manifest.permission.INTERNET)
    public SignUpResult signUp(String domain, String account, String password, @Nullable String name) throws EACException {

        // check parameter

        if (domain == null) domain = "";
        if (account == null) account = "";
        if (password == null) password = "";
        if (name == null) name = "";

        final int MAX_PWD_LEN = 20;
        final int MAX_NAME_LEN = 64;

        if (password.length() > MAX_PWD_LEN) {
            password = password.substring(0, MAX_PWD_LEN);
        }

        if (name.length() > MAX_NAME_LEN) {
            name = name.substring(0, MAX_NAME_LEN);
        }

        // generate JSON object with all parameters

        JSONObject jObj = new JSONObject();

        try {
            jObj.put("domain", domain).put("account", account).put("pwd", password).put("name", name);
        } catch (JSONException e) {
            throw new EACException("sign up error, generate JSON object fail");
        }

        // Whole seconds, so 12345678 ms gives "12345". This one string keys the request
        // encryption, is sent as the time field, and is passed to post so the reply is decrypted
        // with it. Computing it twice could split these values across a second boundary.
        final String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        String code = DataCiphered.encode(jObj.toString(), mSerApiKey, timestamp);

        final int MAX_CODE_LEN = 1024;
        if (code.length() > MAX_CODE_LEN) {
            code.substring(0, MAX_CODE_LEN);
        }

        // Only these two fields travel over the wire, and the account data itself is inside code.
        // The map's iteration order, not insertion order, sets their order in the form body.
        Map<String, String> params = new HashMap<>(10);
        params.put("code", code);
        params.put("time", timestamp);

        // prepare the API and send request via HTTP protocol

        URL url;
        try {
            // Resolved relative to the base, so the endpoint path depends on whether the server
            // URL ends with a slash, as described at API.
            url = new URL(mSerUrl, API.SIGNUP);
        } catch (MalformedURLException e) {
            throw new EACException("sign up error, generate API url fail");
        }

        // The third argument is true in every call here, so post installs a fresh TLS socket
        // factory before each request.
        JSONObject rsp = HttpRequest.post(mSerApiKey, url, true, params, timestamp);

        // parse result

        try {
            // getInt throws when state is missing or not numeric, which becomes EACException. Any
            // numeric state, error codes included, is returned as a result rather than thrown.
            int state = rsp.getInt("state");

            return new SignUpResult(state);
        } catch (JSONException e) {
            throw new EACException("sign up error, parse response JSON data fail");
        }
    }

    /**
     * Confirms an account with the code the service issued, sent as randcode alongside the
     * password. The reply's viewer_account is optional and becomes an empty string when absent.
     */
    @WorkerThread
    @RequiresPermission(Manifest.permission.INTERNET)
    public VerifyResult verify(String domain, String account, String password, String verifyCode) throws EACException {

        if (domain == null) domain = "";
        if (account == null) account = "";
        if (password == null) password = "";
        if (verifyCode == null) verifyCode = "";

        // generate JSON object with all parameters

        JSONObject jObj = new JSONObject();

        try {
            jObj.put("domain", domain).put("account", account).put("pwd", password).put("randcode", verifyCode);
        } catch (JSONException e) {
            throw new EACException("verify error, generate JSON object fail");
        }

        final String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        String code = DataCiphered.encode(jObj.toString(), mSerApiKey, timestamp);

        final int MAX_CODE_LEN = 1024;
        if (code.length() > MAX_CODE_LEN) {
            code.substring(0, MAX_CODE_LEN);
        }

        Map<String, String> params = new HashMap<>(10);
        params.put("code", code);
        params.put("time", timestamp);

        // prepare the API and send request via HTTP protocol

        URL url;
        try {
            url = new URL(mSerUrl, API.VERIFY);
        } catch (MalformedURLException e) {
            throw new EACException("verify error, generate API url fail");
        }

        JSONObject rsp = HttpRequest.post(mSerApiKey, url, true, params, timestamp);

        // parse result

        try {
            int state = rsp.getInt("state");

            String viewerAccount = rsp.optString("viewer_account", "");

            return new VerifyResult(state, viewerAccount);
        } catch (JSONException e) {
            throw new EACException("verify error, parse response JSON data fail");
        }
    }

    /**
     * Authenticates with domain, account and password. A missing login_token in the reply yields
     * an empty string, so the state, not the token's presence, tells success.
     */
    @WorkerThread
    @RequiresPermission(Manifest.permission.INTERNET)
    public LoginResult login(String domain, String account, String password) throws EACException {

        if (domain == null) domain = "";
        if (account == null) account = "";
        if (password == null) password = "";

        // generate JSON object with all parameters

        JSONObject jObj = new JSONObject();

        try {
            jObj.put("domain", domain).put("account", account).put("pwd", password);
        } catch (JSONException e) {
            throw new EACException("login error, generate JSON object fail");
        }

        final String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        String code = DataCiphered.encode(jObj.toString(), mSerApiKey, timestamp);

        final int MAX_CODE_LEN = 1024;
        if (code.length() > MAX_CODE_LEN) {
            code.substring(0, MAX_CODE_LEN);
        }

        Map<String, String> params = new HashMap<>(10);
        params.put("code", code);
        params.put("time", timestamp);

        // prepare the API and send request via HTTP protocol

        URL url;
        try {
            url = new URL(mSerUrl, API.LOGIN);
        } catch (MalformedURLException e) {
            throw new EACException("login error, generate API url fail");
        }

        JSONObject rsp = HttpRequest.post(mSerApiKey, url, true, params, timestamp);

        // parse result

        try {
            int state = rsp.getInt("state");

            String loginToken = rsp.optString("login_token", "");

            return new LoginResult(state, loginToken);
        } catch (JSONException e) {
            throw new EACException("login error, parse response JSON data fail");
        }
    }

    /**
     * Starts a password reset by sending only the domain and account. The result carries just the
     * state, described by ForgotResult.
     */
    @WorkerThread
    @RequiresPermission(Manifest.permission.INTERNET)
    public ForgotResult forgot(String domain, String account) throws EACException {

        if (domain == null) domain = "";
        if (account == null) account = "";

        // generate JSON object with all parameters

        JSONObject jObj = new JSONObject();

        try {
            jObj.put("domain", domain).put("account", account);
        } catch (JSONException e) {
            throw new EACException("forgot error, generate JSON object fail");
        }

        final String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        String code = DataCiphered.encode(jObj.toString(), mSerApiKey, timestamp);

        final int MAX_CODE_LEN = 1024;
        if (code.length() > MAX_CODE_LEN) {
            code.substring(0, MAX_CODE_LEN);
        }

        Map<String, String> params = new HashMap<>(10);
        params.put("code", code);
        params.put("time", timestamp);

        // prepare the API and send request via HTTP protocol

        URL url;
        try {
            url = new URL(mSerUrl, API.FORGOT);
        } catch (MalformedURLException e) {
            throw new EACException("forgot error, generate API url fail");
        }

        JSONObject rsp = HttpRequest.post(mSerApiKey, url, true, params, timestamp);

        // parse result

        try {
            int state = rsp.getInt("state");

            return new ForgotResult(state);
        } catch (JSONException e) {
            throw new EACException("forgot error, parse response JSON data fail");
        }
    }

    /**
     * Sets a new password using the code from the reset flow rather than the old password. Returns
     * any login_token the reply carries, or an empty string.
     */
    @WorkerThread
    @RequiresPermission(Manifest.permission.INTERNET)
    public ModifyResult modifyPwd(String domain, String account, String verifyCode, String password) throws EACException {

        if (domain == null) domain = "";
        if (account == null) account = "";
        if (verifyCode == null) verifyCode = "";
        if (password == null) password = "";

        // generate JSON object with all parameters

        JSONObject jObj = new JSONObject();

        try {
            jObj.put("domain", domain).put("account", account).put("randcode", verifyCode).put("pwd", password);
        } catch (JSONException e) {
            throw new EACException("modify error, generate JSON object fail");
        }

        final String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        String code = DataCiphered.encode(jObj.toString(), mSerApiKey, timestamp);

        final int MAX_CODE_LEN = 1024;
        if (code.length() > MAX_CODE_LEN) {
            code.substring(0, MAX_CODE_LEN);
        }

        Map<String, String> params = new HashMap<>(10);
        params.put("code", code);
        params.put("time", timestamp);

        // These lines go to the system log, so everything in jObj, including the password and the
        // code, becomes readable there.
        if (mDebugMsg) {
            Log.d(TAG, "call 'modify' method");
            Log.d(TAG, ">> request text = " + jObj);
            Log.d(TAG, ">> request encoded = " + code);
            Log.d(TAG, ">> request time = " + timestamp);
        }

        // prepare the API and send request via HTTP protocol

        URL url;
        try {
            url = new URL(mSerUrl, API.MODIFY_PWD);
        } catch (MalformedURLException e) {
            throw new EACException("modify error, generate API url fail");
        }

        JSONObject rsp = HttpRequest.post(mSerApiKey, url, true, params, timestamp);

        // parse result

        try {
            int state = rsp.getInt("state");

            String newLoginToken = rsp.optString("login_token", "");

            return new ModifyResult(state, newLoginToken);
        } catch (JSONException e) {
            throw new EACException("modify error, parse response JSON data fail");
        }
    }

    /**
     * Changes the password and the display name in one call, authenticated by both oldPassword and
     * the loginToken from login. Unlike signUp, this call does not cut name to 64 characters or
     * newPassword to 20.
     */
    @WorkerThread
    @RequiresPermission(Manifest.permission.INTERNET)
    public ModifyResult modifyProfile(String domain, String account, String oldPassword,
                                      String newPassword, @Nullable String name, String loginToken) throws EACException {
        if (domain == null) domain = "";
        if (account == null) account = "";
        if (oldPassword == null) oldPassword = "";
        if (newPassword == null) newPassword = "";
        if (name == null) name = "";
        if (loginToken == null) loginToken = "";

        // generate JSON object with all parameters

        JSONObject jObj = new JSONObject();

        try {
            jObj.put("domain", domain).put("account", account).put("oldpwd", oldPassword).put("pwd", newPassword).put("name", name).put("login_token", loginToken);
        } catch (JSONException e) {
            throw new EACException("modify error, generate JSON object fail");
        }

        final String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        String code = DataCiphered.encode(jObj.toString(), mSerApiKey, timestamp);

        final int MAX_CODE_LEN = 1024;
        if (code.length() > MAX_CODE_LEN) {
            code.substring(0, MAX_CODE_LEN);
        }

        Map<String, String> params = new HashMap<>(10);
        params.put("code", code);
        params.put("time", timestamp);

        if (mDebugMsg) {
            Log.d(TAG, "call 'modify' method");
            Log.d(TAG, ">> request text = " + jObj);
            Log.d(TAG, ">> request encoded = " + code);
            Log.d(TAG, ">> request time = " + timestamp);
        }

        // prepare the API and send request via HTTP protocol

        URL url;
        try {
            url = new URL(mSerUrl, API.MODIFY_PROFILE);
        } catch (MalformedURLException e) {
            throw new EACException("modify error, generate API url fail");
        }

        JSONObject rsp = HttpRequest.post(mSerApiKey, url, true, params, timestamp);

        // parse result

        try {
            int state = rsp.getInt("state");

            String newLoginToken = rsp.optString("login_token", "");

            return new ModifyResult(state, newLoginToken);
        } catch (JSONException e) {
            throw new EACException("modify error, parse response JSON data fail");
        }
    }
}
