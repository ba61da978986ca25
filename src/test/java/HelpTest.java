/*
 * Opens Help from the main menu. Every wrapped line must fit the screen width, and the text must
 * need scrolling. Holding DOWN scrolls, releasing it stops the target moving, UP goes back to the
 * top, and FIRE slides the screen out to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest
{
	@Test
	public void helpWrapsScrollsWhileHeldAndFireLeaves() throws Exception
	{
		Phone.start();
		Phone.choose( 3 );
		final MenuScreen help = Phone.menuOn( 7 );
		assertEquals( "HOW TO PLAY", help.items[ 0 ] ); // a \n ends the line
		for ( final String line : help.items )
		{
			// With null graphics, drawString only measures the line and returns its width.
			assertTrue( line, GameMidlet.drawString( null, line, 0, 0 ) <= MenuScreen.screenWidth );
		}
		assertTrue( help.scrollRange > 0 ); // it does not fit

		Phone.waitFor( () -> help.state == 2 ); // slid in
		GameMidlet.canvas.keyPressed( Phone.DOWN );
		// The key is still held, so the scroll goes past one step.
		Phone.waitFor( () -> help.scrollY < -MenuScreen.scrollStep );
		GameMidlet.canvas.keyReleased( Phone.DOWN );
		final int target = help.scrollTarget;
		Thread.sleep( 200 );
		// After the key is released, the target stays the same over 200 ms.
		assertEquals( target, help.scrollTarget );

		GameMidlet.canvas.keyPressed( Phone.UP );
		Phone.waitFor( () -> help.scrollTarget == 0 );
		GameMidlet.canvas.keyReleased( Phone.UP );

		Phone.press( Phone.FIRE );
		Phone.waitFor( () -> help.slideX > 0 ); // slides out
		Phone.menuOn( 3 );
	}
}
