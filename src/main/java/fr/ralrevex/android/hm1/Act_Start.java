package fr.ralrevex.android.hm1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: opens the home screen (login, home menu and drawer) and leaves.
 */
public class Act_Start extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, Act_Base.class));
        finish();
    }
}
