/*
 * Loads font sheets with different flag values and checks pixel colours from the palettes,
 * mirrored glyphs with their offsets, a missing sheet, and the cache. The cache is keyed on the
 * name regardless of case, plus the flags, and resetCaches empties it. It also checks
 * GameMidlet.crc32 against the standard CRC-32 check value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** FontSheet.load's PNG images, palettes, mirrored orientations and cache. */
public class FontSheetTest
{
	/**
	 * Red and blue as 24-bit RGB, matching pixels read back with alpha masked off.
	 */
	private static final int R = 0xFF0000, B = 0x0000FF;

	@BeforeClass
	public static void startPhone()
	{
		Phone.start();
	}

	@Test
	public void paletteGreyTintAndK42Palettes()
	{
		// The second argument is a flags value. Calls without it load with different flags, as the
		// cache test below shows.
		assertEquals( 0x00C800, Phone.rgb( FontSheet.getFont( "/k21.hex" ).images[ 0 ], 5, 5 ) );
		assertEquals( 0x292929, Phone.rgb( FontSheet.getFont( "/k11.hex", 0x100 ).images[ 0 ], 5, 5 ) );
		assertEquals( 0x939150, Phone.rgb( FontSheet.getFont( "/k11.hex", 0x10 ).images[ 0 ], 5, 5 ) );
		assertEquals( 0x646464, Phone.rgb( FontSheet.getFont( "/k13.hex", 0x200 ).images[ 0 ], 0, 0 ) );
	}

	@Test
	public void mirroredOrientationsFlipPixelsAndOffsets()
	{
		// a 4x3 sheet holding one 3x2 glyph at 1,0: red in its top left corner, the rest blue
		assertGlyph( 0, 1, 0, new int[] { R, B, B, B, B, B } );
		// Flag 0x20 flips the glyph left to right: red moves to the top right, and the x offset
		// becomes sheet width minus offset minus glyph width, 4 - 1 - 3 = 0.
		assertGlyph( 0x20, 0, 0, new int[] { B, B, R, B, B, B } );
		// Flag 0x400 flips it top to bottom: red moves to the bottom left, and the y offset
		// becomes 3 - 0 - 2 = 1.
		assertGlyph( 0x400, 1, 1, new int[] { B, B, B, R, B, B } );
		// Both flags together flip both ways, so red lands in the last pixel.
		assertGlyph( 0x420, 0, 1, new int[] { B, B, B, B, B, R } );
	}

	@Test
	public void missingSheetLeavesImagesNullAndTheCacheKeysOnNameAndFlags()
	{
		assertNull( FontSheet.getFont( "/k50.hex" ).images );

		final FontSheet sheet = FontSheet.getFont( "/k21.hex", 32 );
		// The same name in upper case with the same flags returns the cached object. Different
		// flags return a different one.
		assertSame( sheet, FontSheet.getFont( "/K21.HEX", 32 ) );
		assertNotSame( sheet, FontSheet.getFont( "/k21.hex" ) );
		GameMidlet.resetCaches();
		assertNotSame( sheet, FontSheet.getFont( "/k21.hex", 32 ) );
	}

	@Test
	public void crc32IsTheStandardOne()
	{
		// 0xCBF43926 is the published CRC-32 check value for the ASCII digits 1 to 9. The
		// arguments are start value 0, offset 0 and length 9.
		assertEquals( 0xCBF43926, GameMidlet.crc32( 0, 9, "123456789".getBytes() ) );
	}

	private static void assertGlyph( final int flags, final int x, final int y, final int[] pixels )
	{
		final FontSheet sheet = FontSheet.getFont( "/mirror.hex", flags );
		assertArrayEquals( new int[] { x, y }, new int[] { sheet.xOffsets[ 0 ], sheet.yOffsets[ 0 ] } );
		final int[] rgb = new int[ 6 ];
		// Copies the 3 by 2 glyph into rgb with a scan length of 3, so row 0 fills indices 0 to 2
		// and row 1 fills indices 3 to 5.
		sheet.images[ 0 ].getRGB( rgb, 0, 3, 0, 0, 3, 2 );
		for ( int i = 0; i < 6; i++ )
		{
			rgb[ i ] &= 0xFFFFFF;
		}
		assertArrayEquals( pixels, rgb );
	}
}
