import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Single instance of GameCanvas drives the whole game. It owns the two
 * active screens (MenuScreen / GameScreen) and decides when to swap
 * between them via {@link #setScreen(int)}.
 *
 * <p>Animation model: the canvas implements Runnable and repaints
 * itself once per frame period (default: 25 ms).
 * The paint() call forwards to either menuScreen (menu) or
 * gameScreen (gameplay); in each paint it also calls
 * {@link #setScreen(int)} with the next screen selector returned by the
 * active screen, which constructs the new screen when it is non-zero.</p>
 */
public final class GameCanvas extends Canvas implements Runnable
{
	// ---- constants from the .hex config table ----

	/**
	 * Key code of the left soft key (config table value 20).
	 */
	public static final int    confirmKey = GameCanvas.readTable( 20 );

	/**
	 * Key code of the right soft key (config table value 21).
	 */
	public static final int    backKey = GameCanvas.readTable( 21 );

	/**
	 * Frame period in milliseconds used by the animation thread.
	 */
	private static int frameDelay = 25;

	// ---- canvas state ----

	/** Cached readKeyTable() contents, loaded once on first access. */
	public static byte[] configTable;

	/** Wall-clock time of the current tick or of the last screen switch. */
	private long tickTime;
	/** Previous-tick wall-clock time. */
	private long last_time;
	/** True until the first paint has loaded the initial screen. */
	private boolean       needsInit;
	/** Current screen ID (5 = game, any other = menu screen). */
	private int               screenType;
	/** Active menu screen, or null while the game is running. */
	private MenuScreen       menuScreen;
	/** Active gameplay instance, or null while on the menu. */
	private GameScreen         gameScreen;
	/** Animation thread; the loop runs while it is the current thread. */
	private volatile Thread timerThread = null;

	/** Creates the canvas that starts on the given screen. */
	public GameCanvas(final int screenId)
	{
		menuScreen = null;
		gameScreen = null;
		tickTime = 0L;
		last_time = 0L;
		needsInit = true;
		screenType = screenId;
		setFullScreenMode( true );

	}

	/** Reads the current inter-frame sleep value (used by animation loops). */
	public static final int getFrameDelay()
	{
		return frameDelay;
	}

	/**
	 * Reads a single byte from the master {@code .hex} config resource.
	 * Lazily populates {@link #configTable} on first call.
	 *
	 * @param index   byte offset into the table
	 * @return the byte at {@code index} as a signed value
	 */
	public static final int readTable( final int index )
	{
		if ( GameCanvas.configTable == null )
		{
			GameCanvas.configTable = GameMidlet.readKeyTable();
		}
		// This returns the signed byte, and callers mask it with 0xFF to get 0 to 255. The first
		// call reads /k45.hex through GameMidlet.app, so app must already be set.
		return GameCanvas.configTable[ index ];
	}

	/**
	 * Dispatches a key event, with its game action, to the active screens.
	 */
	private void dispatchKey( final boolean pressed, final int key )
	{
		int keyAction = 0;
		try
		{
			// getGameAction throws IllegalArgumentException for an invalid key code, and the
			// action then stays 0.
			keyAction = getGameAction( key );
		}
		catch ( final Exception e )
		{
		}
		if ( gameScreen != null )
		{
			if ( pressed )
			{
				gameScreen.handleKey( key, keyAction );
			}
			else
			{
				gameScreen.handleKeyRelease( key, keyAction );
			}
		}
		if ( menuScreen != null )
		{
			if ( pressed )
			{
				menuScreen.handleKey( key, keyAction );
			}
			else
			{
				menuScreen.handleKeyRelease( key, keyAction );
			}
		}
	}

	/** Sets the frame period. */
	public static final void setFrameDelay( final int delay )
	{
		GameCanvas.frameDelay = delay;
	}

	/**
	 * Switches between the menu and gameplay screens. On the type=5
	 * transition, a fresh GameScreen is constructed; on any other non-zero
	 * type, a fresh MenuScreen is constructed with that menu id. Resets the
	 * static resource caches and the frame period first.
	 */
	protected final void setScreen( final int type )
	{
		// 0 means keep the current screen. Caches are cleared before the new screen is built, so
		// it loads its own sheets.
		if ( type != 0 )
		{
			GameMidlet.resetCaches();
			gameScreen = null;
			menuScreen = null;
			System.gc();
			GameCanvas.setFrameDelay( 25 );
			screenType = type;
			if ( screenType == 5 )
			{
				gameScreen = new GameScreen();
			}
			else
			{
				menuScreen = new MenuScreen( screenType );
			}
			tickTime = System.currentTimeMillis();
		}
	}

	/**
	 * Fires when the canvas is hidden. Sets the global pause flag.
	 */
	protected final void hideNotify()
	{
		GameMidlet.setPaused();
	}

	/** Forwards raw keypresses into the game's key dispatch (see dispatchKey). */
	protected final void keyPressed( final int key )
	{
		dispatchKey( true, key );
	}

	/** Forwards raw key releases into the game's key dispatch (see dispatchKey). */
	protected final void keyReleased( final int key )
	{
		dispatchKey( false, key );
	}

	/**
	 * Main render method. For each frame: lazy-load the first screen on
	 * the first tick, count the frame on the menu screen, switch to the
	 * screen the active one asks for, then dispatch paint to whichever
	 * screen is active.
	 */
	protected final void paint( final Graphics graphics )
	{
		// The first screen is built on the first paint, not in the constructor.
		if ( needsInit )
		{
			needsInit = false;
			setScreen( screenType );
		}

		try
		{
			int nextScreen = 0;
			if ( menuScreen != null )
			{
				menuScreen.frameCounter++;
			}
			if ( menuScreen != null )
			{
				nextScreen = menuScreen.getNextScreen();
			}
			if ( gameScreen != null )
			{
				nextScreen = gameScreen.getNextScreen();
			}
			// The switch happens before drawing, so a new screen paints in the same frame.
			setScreen( nextScreen );
			if ( menuScreen == null )
			{
				// Exceptions here, including one from a null screen, are swallowed so the loop
				// keeps running.
				gameScreen.paint( graphics );
			}

			if ( gameScreen == null )
			{
				menuScreen.render( graphics );
			}
		}
		catch ( final Exception e )
		{
		}
	}

	/**
	 * Game thread. Runs while this is the timer thread, repainting each
	 * iteration and sleeping out the rest of the frame period. Sets the
	 * global pause flag if the current tick comes more than 3 seconds
	 * after the previous one.
	 */
	public final void run()
	{
		try
		{
			// The loop ends once timerThread refers to another thread, for example after a second
			// startThread call.
			while ( Thread.currentThread() == timerThread )
			{
				tickTime = System.currentTimeMillis();
				// A gap over 3 s, such as a suspended device, counts as a pause. The first tick is
				// excluded by the zero check.
				if ( last_time != 0L && tickTime - last_time > 3000L )
				{
					GameMidlet.setPaused();
				}
				last_time = tickTime;
				repaint();
				serviceRepaints();
				// This waits out the rest of the period; e.g. a 25 ms period and an 18 ms frame
				// leave 7 ms. An overrun waits 2 ms, because wait(0) would block until notified.
				long delay = tickTime + GameCanvas.getFrameDelay() - System.currentTimeMillis();
				if ( delay <= 0L )
				{
					delay = 2L;
				}
				// wait needs this object's monitor, or it throws IllegalMonitorStateException.
				synchronized ( this )
				{
					wait( delay );
				}
			}
		}
		catch ( final InterruptedException e )
		{
			e.printStackTrace();
		}
	}

	/** Starts the game loop. Called once by GameMidlet.startApp. */
	public final synchronized void startThread()
	{
		timerThread = new Thread( this );
		timerThread.start();
	}
}
