/*
 * On a fresh start, the main menu shows its five items, with Continue and Gallery greyed because
 * nothing is saved.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void freshStartReachesTheMenuWithContinueAndGalleryGreyed()
	{
		final MenuScreen menu = Phone.start();
		assertArrayEquals( new String[] { "Continue", "New game", "Gallery", "Help", "Exit" }, (String[]) Phone.get( menu, "labels" ) );
		assertArrayEquals( new boolean[] { false, true, false, true, true }, (boolean[]) Phone.get( menu, "enabled" ) );
	}
}
