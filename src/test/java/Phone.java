import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/** Starts GameMidlet in MicroEmulator with no display and plays it through the canvas's own keys. */
final class Phone
{
	// MicroEmulator's default device
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts the MIDlet as the phone does; extra emulator arguments go before it. */
	static void boot( final String... args )
	{
		// One slot for the flag in front and one for the MIDlet class name at the end.
		final String[] all = new String[ args.length + 2 ];
		all[ 0 ] = "--usesystemclassloader";
		System.arraycopy( args, 0, all, 1, args.length );
		all[ all.length - 1 ] = "GameMidlet";
		Headless.main( all );
	}

	/** Starts the MIDlet and waits for the main menu. */
	static MenuScreen start( final String... args )
	{
		boot( args );
		return menuOn( 3 );
	}

	/** Starts the MIDlet with progress saved up to the given level, as finishing the level before it saves it. */
	static MenuScreen startWithProgress( final int level )
	{
		boot();
		menuOn( 2 );
		// Saved while the intro shows, before the main menu is built, so the menu sees the
		// progress.
		GameMidlet.currentLevel = level;
		GameMidlet.saveSettings();
		return menuOn( 3 );
	}

	static MenuScreen menu()
	{
		return (MenuScreen) field( "menuScreen" );
	}

	static GameScreen game()
	{
		return (GameScreen) field( "gameScreen" );
	}

	/** Waits for the menu screen of the given type to show. */
	static MenuScreen menuOn( final int type )
	{
		// Polled because screens change on the MIDlet's own threads, not on this one.
		waitFor( () ->
		{
			final MenuScreen menu = menu(); // null while the canvas switches screens
			return menu != null && menu.screenType == type;
		} );
		return menu();
	}

	/** Waits for a level to show, in the given GameScreen state. */
	static GameScreen gameIn( final int state )
	{
		waitFor( () ->
		{
			final GameScreen game = game();
			return game != null && game.state == state;
		} );
		return game();
	}

	/** Number of snake pieces. */
	static int length()
	{
		int length = 0;
		// Walks from Piece.head along next, so a null head gives 0.
		for ( Piece piece = Piece.head; piece != null; piece = piece.next )
		{
			length++;
		}
		return length;
	}

	/** currentLevel, coins and highestLevel as record store "l" holds them. */
	static int[] record() throws IOException
	{
		// Reads three ints in order, and a shorter record throws EOFException.
		final DataInputStream in = new DataInputStream( new ByteArrayInputStream( GameMidlet.readRecord( "l" ) ) );
		return new int[] { in.readInt(), in.readInt(), in.readInt() };
	}

	static void press( final int key )
	{
		// Released at once, because a held key keeps acting, as HelpTest's scrolling shows.
		GameMidlet.canvas.keyPressed( key );
		GameMidlet.canvas.keyReleased( key );
	}

	/** Picks a main menu item as a player does: UP/DOWN to it, then FIRE. */
	static void choose( final int item )
	{
		final MenuScreen menu = menuOn( 3 );
		waitFor( () -> menu.state == 2 ); // slid in
		// One step per press: item must be 0 to 4, or this loops until the highlight stops at an
		// end.
		while ( menu.selectedIndex != item )
		{
			press( menu.selectedIndex < item ? DOWN : UP );
		}
		press( FIRE );
	}

	/** New game with nothing saved, then FIRE on "Level 1": the level runs. */
	static GameScreen play()
	{
		// With nothing saved, New game asks nothing and opens level 1 in state 0.
		choose( 1 );
		gameIn( 0 );
		press( FIRE );
		return gameIn( 2 );
	}

	static void waitFor( final Callable<Boolean> condition )
	{
		// A 20 s deadline polled every 10 ms, after which a still false condition fails the test.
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
		return GameMidlet.canvas == null ? null : get( GameMidlet.canvas, name );
	}

	/** Reads a private field. */
	static Object get( final Object object, final String name )
	{
		try
		{
			// getDeclaredField sees only the object's own class, not its superclasses.
			final Field field = object.getClass().getDeclaredField( name );
			field.setAccessible( true );
			return field.get( object );
		}
		catch ( final ReflectiveOperationException e )
		{
			throw new AssertionError( e );
		}
	}

	/** Colour of the pixel at x,y of an image, without alpha. */
	static int rgb( final javax.microedition.lcdui.Image image, final int x, final int y )
	{
		final int[] pixel = new int[ 1 ];
		image.getRGB( pixel, 0, 1, x, y, 1, 1 );
		// Drops the alpha byte so colours compare as 0xRRGGBB.
		return pixel[ 0 ] & 0xFFFFFF;
	}
}
