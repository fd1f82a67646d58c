/*
 * Confirmation screen shown after a water point is saved; its one button just closes it.
 */
package pt.cytafen.waterpoints.acts.pois;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import pt.cytafen.waterpoints.R;

public class AddPointConfirmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addpoint_confirm);

        // Ok
        findViewById(R.id.bt_confirm).setOnClickListener(v -> {
            finish();
        });
    }


}
