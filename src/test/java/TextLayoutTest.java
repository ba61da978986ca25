import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text layout with the /k13.hex font: glyphs advance 7 pixels, a space 8. */
public class TextLayoutTest
{
	@BeforeClass
	public static void startPhone()
	{
		Phone.start();
	}

	@Test
	public void linesWrapAtSpacesAndNewlinesAndLongWordsAreCut()
	{
		// Each word is 5 * 7 = 35 pixels: four words plus three spaces make 164, and a fifth would
		// make 207, over 176.
		assertArrayEquals( new String[] { "abcde abcde abcde abcde", "abcde abcde" },
				GameMidlet.app.splitLines( "abcde abcde abcde abcde abcde abcde", 176 ) );
		assertArrayEquals( new String[] { "ab", "cd" }, GameMidlet.app.splitLines( "ab\ncd", 176 ) );
		// too wide before its newline: fitLine clears lineBreak and the newline ends the next line
		assertArrayEquals( new String[] { "abcde abcde abcde abcde", "abcde", "ab" },
				GameMidlet.app.splitLines( "abcde abcde abcde abcde abcde\nab", 176 ) );
		// 25 letters are 175 pixels and 26 would be 182, so the word is cut after 25.
		assertArrayEquals( new String[] { "aaaaaaaaaaaaaaaaaaaaaaaaa", "aaaaa" },
				GameMidlet.app.splitLines( "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", 176 ) );
	}

	@Test
	public void drawStringMeasuresWithoutGraphicsAndTenThousandCentres()
	{
		assertEquals( 7 + 7 + 8 + 7, GameMidlet.drawString( null, "ab c", 0, 0 ) );
		// An x of 10000 centres the string: (176 - 29) / 2 = 73.
		assertEquals( ( 176 - 29 ) / 2, GameMidlet.alignX( "ab c", 10000 ) );
		// Any other x, such as 5, is used as it is.
		assertEquals( 5, GameMidlet.alignX( "ab c", 5 ) );
	}

	@Test
	public void readTextResourcePicksSectionN()
	{
		// Section 17 of /k44.hex holds the new game question.
		assertEquals( "Start a new game?", GameMidlet.readTextResource( 17, "/k44.hex" ) );
		assertTrue( GameMidlet.readStringTable( 19 ).startsWith( "HOW TO PLAY\nSteer" ) ); // the last one ends the file
	}
}
