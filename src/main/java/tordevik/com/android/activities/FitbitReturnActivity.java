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
            String[] url_components = url.toString().split("=");
            if (url_components.length > 1) {
                code = url_components[1];
                int fragmentStart = code.indexOf('#');
                if (fragmentStart >= 0) {
                    code = code.substring(0, fragmentStart);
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
