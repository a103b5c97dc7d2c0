/*
 * Shows a single image in a zoomable viewer, using the URL passed in the "url" extra. Any touch
 * reported by the viewer closes the activity, whatever the touch state.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.os.Bundle;

import com.prilavex.AST_Taojing.R;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.DownloadImageTask;
import com.prilavex.uihelper.ZoomImageView;

public class ImageViewerActivity extends Activity {
	public ZoomImageView viewer;

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);

		viewer = (ZoomImageView) findViewById(R.id.activity_viewer);

		String imageUrl = getIntent().getStringExtra("url");

		// A null or empty URL starts no download and leaves the viewer blank.
		if (!AppStripHelper.isNullOrEmpty(imageUrl)) {
			new DownloadImageTask(viewer).execute(imageUrl);
		}

		viewer.setOnImageTouchedListener(new ZoomImageView.onImageTouchedListener() {
			@Override
			public void onImageTouched(int state) {
				ImageViewerActivity.this.finish();
			}
		});
	}

}
