/*
 * Login screen: sends the username and password to api/login_check. On success it stores the
 * returned LoginInfo in MyApplication and opens MainActivity. Otherwise it shows the server
 * message and re-enables the form. Spaces typed into the username are turned into underscores. The
 * reset link opens RegistrationAndResetAccountActivity in resetting mode, and back returns to
 * EnterActivity.
 */
package com.bravenex.bravenex.main.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.register.RegistrationAndResetAccountActivity;
import com.bravenex.bravenex.models.LoginInfo;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private Button btnLogin;
    private EditText edtUsername, edtPassword;

    private ProgressBar pbSending;
    private TextView txtResetAccount;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        btnLogin = findViewById(R.id.btn_login);
        edtUsername = findViewById(R.id.edt_username);
        edtPassword = findViewById(R.id.edt_password);
        pbSending = findViewById(R.id.pb_sending);
        txtResetAccount = findViewById(R.id.txt_reset_account);


        txtResetAccount.setOnClickListener(this);
        btnLogin.setOnClickListener(this);


        edtUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // setText fires this watcher again, but the second pass finds no spaces, so it
                // doesn't loop. For example, "john doe" becomes "john_doe". The cursor is then
                // moved to the end, because setText resets the selection.
                if (editable.toString().contains(" ")) {
                    edtUsername.setText(editable.toString().replace(" ", "_"), TextView.BufferType.EDITABLE);
                    edtUsername.setSelection(edtUsername.getText().length());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.txt_reset_account:
                // The isResettingAccount extra tells the registration activity to open in account
                // reset mode.
                startActivity(new Intent(this, RegistrationAndResetAccountActivity.class).putExtra("isResettingAccount", true));
                finish();
                break;
        }
    }


    private void login() {
        pbSending.setVisibility(View.VISIBLE);
        // The button stays disabled until a reply comes, so a repeated tap can't start a second
        // login.
        btnLogin.setEnabled(false);

        HashMap<String, String> queryParams = new HashMap<>();

        HashMap<String, String> params = new HashMap<>();
        params.put("_username", edtUsername.getText().toString());
        params.put("_password", edtPassword.getText().toString());

        APIService.getInstance().loginRequest("api/login_check", queryParams, params, new APIService.LoginRequestListener() {
            @Override
            public void onResponse(LoginInfo loginInfo) {
                // On success the progress bar and the button are left as they are, because the
                // activity finishes right away.
                if (loginInfo.getStatus().equalsIgnoreCase("success")) {
                    MyApplication.setLoginInfo(loginInfo);
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                } else {
                    Utils.showMessage(LoginActivity.this, loginInfo.getMessage(), Toast.LENGTH_SHORT);
                    pbSending.setVisibility(View.INVISIBLE);
                    btnLogin.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // EnterActivity finished itself when it opened this screen, so back starts a new one
        // rather than returning to an earlier instance.
        startActivity(new Intent(LoginActivity.this, EnterActivity.class));
        finish();
    }

}
