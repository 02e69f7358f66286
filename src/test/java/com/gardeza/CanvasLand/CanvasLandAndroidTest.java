/*
 * Robolectric checks of the Android launcher: the manifest entries that start the activity and
 * route shared world files to it, and what onCreate leaves behind. Private static fields of
 * MainMenu and CanvasLand are read through LauncherTestBase.field to see which objects the
 * activity plugged in.
 */
package com.gardeza.CanvasLand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.gardeza.CraftField.CanvasLand;
import com.gardeza.CraftField.Debug.ErrorHandler;
import com.gardeza.CraftField.GUI.MainMenu;
import com.gardeza.CraftField.GameControllers.TouchPadController;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class CanvasLandAndroidTest extends LauncherTestBase {

	@Test
	public void manifestLaunchesTheActivityAndOpensSharedWorlds() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		String activity = CanvasLandAndroid.class.getName();
		// The launch intent for the game's own package must name this activity.
		assertEquals(activity, pm.getLaunchIntentForPackage("com.gardeza.CanvasLand").getComponent().getClassName());

		Intent[] opened = {
				// a mail attachment
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://mail.example/att/7"), "application/octet-stream"),
				// a file named .cff, with and without a type
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Download/my.island.cff"), "*/*"),
				new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/island.cff")) };
		// Each opening intent must resolve to exactly one activity, this one; the intent's text in
		// the message names a failing case.
		for (Intent intent : opened) {
			List<ResolveInfo> found = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			assertEquals(intent.toString(), 1, found.size());
			assertEquals(activity, found.get(0).activityInfo.name);
		}
		Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/island.txt"));
		// A file that is not .cff must find no activity at all, even without the default-only
		// filter.
		assertTrue(pm.queryIntentActivities(other, 0).isEmpty());
	}

	@Test
	public void startSetsUpScreenHooksGameViewAndAd() throws Exception {
		// setup drives the activity through create, start and resume, so the checks see the
		// finished screen.
		CanvasLandAndroid activity = Robolectric.buildActivity(CanvasLandAndroid.class).setup().get();

		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(ErrorHandler.popup instanceof PopupAndroid);
		// ShadowToast records every toast made, so the loading message can be checked after setup.
		assertTrue(ShadowToast.showedToast("Loading... Please wait..."));

		// The rate button opens the store page.
		ClickListener rate = (ClickListener) field(MainMenu.class, null, "rateListener");
		// Called straight with a null event and zero coordinates; the started activity is then
		// read from the application shadow.
		rate.clicked(null, 0, 0);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.gardeza.CanvasLand"), store.getData());

		// The activity must have put the Android mail sharing into MainMenu's static multiplayer
		// field.
		assertTrue(field(MainMenu.class, null, "multiplayer") instanceof MailMultiplayerAndroid);

		// Game view first, the ad over it at the top right.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		RelativeLayout layout = (RelativeLayout) content.getChildAt(0);
		// Exactly two children: the libGDX view and the banner.
		assertEquals(2, layout.getChildCount());
		assertSame(((AndroidGraphics) activity.getGraphics()).getView(), layout.getChildAt(0));
		assertTrue(activity.getApplicationListener() instanceof CanvasLand);
		// The Android game must run with the touch-pad controller, where DesktopLauncher uses the
		// keyboard.
		assertTrue(field(CanvasLand.class, activity.getApplicationListener(), "controller") instanceof TouchPadController);
		assertTrue(layout.getChildAt(1) instanceof AdView);
		// RelativeLayout.TRUE in both rules pins the banner to the top right corner of the layout.
		int[] rules = ((RelativeLayout.LayoutParams) layout.getChildAt(1).getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
	}
}
