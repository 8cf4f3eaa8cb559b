/*
 * Shows a screen for a device that is already in use. The close icon just finishes the screen; the
 * button opens a web page in the browser through an ACTION_VIEW Intent and then finishes, so
 * returning from the browser does not bring this screen back.
 */
package tordevik.com.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import tordevik.com.android.R;

public class DeviceAlreadyTakenActivity extends TordeVikActivity implements
		OnClickListener {

	private ImageView mClose;
	private Button mFindOut;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_already_taken);

		mClose = (ImageView) findViewById(R.id.close_iv);
		mFindOut = (Button) findViewById(R.id.how_btn);

		mClose.setOnClickListener(this);
		mFindOut.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_iv:
			finish();
			break;
		case R.id.how_btn:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://vendor.example/request-invite/"));
			startActivity(browserIntent);
			finish();
			break;
		default:
			break;
		}
	}
}
