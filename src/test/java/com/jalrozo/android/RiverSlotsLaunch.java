/*
 * A single test that builds and sets up the activity under Robolectric and asserts nothing, so it
 * fails only if launching throws.
 */
package com.jalrozo.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game: Robolectric plays Android's part and launches the activity, whose engine
 * stand-in prints the asset list, the device configuration and the modal hook.
 * Run it with: mvn -q test -Dtest=RiverSlotsLaunch
 */
@RunWith(RobolectricTestRunner.class)
public class RiverSlotsLaunch {

	@Test
	public void launch()
	{
		Robolectric.buildActivity(RiverSlotsActivity.class).setup();
	}
}
