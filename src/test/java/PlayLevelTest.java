/*
 * Starts level 1 from New game with nothing saved and checks its title, prompt and first speed.
 * After FIRE, the snake heads left, uncovering the picture under each cell it eats, and reaches
 * the goal two steps later, growing by one piece. LEFT and RIGHT turn the snake relative to the
 * way it is facing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayLevelTest
{
	@Test
	public void fireStartsLevelOneWhereTheSnakeStepsTurnsUncoversAndGrows()
	{
		Phone.start();
		Phone.choose( 1 ); // New game, nothing saved: straight into level 1
		final GameScreen game = Phone.gameIn( 0 );
		assertEquals( "Level 1", game.titleLabel + " " + game.levelNumber );
		assertEquals( "Press FIRE", game.pressText );
		// The first level runs at the first entry of speedTable.
		assertEquals( GameScreen.speedTable[ 0 ], game.moveInterval );
		final int cells = game.cellsLeft;
		final int length = Phone.length();

		Phone.press( Phone.FIRE );
		Phone.gameIn( 2 );
		Phone.waitFor( () -> Piece.head.column == 11 ); // heads left
		final long start = System.currentTimeMillis();
		assertEquals( cells - 1, game.cellsLeft );
		// Samples a pixel of the level picture at a point near the head's path to check it is now
		// showing.
		assertEquals( 0xE63C3C, Phone.rgb( GameScreen.canvasImage, 12 * 11 + 5, game.originY + 11 + 5 ) ); // picture 1 uncovered

		Phone.waitFor( () -> Piece.head.column == 9 ); // the goal item
		// moveInterval is in 1/65536 s, so two steps take 2 × moveInterval × 1000 / 65536 ms, with
		// 50 ms of slack for timing.
		assertTrue( System.currentTimeMillis() - start >= 2 * game.moveInterval * 1000L / 65536 - 50 );
		assertEquals( length + 1, Phone.length() );
		assertEquals( -256, game.goalX[ 2 ] );

		// Turns depend on the snake's heading, not the screen: facing left, LEFT turns it down.
		Phone.press( Phone.LEFT ); // its own left, facing left, is down
		final int column = Piece.head.column;
		Phone.waitFor( () -> Piece.head.row == 2 );
		assertEquals( column, Piece.head.column );
		Phone.press( Phone.RIGHT ); // its own right, facing down, is left
		Phone.waitFor( () -> Piece.head.column == column - 1 );
		assertEquals( 2, Piece.head.row );
	}
}
