import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/** Starts GameMidlet in MicroEmulator with no display and plays it through the canvas's own keys. */
final class Phone
{
	// MicroEmulator's default device
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts the MIDlet as the phone does and waits for the main menu. */
	static MenuScreen start()
	{
		Headless.main( new String[] { "--usesystemclassloader", "GameMidlet" } );
		return menuOn( 3 );
	}

	static MenuScreen menu()
	{
		return (MenuScreen) field( "levelScreen" );
	}

	static GameScreen game()
	{
		return (GameScreen) field( "gameScreen" );
	}

	/** Waits for the menu screen of the given type to show. */
	static MenuScreen menuOn( final int type )
	{
		waitFor( () -> menu() != null && menu().screenType == type );
		return menu();
	}

	/** Waits for a level to show, in the given GameScreen state. */
	static GameScreen gameIn( final int state )
	{
		waitFor( () -> game() != null && game().state == state );
		return game();
	}

	static void press( final int key )
	{
		GameMidlet.canvas.keyPressed( key );
		GameMidlet.canvas.keyReleased( key );
	}

	/** Picks a main menu item as a player does: UP/DOWN to it, then FIRE. */
	static void choose( final int item )
	{
		final MenuScreen menu = menuOn( 3 );
		while ( menu.selectedIndex != item )
		{
			press( menu.selectedIndex < item ? DOWN : UP );
		}
		press( FIRE );
	}

	static void waitFor( final Callable<Boolean> condition )
	{
		final long end = System.currentTimeMillis() + 20000;
		try
		{
			while ( !condition.call() )
			{
				if ( System.currentTimeMillis() > end )
				{
					throw new AssertionError( "timed out" );
				}
				Thread.sleep( 10 );
			}
		}
		catch ( final AssertionError e )
		{
			throw e;
		}
		catch ( final Exception e )
		{
			throw new AssertionError( e );
		}
	}

	private static Object field( final String name )
	{
		try
		{
			final Field field = GameCanvas.class.getDeclaredField( name );
			field.setAccessible( true );
			return GameMidlet.canvas == null ? null : field.get( GameMidlet.canvas );
		}
		catch ( final ReflectiveOperationException e )
		{
			throw new AssertionError( e );
		}
	}
}
