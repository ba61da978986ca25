/*
 * After boot, the splash holds for longDelay, which is 2000 ms, while the intro waits. The intro
 * then slides in and moves on to the main menu without a key press, with its panels at their
 * targets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashIntroTest
{
	@Test
	public void splashHoldsForConfigByte18ThenTheIntroSlidesInAndMovesOnByItself()
	{
		Phone.boot();
		final MenuScreen intro = Phone.menuOn( 2 ); // the splash stays on screen while the intro waits
		final long start = System.currentTimeMillis();
		Phone.waitFor( () -> !MenuScreen.waitingTimer );
		final long splash = System.currentTimeMillis() - start;
		// The measured time must fall between longDelay - 100 ms and longDelay + 1000 ms, which
		// allows for polling and the emulator starting up.
		assertTrue( splash + " ms", splash > MenuScreen.longDelay - 100 && splash < MenuScreen.longDelay + 1000 );
		assertEquals( 2000, MenuScreen.longDelay );

		Phone.menuOn( 3 );
		// The shifted positions match their targets, so the slide finished before the main menu
		// appeared.
		assertEquals( intro.mainTargetY >> 5, intro.mainY >> 5 );
		assertEquals( intro.logoTargetY >> 5, intro.logoY >> 5 );
	}
}
