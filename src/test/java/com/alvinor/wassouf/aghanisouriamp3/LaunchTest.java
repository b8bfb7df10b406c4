/*
 * Launches the app as the launcher does and checks the first screen: the song list activity titled
 * Songs, a row for every title in the track titles array, and an idle player bar reading No track
 * at 0:00 of 0:00, with play shown and pause hidden.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class LaunchTest {
	@Test
	public void launcherOpensTheSongListWithItsPlayerBar() throws Exception {
		AppHost host = new AppHost();
		Activity activity = host.launch();
		assertTrue(activity instanceof Audio454320);
		String screen = host.describe();
		assertTrue(screen, screen.startsWith("title: Songs\n"));
		for (String title : activity.getResources().getStringArray(R.array.Audio454320_track_titles)) {
			assertTrue(screen, screen.contains("item_title: " + title + "\n"));
		}
		assertTrue(screen, screen.contains("track_title: No track\n  time_current: 0:00\n  seekbar 0/100\n  time_total: 0:00\n"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}
}
