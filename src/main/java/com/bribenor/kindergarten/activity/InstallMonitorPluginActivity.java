package com.bribenor.kindergarten.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.view.AbstractActivity;

/**
 * Shown by MonitorActivity when a camera needs the monitor plug-in app (Config.PKG_NAME) and it is
 * not installed: tells the user to install it first.
 */
public class InstallMonitorPluginActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_install_monitor_plugin);

		TextView title = (TextView)findViewById(R.id.title);
		title.setText(R.string.install_monitor_plugin_title);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
