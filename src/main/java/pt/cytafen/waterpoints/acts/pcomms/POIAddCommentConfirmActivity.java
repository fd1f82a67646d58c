/*
 * Confirmation screen opened after a comment is posted successfully. Its only button closes the
 * screen.
 */
package pt.cytafen.waterpoints.acts.pcomms;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import pt.cytafen.waterpoints.R;

public class POIAddCommentConfirmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addcommentconfirm);
        findViewById(R.id.bt_confirm).setOnClickListener(view -> {
            finish();
        });
    }
}
