/*
 * Pressing FIRE once the intro's timer is over goes straight to the main menu, before the intro
 * has finished sliding in.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntroSkipTest
{
	@Test
	public void fireSkipsTheIntro()
	{
		Phone.boot();
		final MenuScreen intro = Phone.menuOn( 2 );
		Phone.waitFor( () -> !MenuScreen.waitingTimer );
		Phone.press( Phone.FIRE );
		Phone.menuOn( 3 );
		// The shifted current and target positions still differ, so the slide was cut short.
		assertTrue( intro.mainY >> 5 != intro.mainTargetY >> 5 ); // still sliding in
	}
}
