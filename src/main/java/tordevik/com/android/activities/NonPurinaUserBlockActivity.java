/*
 * Shows a blocking screen whose only way out is an exit button, since the back key is disabled.
 * Pressing exit stores the English-version flag in shared preferences, then finishes this activity
 * and every activity below it in the same task.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.fonts.AppFonts;

public class NonPurinaUserBlockActivity extends Activity implements View.OnClickListener  {

    private TextView exitTV;
    private Button exitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.purina_block_layout);

        exitTV = (TextView)findViewById(R.id.exit_txt);
        exitBtn = (Button)findViewById(R.id.exit_btn);

        exitBtn.setOnClickListener(this);

        exitTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.exit_btn:
                // Stored before finishing, so the flag is set before the activities close.
                AppSharedPreferences.setEnglishVersion(this, true);
                finish();
                // finishAffinity also closes the activities beneath this one in the task.
                finishAffinity();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is disabled on this screen
    }
}
