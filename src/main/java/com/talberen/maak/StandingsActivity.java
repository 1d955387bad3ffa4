/*
 * Shows the standings screen: it sets the inflated standings layout as content, initializes
 * Firebase and then hands the activity to StandingsScreen.show.
 */
package com.talberen.maak;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;

public class StandingsActivity extends AppCompatActivity {

    private StandingsBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = StandingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initialize(savedInstanceState);
        // Firebase is initialized before StandingsScreen.show runs.
        FirebaseApp.initializeApp(this);
        initializeLogic();
    }

    private void initialize(Bundle savedInstanceState) {

    }

    private void initializeLogic() {
        StandingsScreen.show(this);
    }
}
