package com.garlatra.generic.iptvclient;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Login and password form. Signing in hands the AccountInfo answer to StaticDataHolder, which
 * stores the account and reloads channels, or toasts the error and opens this screen again
 * prefilled. The manifest keeps it out of the back stack (noHistory).
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "IPTV/LoginActivity";

    /**
     * Extras: when MUST_AUTHENTICATE is true, back does not leave the screen; PREDEF_LOGIN and
     * PREDEF_PASSWORD prefill the fields.
     */
    public static final String MUST_AUTHENTICATE = "must_authenticate";
    public static final String PREDEF_LOGIN = "predef_login";
    public static final String PREDEF_PASSWORD = "predef_password";

    private boolean mMustAuthenticate = false;
    private EditText mLogin;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mLogin = findViewById(R.id.login);
        mPassword = findViewById(R.id.password);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mMustAuthenticate = extras.getBoolean(MUST_AUTHENTICATE, false);
            mLogin.setText(extras.getString(PREDEF_LOGIN, ""));
            mPassword.setText(extras.getString(PREDEF_PASSWORD, ""));
        }

        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AccountInfo(
                        mLogin.getText().toString(),
                        mPassword.getText().toString(),
                        StaticDataHolder.getApiURL(),
                        getApplicationContext(),
                        StaticDataHolder.getInstance(getApplicationContext())
                );
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Without an account there is nothing to go back to.
        if (!mMustAuthenticate) super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StaticDataHolder.uiInForeground = true;
    }

    @Override
    protected void onPause() {
        StaticDataHolder.uiInForeground = false;
        super.onPause();
    }
}
