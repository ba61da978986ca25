import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest
{
	@Test
	public void runningIntoTheWallEndsTheLevelAndFireRestartsIt()
	{
		Phone.start();
		final GameScreen game = Phone.play();
		final int cells = game.cellsLeft;
		Phone.press( Phone.RIGHT ); // up, into the top wall

		// State 8 is the game-over screen.
		Phone.gameIn( 8 );
		assertEquals( "Game over", game.gameOverText );
		game.loadedMessage = null; // loadLevel reads its strings again, as its last step
		Phone.press( Phone.FIRE );
		Phone.waitFor( () -> game.state == 0 && game.loadedMessage != null ); // level 1 loaded again
		// FIRE reloads the level, so the cell count and the head's start at 12,1 come back.
		assertEquals( cells, game.cellsLeft );
		assertEquals( 1, game.levelNumber );
		assertEquals( 12, Piece.head.column );
		assertEquals( 1, Piece.head.row );
	}
}
