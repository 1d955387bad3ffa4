/*
 * Shows the login layout, initializes Firebase for this context, then hands control to
 * LoginScreen.show. That call may open the home activity at once or replace the content view with
 * the screen it builds.
 */
package com.talberen.maak;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;

public class LoginActivity extends AppCompatActivity {
  private LoginBinding binding;
  @Override
  protected void onCreate(Bundle _savedInstanceState) {
    super.onCreate(_savedInstanceState);
    binding = LoginBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());
    initialize(_savedInstanceState);
    FirebaseApp.initializeApp(this);
    initializeLogic();
  }

  private void initialize(Bundle _savedInstanceState) {

  }

  private void initializeLogic() {
    LoginScreen.show(this);
  }

}
