package com.zenvator.fdrcontrol;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;

import com.gorillatechnology.fdrcontrol.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FDRControlTest {

	@Test
	public void copiesDetectorModelFilesToBin() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(new FDRControl(activity, 0));

		int[] ids = {R.raw.a, R.raw.b, R.raw.c, R.raw.d, R.raw.e};
		String[] names = {"a", "b", "c", "d", "e"};
		for (int i = 0; i < ids.length; i++) {
			try (InputStream raw = activity.getResources().openRawResource(ids[i])) {
				File file = new File(activity.getFilesDir(), "Bin/" + names[i] + ".bin");
				assertArrayEquals(names[i], raw.readAllBytes(), Files.readAllBytes(file.toPath()));
			}
		}
	}
}
