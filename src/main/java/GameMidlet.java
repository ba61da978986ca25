import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point.
 *
 * <p>Lifetime:
 * <ol>
 *   <li>{@code GameMidlet()} constructor — sets the static instance
 *       ({@code app = this}), loads the bitmap font from {@code /k13.hex},
 *       and builds the character-to-glyph-index mapping.</li>
 *   <li>{@link #startApp} — on its first call creates the {@link GameCanvas},
 *       loads persistent save data (currentLevel / coins / highestLevel) via
 *       {@link #loadProgress}, starts the animation thread, and installs the
 *       canvas as the current display.</li>
 *   <li>{@link #pauseApp} — sets the global pause flag and may be called
 *       multiple times over the lifetime of an instance.</li>
 *   <li>{@link #destroyApp} — null out the canvas and exit.</li>
 * </ol>
 *
 * <p>This class also exposes a flat collection of static utilities used
 * throughout the game: CRC32 for creating PNG chunks, bitmap-font text
 * drawing and wrapping, the character-to-glyph table, resource and
 * record-store helpers, and the shared {@link #rng} instance.</p>
 */
public class GameMidlet extends MIDlet
{
	/** The live instance (set in the constructor). */
	public static GameMidlet app;

	/**
	 * PNG building blocks: signature + IHDR, tRNS chunk, IDAT header,
	 * IEND chunk and PLTE header.
	 */
	public static final byte[] pngTemplate = new byte[]
	{ -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0,
		0, 0, 0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40,
		102, 73, 68, 65, 84, 120, -38, 1, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66,
		96, -126, 0, 0, 0, 0, 80, 76, 84, 69 };

	/**
	 * True until the first startApp call, so later calls are treated as a
	 * resume rather than a clean start.
	 */
	public boolean firstStart = true;

	/** Cache of loaded FontSheet instances, indexed parallel to {@link #fontFlags}. */
	public static FontSheet[] fontCache;

	/** Names of the resources currently cached (parallel arrays). */
	public static String[] fontNames;

	/** Variant flags the cached font sheets were built with. */
	public static int[]      fontFlags;

	/** Main animation canvas instance (one per MIDlet run). */
	public static GameCanvas canvas;

	/** Shared RNG. */
	public static Random rng;

	/** Global pause flag — set by pauseApp(), hideNotify() and the canvas thread. */
	public static boolean paused;

	/**
	 * Character-to-glyph-index table for the /k13.hex font (indexed by
	 * character code), built from string 18 of /k44.hex. Characters not in
	 * that string map to glyph 0.
	 */
	public static byte[]  glyphIndex = new byte[ 128 ];

	/** The currently loaded bitmap font (from /k13.hex). */
	public static FontSheet       font;

	/** Level that Continue plays, 1 after New game (read from save data). */
	public static int                 currentLevel = 1;

	/** Current coin total (read from save data). */
	public static int                 coins;

	/** Highest level reached, at most 11; Continue and the gallery need 2 (read from save data). */
	public static int                 highestLevel;

	/**
	 * Flag set by {@link #fitLine} when a "\n" embedded in drawn text ends
	 * the line, so the caller also skips the newline. Reset to false before
	 * each fitLine call.
	 */
	public static boolean             lineBreak;

	static
	{
		// These repeat the field defaults; resetCaches later restores the same empty arrays.
		GameMidlet.currentLevel = 1;
		GameMidlet.coins = 0;
		GameMidlet.highestLevel = 1;
		GameMidlet.rng = new Random();
		GameMidlet.fontNames = new String[ 0 ];
		GameMidlet.fontCache = new FontSheet[ 0 ];
		GameMidlet.fontFlags = new int[ 0 ];
		GameMidlet.paused = false;
	}

	/**
	 * Draws a string at x,y using the global k13 font, or only measures it
	 * when graphics is null.
	 *
	 * @param graphics   target graphics context, or null to measure only
	 * @param text    string to draw (a space advances 8 pixels;
	 *                 characters without an entry use glyph 0)
	 * @param x      the x-alignment literal (10000=centered, anything else
	 *                 raw pixel x)
	 * @param y      top y position
	 * @return total width emitted
	 */
	public static final int drawString( final Graphics graphics, final String text, final int x, final int y )
	{
		// Only characters 0 to 127 can be drawn, because each byte indexes the 128-entry
		// glyphIndex directly and other bytes throw.
		final byte[] chars = text.getBytes();
		int penX = GameMidlet.alignX( text, x );
		final int startX = penX;
		for ( int i = 0; i < chars.length; i++ )
		{
			if ( chars[ i ] != ' ' )
			{
				// Unmapped characters use glyph 0.
				final byte glyph = GameMidlet.glyphIndex[ chars[ i ] ];
				if ( graphics != null )
				{
					GameMidlet.font.drawFrame( graphics, glyph, penX, y );
				}
				// The pen moves by the glyph's x offset plus its image width, while a space is a
				// fixed 8 pixels.
				penX = GameMidlet.advance( glyph, penX );
			}
			else
			{
				penX += 8;
			}
		}
		return penX - startX;
	}

	/** Registers the instance, loads the bitmap font and builds the glyph table. */
	public GameMidlet()
	{
		// This must come first, because FontSheet's static fields call readTable, which reads
		// /k45.hex through app.
		GameMidlet.app = this;
		GameMidlet.font = FontSheet.getFont( "/k13.hex" );
		final String charset = GameMidlet.readStringTable( 18 );
		for ( int i = 0; i < charset.length(); i++ )
		{
			// Characters in string 18 must be below 128, and a repeated character takes its last
			// index. The index is cast to byte, so entries past 127 wrap negative.
			GameMidlet.glyphIndex[ (byte) charset.charAt( i ) ] = (byte) i;
		}
	}

	/**
	 * Returns the x position where the next character should be placed,
	 * given the previous character's glyph index and its x position:
	 * x plus the glyph's x offset and image width.
	 *
	 * @param index    index of the character just drawn
	 * @param x        x position of the character just drawn
	 * @return the x position for the next character
	 */
	public static final int advance( final int index, final int x )
	{
		// The glyph must have an image, or a null entry throws here.
		return x + GameMidlet.font.xOffsets[ index ] + GameMidlet.font.images[ index ].getWidth();
	}

	/**
	 * Standard CRC32 (IEEE 802.3, poly 0xEDB88320) over a byte array range.
	 * Used to build valid PNG chunks in FontSheet.load().
	 *
	 * @param start start offset (inclusive)
	 * @param end end offset (exclusive)
	 * @param array source byte array
	 * @return CRC32 as a signed int (the caller writes it big-endian)
	 */
	public static final int crc32( final int start, final int end, final byte[] array )
	{
		final long[] crc_table = new long[ 256 ];
		long crc = 0L;
		for ( int i = 0; i < 256; i++ )
		{
			crc = i;
			for ( int j = 8; --j >= 0; )
			{
				final boolean lowBit = ( crc & 1L ) == 1;
				crc >>= 1;
				if ( lowBit )
				{
					crc ^= 0xEDB88320L;
				}
			}
			crc_table[ i ] = crc;
		}
		crc = 0xFFFFFFFFL;
		for ( int i = start; i < end; i++ )
		{
			// Only the low byte of crc ^ array[i] is used, so the sign extension of array[i] has
			// no effect.
			crc = ( crc >> 8 ) ^ crc_table[ (int) ( ( crc ^ array[ i ] ) & 0xFF ) ];
		}
		// 0xFFFFFFFF is the int -1, widened to a long of all ones, and the cast keeps the 32
		// inverted low bits. The check value for "123456789" is 0xCBF43926.
		return (int) ( crc ^ 0xFFFFFFFF );
	}

	/**
	 * Splits a string into wrapped display lines, respecting
	 * both the embedded '\n' markers and the pixel-perfect fitLine() rule.
	 *
	 * @param text source string (may contain '\n' and spaces)
	 * @param maxWidth  maximum pixel line width
	 * @return array of individually rendered lines
	 */
	public final String[] splitLines( final String text, final int maxWidth )
	{
		final Vector lines = wrapInto( new Vector(), text, maxWidth );
		final String[] result = new String[ lines.size() ];
		for ( int i = 0; i < result.length; i++ )
		{
			result[ i ] = (String) lines.elementAt( i );
		}
		return result;
	}

	/** Vector-based implementation of splitLines. */
	public final Vector wrapInto( final Vector lines, final String text, final int maxWidth )
	{
		int start = 0;
		do
		{
			// Leading spaces of each line are skipped and not emitted.
			while ( start < text.length() && text.charAt( start ) == ' ' )
			{
				++start;
			}
			// At most 30 characters are tried per line, however wide maxWidth is.
			final int end = Math.min( text.length(), ( 30 + start ) );
			GameMidlet.lineBreak = false;
			final String line = fitLine( text.substring( start, end ), maxWidth );
			// The start moves by the untrimmed length, plus one for a newline that fitLine cut at.
			// Empty text still yields one empty line.
			start += line.length() + ( GameMidlet.lineBreak ? 1 : 0 );

			lines.addElement( line.trim() );
		}
		while ( start < text.length() );
		return lines;
	}

	/** Shuts the MIDlet down. */
	public static final void exit()
	{
		GameMidlet.app.destroyApp( true );
	}

	/**
	 * Tears down the MIDlet.
	 *
	 * @param unconditional  MIDP unconditional-destroy flag (ignored)
	 */
	protected final void destroyApp( final boolean unconditional )
	{
		GameMidlet.canvas = null;
		Display.getDisplay( this ).setCurrent( GameMidlet.canvas );
		this.notifyDestroyed();
	}

	/**
	 * Finds an already-loaded FontSheet for the given resource file,
	 * or null if the sheet hasn't been loaded yet. Checks both the name
	 * and the variant flags.
	 */
	public static final FontSheet findCachedFont( final String name, final int flags )
	{
		for ( int i = 0; i < GameMidlet.fontNames.length; i++ )
		{
			if ( flags == GameMidlet.fontFlags[ i ] && 0 == name.compareTo( GameMidlet.fontNames[ i ] ) )
			{
				return GameMidlet.fontCache[ i ];
			}
		}
		return null;
	}

	/** Called by the MIDP framework when the MIDlet is paused. */
	protected final void pauseApp()
	{
		GameMidlet.setPaused();
	}

	/**
	 * Called when the MIDlet becomes active. Allocates the canvas on
	 * the first invocation, deserializes persisted progress, starts the
	 * animation thread, and sets the canvas as the current display.
	 * Subsequent startApp calls (after a pause) just set the pause flag.
	 */
	protected final void startApp()
	{
		if ( firstStart )
		{
			firstStart = false;
			// The canvas starts on screen 1. Progress is loaded before the thread starts, so the
			// first paint sees the saved values.
			GameMidlet.canvas = new GameCanvas( 1 );

			GameMidlet.loadProgress();

			GameMidlet.canvas.startThread();
			Display.getDisplay( this ).setCurrent( GameMidlet.canvas );
		}
		else
		{
			// A resume keeps the existing canvas and thread.
			GameMidlet.setPaused();
		}
	}

	/** Clears all cached sprite sheets and nudges the GC to reclaim them. */
	public static final void resetCaches()
	{
		GameMidlet.fontNames = new String[ 0 ];
		GameMidlet.fontCache = new FontSheet[ 0 ];
		GameMidlet.fontFlags = new int[ 0 ];
		System.gc();
	}

	/**
	 * Computes the starting x position for a string. For x=10000
	 * (centred), returns (screenWidth - width) / 2. Any other x is returned
	 * unchanged.
	 */
	public static final int alignX( final String text, final int x )
	{
		if ( x == 10000 )
		{
			// The width is measured by drawing with null graphics, and a string wider than the
			// screen gives a negative x.
			return ( MenuScreen.screenWidth - GameMidlet.drawString( null, text, 0, 0 ) ) / 2;
		}
		return x;
	}

	/**
	 * Grows the parallel font caches to hold {@code size+1} entries.
	 * Preserves existing entries by copying into the expanded arrays.
	 */
	public static final void growCache( final int size )
	{
		// size must not exceed the current array lengths; getFont passes the current length to add
		// one slot.
		final FontSheet[] fonts = new FontSheet[ size + 1 ];
		final String[] names = new String[ size + 1 ];

		System.arraycopy( GameMidlet.fontNames, 0, names, 0, size );
		System.arraycopy( GameMidlet.fontCache, 0, fonts, 0, size );

		final int[] flags = new int[ size + 1 ];
		System.arraycopy( GameMidlet.fontFlags, 0, flags, 0, size );

		GameMidlet.fontNames = names;
		GameMidlet.fontCache = fonts;
		GameMidlet.fontFlags = flags;
	}

	/**
	 * Generates a random int in [0, range), or 0 when range is 0.
	 */
	public static final int randomBelow( final int range )
	{
		// The zero check avoids the ArithmeticException of % 0.
		return range == 0 ? 0 : Math.abs( GameMidlet.rng.nextInt() ) % range;
	}

	/** Loads persistent progress from the game's record store. */
	public static final void loadProgress()
	{
		try
		{
			// With no saved record, readRecord returns an empty array, readInt throws EOFException
			// and the defaults below apply. The read order must match saveSettings.
			final DataInputStream datainputstream = new DataInputStream( new ByteArrayInputStream( GameMidlet.readRecord( "l" ) ) );
			GameMidlet.currentLevel = datainputstream.readInt();
			GameMidlet.coins = datainputstream.readInt();
			GameMidlet.highestLevel = datainputstream.readInt();
		}
		catch ( final Exception exception )
		{
			GameMidlet.currentLevel = 1;
			GameMidlet.coins = 0;
			GameMidlet.highestLevel = 1;
		}
	}

	/** Reads fixed-size entry number skip from a resource, skipping the entries before it. */
	public static final byte[] readResourceSection( final String path, final int size, int skip )
	{
		try
		{
			final byte[] array = new byte[ size ];
			final InputStream stream = GameMidlet.app.getClass().getResourceAsStream( path );
			// Entries count from 0; e.g. size 16 and skip 2 read bytes 32 to 47.
			while ( skip-- > 0 )
			{
				stream.skip( size );
			}
			FontSheet.readAll( stream, array );
			return array;
		}
		catch ( Exception exception )
		{
			return null;
		}
	}

	/**
	 * Reads a raw byte resource. When palette=true, the first byte is the
	 * palette size and the returned array is sized to the full RGB palette.
	 * When palette=false, the first 2 bytes are the exact length.
	 *
	 * @param path      resource file name
	 * @param palette   whether the resource uses the palette-size convention
	 * @return the raw byte array, or null on I/O error
	 */
	public static final byte[] readResourceBytes( final String path, final boolean palette )
	{
		try
		{
			final InputStream stream = GameMidlet.app.getClass().getResourceAsStream( path );
			byte[] array;
			if ( palette )
			{
				// A count byte of 0 means 256 entries, or 768 bytes. An empty stream gives -1 and
				// a negative size, which throws and returns null.
				array = new byte[ stream.read() * 3 ];
				if ( array.length == 0 )
				{
					array = new byte[ 768 ];
				}
			}
			else
			{
				// The length is two bytes, low first; e.g. 34 12 gives 0x1234 = 4660 bytes.
				array = new byte[ ( stream.read() & 0xFF ) | ( stream.read() << 8 ) ];
			}
			FontSheet.readAll( stream, array );
			return array;
		}
		catch ( Exception exception )
		{
			return null;
		}
	}

	/** Reads a resource with the palette-size convention (first byte = palette count). */
	public static final byte[] readResource( final String path )
	{
		return GameMidlet.readResourceBytes( path, true );
	}

	/** Reads the first record of the named record store, or an empty array. */
	public static final byte[] readRecord( final String name )
	{
		byte[] array = new byte[ 0 ];
		try
		{
			// With create=false a missing store throws, leaving the empty array. Only one record
			// is returned, the first in enumeration order.
			final RecordStore recordstore = RecordStore.openRecordStore( name, false );
			final RecordEnumeration recordenumeration = recordstore.enumerateRecords( null, null, false );
			if ( recordenumeration.hasNextElement() )
			{
				array = recordstore.getRecord( recordenumeration.nextRecordId() );
			}
			recordstore.closeRecordStore();
		}
		catch ( final Exception exception )
		{
		}
		return array;
	}

	/**
	 * Reads the config byte table from /k45.hex (its first byte is the length).
	 */
	public static final byte[] readKeyTable()
	{
		try
		{
			final InputStream stream = GameMidlet.app.getClass().getResourceAsStream( "/k45.hex" );
			// The length is one byte, so the table holds at most 255 bytes.
			final byte[] array = new byte[ stream.read() ];
			FontSheet.readAll( stream, array );
			return array;
		}
		catch ( Exception exception )
		{
			return null;
		}
	}

	/**
	 * Returns entry number line of a ';'-separated text resource, with
	 * '\r' characters removed.
	 */
	public static final String readTextResource( int line, final String path )
	{
		try
		{
			final InputStream stream = GameMidlet.app.getClass().getResourceAsStream( path );
			String text = "";
			int c = stream.read();
			while ( c >= 0 )
			{
				if ( c != ';' )
				{
					if ( line == 0 && c != '\r' )
					{
						text = new StringBuffer().append( text ).append( (char) c ).toString();
					}
				}
				else if ( --line < 0 )
				{
					break;
				}
				c = stream.read();
			}
			stream.close();
			System.gc();
			return text;
		}
		catch ( Exception exception )
		{
			return null;
		}
	}

	/** Reads a string section (by index) from the master string table. */
	public static final String readStringTable( final int section )
	{
		return GameMidlet.readTextResource( section, "/k44.hex" );
	}

	/**
	 * Trims the input so it fits in a pixel-width, respecting '\n'
	 * terminators. Returns a (possibly shortened) copy. Sets
	 * {@link #lineBreak} if a '\n' was embedded so the caller knows to
	 * advance past the newline.
	 */
	public final String fitLine( String text, final int maxWidth )
	{
		final int newline = text.indexOf( "\n" );
		if ( newline >= 0 )
		{
			GameMidlet.lineBreak = true;
			text = text.substring( 0, newline );
		}
		// Text is cut one character at a time, and while a space remains after position 0 cutting
		// continues back to a space, so lines break between words. Text without spaces is cut
		// character by character.
		while ( GameMidlet.drawString( null, text, 0, 0 ) > maxWidth )
		{
			while ( true )
			{
				// Once the text is shortened, the newline no longer ends what is returned, so the
				// caller must not skip it.
				GameMidlet.lineBreak = false;
				text = text.substring( 0, text.length() - 1 );
				if ( text.endsWith( " " ) )
				{
					break;
				}
				else if ( text.length() <= 1 )
				{
					break;
				}
				else if ( text.indexOf( " " ) > 0 )
				{
					continue;
				}
				break;
			}
		}
		return text;
	}

	/**
	 * Overwrites the save file with the current global progress.
	 * highestLevel is first raised to currentLevel and capped at 11
	 * (clamp = [currentLevel, 11]).
	 */
	public static final void saveSettings()
	{
		// e.g. highestLevel 3 and currentLevel 12 become 12, then 11.
		GameMidlet.highestLevel = Math.max( GameMidlet.highestLevel, GameMidlet.currentLevel );
		GameMidlet.highestLevel = Math.min( GameMidlet.highestLevel, 11 );
		try
		{
			final ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			final DataOutputStream dataoutputstream = new DataOutputStream( bytearrayoutputstream );
			// The field order must match loadProgress.
			dataoutputstream.writeInt( GameMidlet.currentLevel );
			dataoutputstream.writeInt( GameMidlet.coins );
			dataoutputstream.writeInt( GameMidlet.highestLevel );
			GameMidlet.writeRecord( "l", bytearrayoutputstream.toByteArray() );
		}
		catch ( final Exception exception )
		{
		}
	}

	/**
	 * Sets the global pause flag.
	 */
	public static final void setPaused()
	{
		GameMidlet.paused = true;
	}

	/** Writes a named byte array to the record store, replacing any old one. */
	public static final void writeRecord( final String name, final byte[] data )
	{
		try
		{
			// Deleting first leaves the store with exactly the one record that readRecord reads
			// back. A missing store makes the delete throw, which is ignored.
			RecordStore.deleteRecordStore( name );
		}
		catch ( final Exception exception )
		{
		}
		try
		{
			final RecordStore recordstore = RecordStore.openRecordStore( name, true );
			recordstore.addRecord( data, 0, data.length );
			recordstore.closeRecordStore();
		}
		catch ( final Exception exception )
		{
		}
	}
}
