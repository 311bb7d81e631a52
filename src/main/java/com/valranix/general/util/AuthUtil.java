/*
 * Keeps one version's login state in that version's oauth preferences and reaches the server
 * through request(), which POSTs a URL-encoded form and parses a JSON answer. login,
 * syncAcceptAgreementToServer and verifyAccount each run on a new thread and post the outcome to
 * the main thread through mainHandler. A status of 400 or above becomes ServerException with the
 * server's message, and any IOException or JSONException becomes the fixed INTERNET_ERROR text.
 * logout and checkAccessTokenExpire work on the stored token and expiry alone, with no network
 * call.
 */
package com.valranix.general.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.valranix.general.R;
import com.valranix.general.activity.LoginActivityPersonal;
import com.valranix.general.activity.LoginActivityProfessional;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The account of one version on the hospital's server: login, token, department and agreement,
 * kept in that version's oauth preferences. Listeners and callbacks hear on the main thread.
 */
public class AuthUtil {

    /**
     * Keys inside the oauth preference file; the file itself is chosen per version in the
     * constructor.
     */
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRE_TIME = "expire_time";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_DEPARTMENT = "department";
    private static final String KEY_ACCEPT_AGREEMENT = "accept_agreement";
    /**
     * The message every listener receives for network failures, timeouts and answers that are not
     * JSON; LoginActivityPersonal compares against this exact text.
     */
    private static final String INTERNET_ERROR = "internet error";

    public interface AuthUtilsListener {
        void onLoginSuccess();

        void onLoginFailed(String errorMessage);
    }

    public interface AuthUtilsAgreementListener {
        void onSetAgreementSuccess();

        void onSetAgreementFailed(String errorMessage);
    }

    public interface VerifyAccountCallback {
        void onResult(boolean isPass);

        void onError(String errorMessage);
    }

    /**
     * An answer of the server that refuses the call, with the server's message.
     */
    static class ServerException extends Exception {
        ServerException(String message) {
            super(message);
        }
    }

