/*
 * SOFT_RIGHT pauses a running level. In state 3 the head does not move while the labels blink, and
 * SOFT_LEFT resumes. The host's pauseApp, hideNotify, and a frame loop stalled for 3.5 s each
 * pause the game too. SOFT_RIGHT while paused returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest
{
	@Test
	public void softKeysPauseResumeAndLeaveAndTheHostOrAStallPausesToo() throws Exception
	{
		Phone.start();
		final GameScreen game = Phone.play();

		Phone.press( Phone.SOFT_RIGHT );
		Phone.gameIn( 3 );
		final int column = Piece.head.column;
		final boolean blink = game.blink;
		Thread.sleep( 1000 );
		assertEquals( column, Piece.head.column );
		Phone.waitFor( () -> game.blink != blink ); // Continue / Menu blink

		Phone.press( Phone.SOFT_LEFT );
		Phone.gameIn( 2 );
		Phone.waitFor( () -> Piece.head.column < column );

		// The host pauses the app as the phone would.
		GameMidlet.app.pauseApp();
		Phone.gameIn( 3 );
		Phone.press( Phone.SOFT_LEFT );
		Phone.gameIn( 2 );
		// The canvas being hidden also pauses the game.
		GameMidlet.canvas.hideNotify();
		Phone.gameIn( 3 );
		Phone.press( Phone.SOFT_LEFT );
		Phone.gameIn( 2 );
		synchronized ( GameMidlet.canvas ) // the frame loop stalls, as a phone that freezes the game
		{
			// Holding the canvas monitor blocks the frame loop for 3.5 s, which is long enough for
			// the game to pause itself.
			Thread.sleep( 3500 );
		}
		Phone.gameIn( 3 );

		Phone.press( Phone.SOFT_RIGHT );
		Phone.menuOn( 3 );
	}
}
