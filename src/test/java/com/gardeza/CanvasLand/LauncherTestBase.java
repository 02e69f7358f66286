/*
 * Base class that runs each Android test under Robolectric with the graphics shadow and an
 * instrumented libGDX Android backend, and offers helpers for the world folder and for private
 * fields.
 */
package com.gardeza.CanvasLand;

import android.os.Environment;

import com.badlogic.gdx.utils.GdxNativesLoader;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;

/** Common set-up of the Android tests: no libGDX native library, no EGL. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public abstract class LauncherTestBase {
	static {
		// Before AndroidApplication's static block loads the natives.
		GdxNativesLoader.disableNativesLoading = true;
	}

	/** The folder Gdx.files.external("CraftField/...") resolves to. */
	static File worlds() {
		File dir = new File(Environment.getExternalStorageDirectory(), "CraftField");
		// mkdirs makes the folder exist before tests create worlds in it; a folder that already
		// exists is left as it is.
		dir.mkdirs();
		return dir;
	}

	static Object field(Class<?> type, Object owner, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		// Opens private fields too; pass null as owner for a static field.
		f.setAccessible(true);
		return f.get(owner);
	}
}
