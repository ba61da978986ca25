/*
 * Checks that saveSettings writes currentLevel, coins and highestLevel to record store "l", with
 * highestLevel clamped, and that loadProgress reads them back. If the store has been deleted,
 * loadProgress falls back to level 1, 0 coins and highest level 1.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameMidlet.saveSettings and loadProgress on record store "l". */
public class ProgressTest
{
	@BeforeClass
	public static void startPhone()
	{
		Phone.start();
	}

	@Test
	public void highestLevelIsClampedIntoCurrentLevelToElevenAndLoadsBack() throws Exception
	{
		save( 5, 7, 2 );
		// A highestLevel below currentLevel is raised to it, so 2 becomes 5.
		assertArrayEquals( new int[] { 5, 7, 5 }, Phone.record() );
		save( 9, 7, 12 );
		// A highestLevel above 11 is capped, so 12 becomes 11.
		assertArrayEquals( new int[] { 9, 7, 11 }, Phone.record() );

		// Zeroing all three values first shows the numbers come from the store, not from leftover
		// fields.
		GameMidlet.currentLevel = GameMidlet.coins = GameMidlet.highestLevel = 0;
		GameMidlet.loadProgress();
		assertArrayEquals( new int[] { 9, 7, 11 }, progress() );
	}

	@Test
	public void aMissingStoreFallsBackToLevelOne() throws Exception
	{
		save( 4, 3, 4 );
		// Deleting the store after saving shows that loadProgress uses its fallback, not the
		// values saved before.
		RecordStore.deleteRecordStore( "l" );
		GameMidlet.loadProgress();
		assertArrayEquals( new int[] { 1, 0, 1 }, progress() );
	}

	private static void save( final int currentLevel, final int coins, final int highestLevel )
	{
		GameMidlet.currentLevel = currentLevel;
		GameMidlet.coins = coins;
		GameMidlet.highestLevel = highestLevel;
		GameMidlet.saveSettings();
	}

	private static int[] progress()
	{
		return new int[] { GameMidlet.currentLevel, GameMidlet.coins, GameMidlet.highestLevel };
	}
}
