package com.milelia.sound.audiofile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric hosts MainActivity as a device would, then this prints what the screen
 * shows. Run with mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((Thread) ReflectionHelpers.getField(activity, "setupThread")).join();
		shadowOf(Looper.getMainLooper()).idle();

		TabLayout tabs = activity.findViewById(R.id.tabs);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			System.out.println("tab: " + tabs.getTabAt(i).getText());
		}
		System.out.println("next file: " + ((TextView) activity.findViewById(R.id.fileNameView)).getText());
		System.out.println("time: " + ((TextView) activity.findViewById(R.id.timeView)).getText());
	}
}
