/*
 * Runs GameScreen.loadLevel and Piece.move directly, without the frame loop. The first test
 * rebuilds level 2's counts from the file itself and compares them with what loadLevel produced.
 * The second steps the level 1 snake by hand through eating a plain cell, eating a goal, and
 * running into the wall and into its own body.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a level rests on: GameScreen.loadLevel's counts and Piece.move. */
public class PieceTest
{
	@BeforeClass
	public static void startPhone()
	{
		Phone.start();
	}

	@Test
	public void loadLevelCountsCellsGoalsAndSnakeFromItsOwnSection() throws Exception
	{
		// The constructor loads currentLevel, so this has to be set before new GameScreen().
		GameMidlet.currentLevel = 2;
		final GameScreen game = new GameScreen();
		// A level is 288 bytes: 16 columns by 18 rows, in row-major order.
		final byte[] data = new byte[ 288 ];
		final InputStream in = getClass().getResourceAsStream( "/k43.hex" );
		// Skipping the first 288 bytes reaches level 2's section, the second in the file.
		in.skip( 288 );
		FontSheet.readAll( in, data );
		int cells = 0, pieces = 0;
		String goals = "";
		for ( int cell = 0; cell < 288; cell++ )
		{
			// Values 1 and 3 are cells to eat, 2 is a snake piece, and 3 is also a goal at column
			// cell % 16, row cell / 16. For example, cell 37 is at 5,2.
			cells += data[ cell ] == 1 || data[ cell ] == 3 ? 1 : 0;
			pieces += data[ cell ] == 2 ? 1 : 0;
			goals += data[ cell ] == 3 ? ( cell % 16 ) + "," + ( cell / 16 ) + " " : "";
		}
		assertEquals( cells, game.cellsLeft );
		assertEquals( pieces, Phone.length() );
		String loaded = "";
		// The goals are read from the last index down, because loadLevel stores them in reverse
		// file order.
		for ( int i = game.goalX.length - 1; i >= 0; i-- )
		{
			loaded += game.goalX[ i ] + "," + game.goalY[ i ] + " ";
		}
		assertEquals( goals, loaded );
	}

	@Test
	public void plainCellCountsDownGoalGrowsWallAndBodyEndTheLevel()
	{
		GameMidlet.currentLevel = 1;
		final GameScreen game = new GameScreen(); // head at 12,1 facing left, a goal at 9,1
		final int cells = game.cellsLeft;

		// move returns false when the step does not end the level. The first step eats one plain
		// cell.
		assertFalse( Piece.head.move( 0, 0 ) );
		assertEquals( cells - 1, game.cellsLeft );
		assertEquals( 3, Phone.length() );
		// The grid is indexed by column, then row. The snake went from 12 to 14 and now runs from
		// 11 to 13, so column 14 is empty.
		assertEquals( 0, game.grid[ 14 ][ 1 ] ); // the tail moved on
		assertEquals( 2, game.grid[ 11 ][ 1 ] );

		Piece.head.move( 0, 0 );
		// The second step reaches 10,1 and the third reaches the goal at 9,1. Eating the goal
		// makes the snake grow, so it now covers 9 to 12 instead of 9 to 11.
		assertFalse( Piece.head.move( 0, 0 ) ); // onto the goal
		assertEquals( cells - 3, game.cellsLeft );
		assertEquals( 4, Phone.length() );
		// An eaten goal is marked with -256 in both coordinates.
		assertArrayEquals( new int[] { -256, -256 }, new int[] { game.goalX[ 2 ], game.goalY[ 2 ] } );
		assertEquals( 2, game.grid[ 12 ][ 1 ] ); // the new tail

		// Hitting the wall returns true and leaves the head where it was, at 9,1.
		assertTrue( Piece.head.move( 1, 1 ) ); // up into the wall
		assertEquals( 9, Piece.head.column );
		assertEquals( 1, Piece.head.row );

		Piece.head.move( 3, 3 );
		Piece.head.move( 2, 2 );
		assertTrue( Piece.head.move( 1, 1 ) ); // up into its own body at 10,1
	}
}
