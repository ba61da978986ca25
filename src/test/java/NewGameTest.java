/*
 * With saved progress, New game asks for confirmation. RIGHT backs out to the main menu, and
 * SOFT_LEFT confirms. Confirming starts level 1 and resets the saved current level, but keeps
 * highestLevel.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void withProgressNewGameAsksAndBackOrConfirmAnswer() throws Exception
	{
		Phone.startWithProgress( 3 );
		Phone.choose( 1 );
		final MenuScreen question = Phone.menuOn( 9 );
		assertArrayEquals( new String[] { "Start a new game?" }, question.items );
		assertArrayEquals( new String[] { "Yes", "No" }, (String[]) Phone.get( question, "labels" ) );
		Phone.press( Phone.RIGHT ); // back
		Phone.choose( 1 );
		Phone.menuOn( 9 );
		Phone.press( Phone.SOFT_LEFT ); // yes

		assertEquals( 1, Phone.gameIn( 0 ).levelNumber );
		// The current level goes back to 1, coins stay 0, and highestLevel stays 3.
		assertArrayEquals( new int[] { 1, 0, 3 }, Phone.record() ); // the gallery stays unlocked
	}
}
