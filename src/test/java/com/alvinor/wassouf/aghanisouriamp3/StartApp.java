package com.alvinor.wassouf.aghanisouriamp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start run (README): opens the app as the launcher does, then writes target/screen.png and
 * prints the screen as text. Not a test; surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		// Native graphics mode lets the screenshot hold real drawing; the path is relative to the
		// working directory.
		host.screenshot(new File("target/screen.png"));
		System.out.println(host.describe());
	}
}
