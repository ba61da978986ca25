/*
 * Eating the last cell of level 1 shows the completion text and saves level 2. FIRE then shows the
 * unlocked picture, and a second FIRE loads level 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FinishLevelTest
{
	@Test
	public void eatingTheLastCellShowsCompleteThenThePictureThenLevelTwo() throws Exception
	{
		Phone.start();
		final GameScreen game = Phone.play();
		game.cellsLeft = 1; // the next cell the snake eats is the last

		Phone.gameIn( 4 );
		assertEquals( "Level complete!", game.completeText );
		assertEquals( 2, GameMidlet.currentLevel );
		// The saved record reads currentLevel 2, coins 0 and highestLevel 2, in Phone.record's
		// order.
		assertArrayEquals( new int[] { 2, 0, 2 }, Phone.record() );

		Phone.press( Phone.FIRE );
		Phone.gameIn( 5 );
		// Reads the top left pixel of the first overlay image.
		assertEquals( 0xE63C3C, Phone.rgb( game.overlay.images[ 0 ], 0, 0 ) ); // picture 1, full screen

		Phone.press( Phone.FIRE );
		assertEquals( "Loading...", game.loadingText );
		Phone.waitFor( () -> game.state == 0 && game.levelNumber == 2 );
	}
}
