/*
 * Signs in a professional user through AuthUtil or skips straight to offline use. A login press
 * with both fields filled shows a progress dialog and calls AuthUtil.login. The result comes back
 * through authUtilsListener: success opens the professional settings screen in realtime mode, and
 * failure shows an explanatory dialog. The offline button stores an empty access token and opens
 * the same settings screen in offline mode. startActivityByMode is the shared exit to settings and
 * closes the progress dialog before finishing.
 */
package com.valranix.general.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.valranix.general.R;
import com.valranix.general.util.AuthUtil;

public class LoginActivityProfessional extends AppCompatActivity {

    private static final String TAG = LoginActivityProfessional.class.getSimpleName();

    private EditText emailEditText;
    private EditText pwdEditText;
    private Button loginButton;
    private Button offlineModeButton;

    private Dialog progressDialog;
    private TextView progressMsg;

    private AuthUtil authUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_professional);

        initComponent();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back goes to the professional main screen and closes this one, whereas the up arrow in
        // onOptionsItemSelected only finishes.
        Intent intent = new Intent(this, MainActivityProfessional.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void initComponent() {
        // The listener field is already set here because field initialisers run before onCreate.
        authUtil = new AuthUtil(this, "professional", authUtilsListener);

        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog);
        // Back can dismiss the progress dialog, but touches outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressMsg = progressDialog.findViewById(R.id.id_tv_loadingmsg);

        emailEditText = findViewById(R.id.emailEditText);
        // Pre-fills the email AuthUtil reports, so the user may only need to type the password.
        emailEditText.setText(authUtil.getEmail());
        pwdEditText = findViewById(R.id.pwdEditText);

        loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email is checked first, so with both fields empty only the email toast appears
                // and no login request is sent.
                if (emailEditText.getText().toString().equals(""))
                    Toast.makeText(LoginActivityProfessional.this, "Please input your email", Toast.LENGTH_LONG).show();
                else if (pwdEditText.getText().toString().equals(""))
                    Toast.makeText(LoginActivityProfessional.this, "Please input your password", Toast.LENGTH_LONG).show();
                else {
                    showSyncDialog("Log in ...");
                    authUtil.login(emailEditText.getText().toString(), pwdEditText.getText().toString());
                }
            }
        });

        offlineModeButton = findViewById(R.id.offlineModeButton);
        offlineModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores an empty access token before opening settings in offline mode.
                authUtil.setAccessToken("");
                startActivityByMode("offline");
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    AuthUtil.AuthUtilsListener authUtilsListener = new AuthUtil.AuthUtilsListener() {
        @Override
        public void onLoginSuccess() {
            startActivityByMode("realtime");
        }

        @Override
        public void onLoginFailed(final String errorMessage) {
            Log.d(TAG, errorMessage);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the exact message internet error selects the network dialog; every
                    // other error message is treated as a wrong account or password.
                    if(errorMessage.equals("internet error")) {
                        new AlertDialog.Builder(LoginActivityProfessional.this)
                                .setMessage("未連接網路或伺服器錯誤，請檢查網路連線是否可用或使用離線模式。")
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                    else {
                        new AlertDialog.Builder(LoginActivityProfessional.this)
                                .setMessage("帳號或密碼錯誤，請檢查後重試或使用離線模式。")
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }

                    // Runs after either dialog is shown, so the progress dialog does not stay up
                    // after a failure.
                    cancelSyncDialog();
                }
            });
        }
    };

    public void startActivityByMode(String mode) {
        // Closing the progress dialog first keeps it from outliving this activity once finish
        // runs.
        cancelSyncDialog();

        Intent intentSetting = new Intent(LoginActivityProfessional.this, SettingActivityProfessional.class);
        // The mode extra is realtime after a successful login or offline from the offline button.
        intentSetting.putExtra("mode", mode);

        startActivity(intentSetting);
        finish();
    }

    public void showSyncDialog(String msg) {
        progressMsg.setText(msg);
        progressDialog.show();
    }

    public void cancelSyncDialog() {
        progressDialog.cancel();
    }
}
