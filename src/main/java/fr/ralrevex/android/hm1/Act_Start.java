package fr.ralrevex.android.hm1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: opens the home screen (login, home menu and drawer) and leaves.
 */
public class Act_Start extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An uncaught crash opens the crash screen with it (it reports it and comes back here).
        final Context app = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            app.startActivity(new Intent(app, Act_Crash.class).putExtra(app.getString(R.string.intent_crash), ex)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            android.os.Process.killProcess(android.os.Process.myPid());
        });
        startActivity(new Intent(this, Act_Base.class));
        finish();
    }
}
