/*
 * Choosing item 4, Exit, clears the canvas and hands the emulator back to something other than
 * GameMidlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitDestroysTheMidlet()
	{
		Phone.start();
		Phone.choose( 4 );
		Phone.waitFor( () -> GameMidlet.canvas == null );
		Phone.waitFor( () -> !( MIDletBridge.getCurrentMIDlet() instanceof GameMidlet ) ); // the phone's launcher is back
		assertFalse( MIDletBridge.getCurrentMIDlet() instanceof GameMidlet );
	}
}
