/*
 * A pass-through activity that opens MainActivity, reusing an existing instance on top of the
 * task, and finishes so that it leaves no entry behind.
 */
package top.fenmetor.justsay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class VersionCheckActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Forwards straight to MainActivity and closes itself.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }
}
