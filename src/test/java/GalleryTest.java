/*
 * With progress saved up to level 4, the gallery opens on picture 1. RIGHT and SOFT_RIGHT page
 * forward, LEFT pages back, and paging wraps across the three unlocked pictures. SOFT_LEFT returns
 * to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GalleryTest
{
	@Test
	public void galleryPagesForwardAndBackWrappingOverUnlockedPictures()
	{
		Phone.startWithProgress( 4 ); // pictures 1 to 3
		Phone.choose( 2 );
		final MenuScreen gallery = Phone.menuOn( 6 );
		assertEquals( 1, gallery.pageIndex );
		assertEquals( 0xE63C3C, Phone.rgb( gallery.images[ 0 ].images[ 0 ], 0, 0 ) ); // picture 1

		final int[] keys = { Phone.RIGHT, Phone.SOFT_RIGHT, Phone.RIGHT, Phone.LEFT };
		// From page 3, RIGHT wraps to 1, and LEFT from page 1 wraps back to 3.
		final int[] pages = { 2, 3, 1, 3 };
		for ( int i = 0; i < keys.length; i++ )
		{
			Phone.press( keys[ i ] );
			assertEquals( pages[ i ], gallery.pageIndex );
		}
		// Waits for the second image slot to empty before sampling the picture now shown.
		Phone.waitFor( () -> gallery.images[ 1 ] == null );
		assertEquals( 0x466EE6, Phone.rgb( gallery.images[ 0 ].images[ 0 ], 0, 0 ) ); // picture 3

		Phone.press( Phone.SOFT_LEFT );
		Phone.menuOn( 3 );
	}
}
