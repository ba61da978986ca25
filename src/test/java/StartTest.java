import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class StartTest
{
	@Test
	public void freshStartReachesTheMenuWithContinueAndGalleryGreyed() throws Exception
	{
		final MenuScreen menu = Phone.start();
		assertArrayEquals( new String[] { "Continue", "New game", "Gallery", "Help", "Exit" }, (String[]) get( menu, "labels" ) );
		assertArrayEquals( new boolean[] { false, true, false, true, true }, (boolean[]) get( menu, "enabled" ) );
		assertEquals( GameCanvas.FIRE, GameMidlet.canvas.getGameAction( Phone.FIRE ) );
	}

	static Object get( final Object object, final String name ) throws Exception
	{
		final Field field = object.getClass().getDeclaredField( name );
		field.setAccessible( true );
		return field.get( object );
	}
}
