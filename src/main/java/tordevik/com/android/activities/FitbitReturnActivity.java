/*
 * Receives the OAuth redirect, extracts the authorization code from its query string and passes it
 * to HomePackActivity, clearing any activities above it, with service and navigate_to set to
 * "fitbit". Without a code, it shows a toast and goes home with no extras. Either way this screen
 * finishes at once, and its listener callbacks only show toasts.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;

import java.util.List;

public class FitbitReturnActivity extends Activity implements AsyncTaskCompleteListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getData() != null ? getIntent().getData().toString() : null;
        // OAuth redirect of the form tordevik://?code=<code>#_=_
        String code = null;
        if (url != null) {
            int fragmentStart = url.indexOf('#');
            String withoutFragment = fragmentStart >= 0 ? url.substring(0, fragmentStart) : url;
            int queryStart = withoutFragment.indexOf('?');
            if (queryStart >= 0) {
                for (String param : withoutFragment.substring(queryStart + 1).split("&")) {
                    if (param.startsWith("code=") && param.length() > 5) {
                        code = param.substring(5);
                        break;
                    }
                }
            }
        }
        if (code != null) {
            Intent i = new Intent(this, HomePackActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("code", code);
            i.putExtra("service", "fitbit");
            i.putExtra("navigate_to", "fitbit");
            startActivity(i);
            finish();
        } else {
            Toast.makeText(this, "Unknown source", Toast.LENGTH_SHORT).show();
            Intent i = new Intent(this, HomePackActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }

    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        Toast.makeText(this, "Success", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        Toast.makeText(this, "failed", Toast.LENGTH_SHORT).show();

    }
}
