/*
 * Activity that shows its inflated binding, initializes Firebase and then hands the screen over to
 * HomeScreen.show.
 */
package com.talberen.maak;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;

public class HomeActivity extends AppCompatActivity {
	
	private HomeBinding binding;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = HomeBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		initialize(savedInstanceState);
		// This runs before initializeLogic, so FirebaseRest can read the API key and database URL
		// from FirebaseApp's options instead of falling back to string resources.
		FirebaseApp.initializeApp(this);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		
	}
	
	private void initializeLogic() {
		HomeScreen.show(this);
	}
}
