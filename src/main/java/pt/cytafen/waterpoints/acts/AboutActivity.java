/*
 * Fills the about screen's version line from the package manager and closes when the close button
 * is pressed.
 */
package pt.cytafen.waterpoints.acts;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.waterpoints.R;

/**
 * Shows the app name and the installed version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        try {
            // If the lookup fails, the version line keeps its layout text and the error is only
            // logged.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            GGLogger.log_exception(getClass(), e);
        }

        // Finishing returns to whichever screen opened this one.
        findViewById(R.id.bt_close).setOnClickListener(view -> finish());
    }
}
