/*
 * Shows debug popup messages as short Android toasts, always made on the activity's UI thread.
 */
package com.gardeza.CanvasLand;

import android.app.Activity;
import android.widget.Toast;

import com.gardeza.CraftField.Debug.Popup;

/**
 * Shows ErrorHandler messages as short toasts. Callers run on the UI thread and on the GL
 * thread, where no Looper exists, so the toast is always made on the UI thread.
 */
public class PopupAndroid implements Popup {
	private final Activity activity;

	public PopupAndroid(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void show(final String text) {
		// runOnUiThread runs the task at once when already on the UI thread and queues it
		// otherwise, so show never waits for the toast.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
