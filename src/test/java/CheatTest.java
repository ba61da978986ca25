/*
 * Runs the cheat code on the main menu: a wrong key resets its progress, cheatDone turns true only
 * after the last key, and after that, star during a level moves on to level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest
{
	@Test
	public void starSixNineSixNineStarFlashesTheMenuThenStarCompletesALevel()
	{
		final MenuScreen menu = Phone.start();
		Phone.press( '*' );
		Phone.press( '6' );
		Phone.press( '1' ); // a wrong key starts the code over
		assertEquals( 0, menu.cheatIndex );
		for ( final char key : "*6969*".toCharArray() )
		{
			assertFalse( MenuScreen.cheatDone );
			Phone.press( key );
		}
		assertTrue( MenuScreen.cheatDone );
		Phone.waitFor( () -> !menu.flash ); // the white flash was drawn

		final GameScreen game = Phone.play();
		Phone.press( '*' );
		// State 4 is the state FinishLevelTest reaches after the level's last cell is eaten.
		Phone.gameIn( 4 );
		assertEquals( 2, game.levelNumber );
	}
}
