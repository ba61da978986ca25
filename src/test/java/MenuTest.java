/*
 * On the main menu, the highlight stops at both ends, FIRE on the greyed Continue leaves the menu
 * where it is, and FIRE on Help slides the menu out and opens Help.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void highlightStopsAtTheEndsGreyedItemsIgnoreFireAndFireSlidesOutToTheItem() throws Exception
	{
		final MenuScreen menu = Phone.start();
		Phone.waitFor( () -> menu.state == 2 ); // slid in
		Phone.press( Phone.UP );
		assertEquals( 0, menu.selectedIndex );
		Phone.press( Phone.FIRE ); // Continue is greyed
		Thread.sleep( 200 );
		assertEquals( 2, menu.state );
		// Six presses are more than the four steps from item 0, so the highlight stops at Exit,
		// index 4.
		for ( int i = 0; i < 6; i++ )
		{
			Phone.press( Phone.DOWN );
		}
		assertEquals( 4, menu.selectedIndex );
		Phone.press( Phone.UP );
		assertEquals( 3, menu.selectedIndex );

		final int offset = menu.menuOffset;
		Phone.press( Phone.FIRE ); // Help
		// The offset growing past four times its value shows the menu sliding away.
		Phone.waitFor( () -> menu.menuOffset > 4 * offset ); // the menu slides out
		Phone.menuOn( 7 );
	}
}
