package com.bribenor.kindergarten.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.view.AbstractActivity;

/**
 * Shown by MonitorActivity when a camera needs the monitor plug-in app (Config.PKG_NAME) and it is
 * not installed: tells the user to install it first.
 */
public class InstallMonitorPluginActivity extends AbstractActivity {

	class OnClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (view == mBackButton) {
				if (!isFinishing()) {
					finish();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_install_monitor_plugin);

		TextView title = (TextView)findViewById(R.id.title);
		title.setText(R.string.install_monitor_plugin_title);

		mBackButton = (LinearLayout) findViewById(R.id.back);
		mBackButton.setOnClickListener(new OnClickListener());
	}

	private LinearLayout mBackButton;
}
