/*
 * Checks that email and password are filled, then hands them to AuthUtil, which logs in on a
 * background thread and answers through authUtilsListener on the main thread. A progress dialog
 * covers the wait and is cancelled by either answer. On success the screen reads the department
 * and agreement flag that the login has just stored, opens the next screen and closes itself. On
 * failure it shows an alert.
 */
package com.valranix.general.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valranix.general.R;
import com.valranix.general.util.AuthUtil;

/**
 * Personal login. A TWDHA account that has not accepted the agreement goes on to the agreement,
 * any other account to personal settings.
 */
public class LoginActivityPersonal extends AppCompatActivity {

    private static final String TAG = LoginActivityPersonal.class.getSimpleName();

    private EditText emailEditText;
    private EditText pwdEditText;

    private Dialog progressDialog;
    private TextView progressMsg;

    private AuthUtil authUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_personal);

        // The "personal" version makes AuthUtil read and write the personal oauth preferences, so
        // the prefilled email and the stored department belong to that version.
        authUtil = new AuthUtil(this, "personal", authUtilsListener);

        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog);
        // Keeps a tap outside the dialog from hiding it while the login is still running.
        progressDialog.setCanceledOnTouchOutside(false);
        progressMsg = progressDialog.findViewById(R.id.id_tv_loadingmsg);

        emailEditText = findViewById(R.id.emailEditText);
        // Prefills the last email stored by a successful login, or an empty field when none is
        // stored.
        emailEditText.setText(authUtil.getEmail());
        pwdEditText = findViewById(R.id.pwdEditText);

        Button loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is refused; a field of spaces passes and goes to the server.
                if (emailEditText.getText().toString().equals(""))
                    Toast.makeText(LoginActivityPersonal.this, "Please input your email", Toast.LENGTH_LONG).show();
                else if (pwdEditText.getText().toString().equals(""))
                    Toast.makeText(LoginActivityPersonal.this, "Please input your password", Toast.LENGTH_LONG).show();
                else {
                    progressMsg.setText("Log in ...");
                    progressDialog.show();
                    authUtil.login(emailEditText.getText().toString(), pwdEditText.getText().toString());
                }
            }
        });
    }

    AuthUtil.AuthUtilsListener authUtilsListener = new AuthUtil.AuthUtilsListener() {
        @Override
        public void onLoginSuccess() {
            progressDialog.cancel();
            // Runs after AuthUtil has committed the login answer, so the department and the
            // agreement flag read here are the ones just returned by the server.
            boolean askAgreement = authUtil.getDepartment().equals("TWDHA") && !authUtil.getAcceptAgreement();
            startActivity(new Intent(LoginActivityPersonal.this, askAgreement ? AgreementActivity.class : SettingActivityPersonal.class));
            // Closing the login screen keeps the back button from returning to it.
            finish();
        }

        @Override
        public void onLoginFailed(final String errorMessage) {
            Log.d(TAG, errorMessage);
            progressDialog.cancel();
            // "internet error" is AuthUtil's message for network and parse failures; every other
            // failure, including a server refusal with its own message, shows the second text.
            new AlertDialog.Builder(LoginActivityPersonal.this)
                    .setMessage(errorMessage.equals("internet error") ? "未連接網路或伺服器錯誤，請檢查網路連線是否可用。" : "帳號或密碼錯誤，請檢查後重試。")
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    };
}