    private Context context;
    private String version;
    private AuthUtilsListener listener;
    private AuthUtilsAgreementListener agreementListener;
    private SharedPreferences oauthSharedPref;
    /**
     * Bound to the main looper so the results of the background threads reach listeners on the UI
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public AuthUtil(Context context, String version, AuthUtilsListener listener) {
        // For screens that only log in; syncAcceptAgreementToServer needs the agreement listener
        // from the four-argument constructor.
        this(context, version, listener, null);
    }

    public AuthUtil(Context context, String version, AuthUtilsListener listener, AuthUtilsAgreementListener agreementListener) {
        this.context = context;
        this.version = version;
        this.listener = listener;
        this.agreementListener = agreementListener;
        // Any version other than "personal" reads the professional oauth preferences.
        int preference = version.equals("personal") ? R.string.preference_oauth_personal : R.string.preference_oauth_professional;
        oauthSharedPref = context.getSharedPreferences(context.getString(preference), Context.MODE_PRIVATE);
    }

    /**
     * Sends a call to the hospital's server and returns its answer; a refusal throws with the
     * server's message.
     */
    static JSONObject request(Context context, String path, String accessToken, byte[] body)
            throws IOException, JSONException, ServerException {
        // The path is appended directly to the server_url string, so "login" becomes server_url +
        // "login".
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.server_url) + path).openConnection();
        connection.setConnectTimeout(5000);
        // Connect waits up to 5 s and each read up to 15 s; a timeout throws IOException, which
        // callers report as INTERNET_ERROR.
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Only a null token leaves the header out; calls through the instance helper always pass
        // the stored token and so always send the header.
        if (accessToken != null) connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        // Sending the body and reading the status happen here; from 400 up the answer is read from
        // the error stream, so the server's message is still available.
        int status = connection.getResponseCode();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which stops the loop.
            while ((n = in.read(buffer)) > 0) {
                answer.write(buffer, 0, n);
            }
        }
        // Error answers must be JSON too; an error page that is not JSON throws JSONException, so
        // the caller reports INTERNET_ERROR instead of the server's message.
        JSONObject json = new JSONObject(answer.toString("UTF-8"));
        // optString gives an empty message when the answer has no "message" key.
        if (status >= 400) throw new ServerException(json.optString("message"));
        return json;
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this branch is not reached.
            throw new AssertionError(e);
        }
    }

    private JSONObject request(String path, String form) throws IOException, JSONException, ServerException {
        // Adds the stored token and encodes the form as UTF-8 bytes for the static request.
        return request(context, path, getAccessToken(), form.getBytes("UTF-8"));
    }

    public void login(String email, String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each value is URL-encoded so that an '&' or '=' inside a password cannot
                    // split the form; "a&b" is sent as "a%26b".
                    JSONObject answer = request("login", "email=" + encode(email) + "&password=" + encode(password) + "&version=" + encode(version));
                    // commit() writes synchronously on this thread, so the token, department and
                    // agreement flag are stored before onLoginSuccess is posted and read.
                    oauthSharedPref.edit()
                            .putString(KEY_ACCESS_TOKEN, answer.getString("access_token"))
                            .putLong(KEY_EXPIRE_TIME, System.currentTimeMillis() + answer.getLong("expires_in") * 1000)
                            .putString(KEY_EMAIL, email)
                            .putString(KEY_DEPARTMENT, answer.getString("department"))
                            .putBoolean(KEY_ACCEPT_AGREEMENT, answer.getBoolean("accept_agreement"))
                            .commit();
                    // A missing patient key throws JSONException here, after the token was
                    // committed, and the login is reported as INTERNET_ERROR.
                    if (version.equals("personal")) savePatient(answer.getJSONObject("patient"));
                    // The method reference binds the listener now; the call itself runs on the
                    // main thread.
                    mainHandler.post(listener::onLoginSuccess);
                } catch (ServerException e) {
                    // A server refusal passes on the server's message, which the login screen
                    // shows as a wrong-credentials alert.
                    mainHandler.post(() -> listener.onLoginFailed(e.getMessage()));
                } catch (IOException | JSONException e) {
                    mainHandler.post(() -> listener.onLoginFailed(INTERNET_ERROR));
                }
            }
        }).start();
    }

    /**
     * Writes the patient fields into the personal info preferences, the same fields that the
     * personal processFile puts into the upload header.
     */
    private void savePatient(JSONObject patient) throws JSONException {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.preference_info_personal), Context.MODE_PRIVATE).edit();
        editor.putString(context.getString(R.string.info_patient_name_personal), patient.getString("name"));
        editor.putString(context.getString(R.string.info_patient_id_personal), patient.getString("id"));
        editor.putString(context.getString(R.string.info_patient_birth_personal), patient.getString("birth"));
        editor.putString(context.getString(R.string.info_patient_sex_personal), patient.getString("sex"));
        editor.putString(context.getString(R.string.info_patient_site_personal), patient.getString("site"));
        editor.putString(context.getString(R.string.info_duration_personal), patient.getString("duration"));
        editor.putString(context.getString(R.string.info_patient_priority_personal), patient.getString("priority"));
        editor.putString(context.getString(R.string.info_patient_serial_no_personal), patient.getString("serial_no"));
        editor.putString(context.getString(R.string.info_patient_start_date_personal), patient.getString("start_date"));
        // Committed before login posts success, so screens opened on success read the new patient
        // values.
        editor.commit();
    }

    public String getEmail() {
        // Empty when no login has stored an email yet.
        return oauthSharedPref.getString(KEY_EMAIL, "");
    }

    public String getCurrentAccount() {
        return getEmail();
    }

    public void setAccessToken(String accessToken) {
        oauthSharedPref.edit().putString(KEY_ACCESS_TOKEN, accessToken).commit();
    }

    public String getAccessToken() {
        return oauthSharedPref.getString(KEY_ACCESS_TOKEN, "");
    }

    public String getDepartment() {
        return oauthSharedPref.getString(KEY_DEPARTMENT, "");
    }

    public boolean getAcceptAgreement() {
        // Without a stored answer the agreement counts as not accepted, which sends a TWDHA
        // account to the agreement screen.
        return oauthSharedPref.getBoolean(KEY_ACCEPT_AGREEMENT, false);
    }

    public void setAcceptAgreement(boolean accept) {
        oauthSharedPref.edit().putBoolean(KEY_ACCEPT_AGREEMENT, accept).commit();
    }

    /**
     * The server records the answer first; the agreement listener then hears how it went.
     */
    public void syncAcceptAgreementToServer(boolean accept) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The form carries "accept=true" or "accept=false" with the stored token in
                    // the header.
                    request("agreement", "accept=" + accept);
                    mainHandler.post(agreementListener::onSetAgreementSuccess);
                } catch (ServerException e) {
                    mainHandler.post(() -> agreementListener.onSetAgreementFailed(e.getMessage()));
                } catch (IOException | JSONException e) {
                    mainHandler.post(() -> agreementListener.onSetAgreementFailed(INTERNET_ERROR));
                }
            }
        }).start();
    }

    /**
     * The server checks the password of the account; the callback hears pass or fail, or the
     * server's message when it refuses the password as given.
     */
    public void verifyAccount(String account, String password, VerifyAccountCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = request("verify", "email=" + encode(account) + "&password=" + encode(password));
                    // A missing "pass" key throws JSONException, so the callback gets onError with
                    // INTERNET_ERROR rather than a result.
                    boolean pass = answer.getBoolean("pass");
                    mainHandler.post(() -> callback.onResult(pass));
                } catch (ServerException e) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                } catch (IOException | JSONException e) {
                    mainHandler.post(() -> callback.onError(INTERNET_ERROR));
                }
            }
        }).start();
    }

    /**
     * Forgets the token and opens this version's login screen as a new task.
     */
    public void logout() {
        // Email, department and agreement are kept, so the login screen still prefills the email.
        oauthSharedPref.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_EXPIRE_TIME).commit();
        Class<?> login = version.equals("personal") ? LoginActivityPersonal.class : LoginActivityProfessional.class;
        Intent intent = new Intent(context, login);
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK empties the back
        // stack so back cannot reach screens behind the login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * A stored token past its expiry logs out. The callback, when given, hears whether the token
     * is still good.
     */
    public void checkAccessTokenExpire(VerifyAccountCallback callback) {
        // With no token stored nothing counts as expired; with a token but no stored expiry the
        // default 0 makes it expired at once.
        boolean expired = !getAccessToken().equals("") && System.currentTimeMillis() >= oauthSharedPref.getLong(KEY_EXPIRE_TIME, 0);
        if (expired) logout();
        // Unlike the other callbacks this one runs synchronously on the caller's thread, after any
        // logout.
        if (callback != null) callback.onResult(!expired);
    }
}
