/*
 * Shows the usage agreement and, when the accept button is pressed, reports acceptance to the
 * server through AuthUtil in personal mode. Only after that server call succeeds is acceptance
 * also stored locally and the personal settings screen opened; a failure leaves the user on this
 * screen with a toast.
 */
package com.valranix.general.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valranix.general.R;
import com.valranix.general.util.AuthUtil;

public class AgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        Button acceptButton = findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthUtil authUtil = new AuthUtil(AgreementActivity.this, "personal", null, listener);
                authUtil.syncAcceptAgreementToServer(true);
            }
        });
    }

    /**
     * Created along with the activity instance, so it is already set when the button handler
     * passes it to AuthUtil; inside the callbacks the name refers back to this same field.
     */
    AuthUtil.AuthUtilsAgreementListener listener = new AuthUtil.AuthUtilsAgreementListener()  {

        @Override
        public void onSetAgreementSuccess() {
            AuthUtil authUtil = new AuthUtil(AgreementActivity.this, "personal", null, listener);
            authUtil.setAcceptAgreement(true);

            Intent intent = new Intent(AgreementActivity.this, SettingActivityPersonal.class);

            startActivity(intent);
            finish();
        }

        @Override
        public void onSetAgreementFailed(String errorMessage) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AgreementActivity.this, "設定同意使用條款失敗", Toast.LENGTH_SHORT).show();
                }
            });
        }
    };
}
