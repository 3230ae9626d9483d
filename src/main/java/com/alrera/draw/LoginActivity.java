package com.alrera.draw;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alrera.draw.ui.MaterialActivity;

import java.security.SecureRandom;

/**
 * Sign-in screen. The sign-in service is not rebuilt: the user only picks a name, and a new
 * account id and auth token are made here. The credentials go into the default preferences under
 * "userid", "username", "auth" and "avatarurl", then MaterialActivity starts again.
 */
public class LoginActivity extends AppCompatActivity {
    EditText userNameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userNameInput = findViewById(R.id.login_username);
    }

    /**
     * Refuses an empty (or blank) name with a message; otherwise stores the new account and
     * returns to the home screen.
     */
    public void loginClicked(View view) {
        String userName = userNameInput.getText().toString().trim();
        if (userName.isEmpty()) {
            Toast.makeText(this, R.string.login_name_empty, Toast.LENGTH_LONG).show();
            return;
        }
        SecureRandom random = new SecureRandom();
        // 21 digits, the first one not zero.
        StringBuilder userID = new StringBuilder().append(1 + random.nextInt(9));
        while (userID.length() < 21) {
            userID.append(random.nextInt(10));
        }
        StringBuilder auth = new StringBuilder();
        while (auth.length() < 32) {
            auth.append(Integer.toHexString(random.nextInt(16)));
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putString("userid", userID.toString())
                .putString("username", userName)
                .putString("auth", auth.toString())
                .putString("avatarurl", SimplePerson.getImageURL(userID.toString()))
                .apply();
        startActivity(new Intent(this, MaterialActivity.class));
        finish();
    }
}
