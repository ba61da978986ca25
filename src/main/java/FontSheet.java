import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font/sprite-sheet loaded from a proprietary ".hex" resource format.
 *
 * <p>The header holds the flags, the sheet dimensions (w, h) and the
 * palette, followed by N glyphs; for each glyph i: offsetX, w, offsetY, h,
 * then the pixel rows. The load() method decodes this layout and assembles
 * a standalone PNG in memory for each glyph for use with MIDP's
 * Image.createImage(byte[]).</p>
 *
 * <p>The static fields hold the factors used when the palette is tinted
 * (flag 0x10) or turned to grey (flag 0x100) during loading.</p>
 */
public final class FontSheet
{
	// ---- palette-conversion factors, computed once from GameCanvas.readTable() ----

	/** Scale factor for red channel during palette conversion. */
	public static final int redScale = ( GameCanvas.readTable( 22 ) & 0xFF );
	/** Scale factor for green channel during palette conversion. */
	public static final int greenScale = ( GameCanvas.readTable( 23 ) & 0xFF );
	/** Scale factor for blue channel during palette conversion. */
	public static final int blueScale = ( GameCanvas.readTable( 24 ) & 0xFF );

	/** Pre-multiplied offset added to red when tinting the palette. */
	public static final int redOffset = ( 256 - FontSheet.redScale ) * ( GameCanvas.readTable( 25 ) & 0xFF ) * 256;
	/** Pre-multiplied offset added to green when tinting the palette. */
	public static final int greenOffset = ( 256 - FontSheet.greenScale ) * ( GameCanvas.readTable( 26 ) & 0xFF ) * 256;
	/** Pre-multiplied offset added to blue when tinting the palette. */
	public static final int blueOffset = ( 256 - FontSheet.blueScale ) * ( GameCanvas.readTable( 27 ) & 0xFF ) * 256;

	// ---- per-sheet decoded data ----

	public int height; // total sheet height in pixels (from header byte 0x02)
	public int width; // total sheet width in pixels (from header byte 0x01)
	/**
	 * Image[] — one MIDP Image per glyph (null if a glyph has zero width or rows).
	 */
	public Image[] images;
	/** Per-glyph x offset (relative to a base). */
	public byte   [] xOffsets;
	/** Per-glyph y offset (relative to a base). */
	public byte   [] yOffsets;

	/**
	 * Builds a font-sheet from raw sheet bytes.
	 *
	 * @param variant   flags to apply (colour conversion, mirroring...)
	 * @param path input file path
	 */
	public FontSheet( final int variant, final String path )
	{
		this.load( variant, path );
	}

	/**
	 * Converts the sheet's palette (embedded in the .hex file itself) either
	 * to a tinted palette or to grayscale, using the tables loaded from config.
	 *
	 * @param depth    conversion: 16 tints, 256 turns grey
	 * @param sheet  raw sheet bytes; palette entry count at index 3, entries from index 4
	 * @return the converted RGB byte array (3 bytes per entry)
	 */
	public final byte[] convertPalette( final int depth, final byte[] sheet )
	{
		// A zero count byte means 256 entries, so up to 768 palette bytes are copied from index 4,
		// and the sheet must be at least that long.
		int entries = sheet[ 3 ] & 0xFF;
		if ( entries == 0 )
		{
			entries = 256;
		}
		final byte[] palette = new byte[ entries * 3 ];

		System.arraycopy( sheet, 4, palette, 0, palette.length );

		for ( int i = 0; i < palette.length / 3; i++ )
		{
			// Each channel is widened to 8.8 fixed point so the products below keep 16 fraction
			// bits, which the >> 16 then drops.
			final int t1 = ( palette[ ( i * 3 ) + 0 ] & 0xFF ) << 8;
			final int t2 = ( palette[ ( i * 3 ) + 1 ] & 0xFF ) << 8;
			final int t3 = ( palette[ ( i * 3 ) + 2 ] & 0xFF ) << 8;
			// Any depth other than 16 or 256 returns an unchanged copy of the palette.
			switch ( depth )
			{
			case 16:
				// This works out to (c * scale + tint * (256 - scale)) / 256, a blend of the
				// channel with the table value; e.g. c=200, scale=128, tint=100 gives (25600 +
				// 12800) / 256 = 150.
				final int r = ( t1 * FontSheet.redScale ) + FontSheet.redOffset;
				final int g = ( t2 * FontSheet.greenScale ) + FontSheet.greenOffset;
				final int b = ( t3 * FontSheet.blueScale ) + FontSheet.blueOffset;

				palette[ ( i * 3 ) + 0 ] = (byte) ( r >> 16 );
				palette[ ( i * 3 ) + 1 ] = (byte) ( g >> 16 );
				palette[ ( i * 3 ) + 2 ] = (byte) ( b >> 16 );
				break;

			case 256:
				// The three weights sum to 127, so a white entry (255) becomes 65280 * 127 >> 16 =
				// 126.
				final int l = ( t1 * 0x26 ) + ( t2 * 0x4B ) + ( t3 * 0x0E );
				palette[ ( i * 3 ) + 0 ] = palette[ ( i * 3 ) + 1 ] = palette[ ( i * 3 ) + 2 ] = (byte) ( l >> 16 );
				break;
			}
		}

		return palette;
	}

	/**
	 * Horizontally flips a decoded image buffer when flag 0x20 is set.
	 *
	 * @param data    the decoded image bytes
	 * @param from  start offset into the bytes
	 * @param width   number of pixel columns
	 * @param height    number of pixel rows
	 * @return always 8
	 */
	public final int mirrorX( final byte[] data, final int from, final int width, final int height )
	{
		// Rows are width + 1 bytes and start with a PNG filter byte, which is skipped and never
		// moved. An odd width leaves the middle column in place.
		int rowStart = from + 1;
		int lastSwap = ( width / 2 ) - 1;

		for ( int y = height - 1; y >= 0; y-- )
		{
			int pos1 = rowStart - 1 + width;
			int pos2 = rowStart;
			for ( int x = lastSwap; x >= 0; x-- )
			{
				final byte swap = data[ pos2 ];
				data[ pos2++ ] = data[ pos1 ];
				data[ pos1-- ] = swap;
			}
			rowStart += 1 + width;
		}
		// The returned 8 is the size of one checksum block and is added to the skip in load().
		return 8;
	}

	/**
	 * Vertically flips a decoded image buffer when flag 0x400 is set.
	 *
	 * @param data    the decoded image bytes
	 * @param from  start offset into the bytes
	 * @param width   number of pixel columns
	 * @param height    number of pixel rows
	 * @return always 8
	 */
	public final int mirrorY( final byte[] data, final int from, final int width, final int height )
	{
		// bottom starts at the pixels of the last row. Each pass swaps one row pair, leaving an
		// odd middle row and the filter bytes untouched.
		int top = from + 1;
		int bottom = top;
		bottom += ( width + 1 ) * ( height - 1 );
		for ( int y = ( height / 2 ) - 1; y >= 0; y-- )
		{
			int pos1 = top;
			int pos2 = bottom;
			for ( int x = width - 1; x >= 0; x-- )
			{
				final byte swap = data[ pos1 ];
				data[ pos1++ ] = data[ pos2 ];
				data[ pos2++ ] = swap;
			}
			top += width + 1;
			bottom -= width + 1;
		}
		return 8;
	}

	/**
	 * Parses the compact .hex sheet file, builds the PLTE chunk once, then
	 * wraps each glyph in its own PNG stream (signature + IHDR + PLTE +
	 * optional tRNS + IDAT + IEND). The resulting Image[] lets the rest of
	 * the game draw any glyph by index via {@link #drawFrame}.
	 */
	public final void load( final int variant, final String path )
	{
		try
		{
			// read the resource; its first two bytes give the length, low byte first
			InputStream is;

			is = GameMidlet.app.getClass().getResourceAsStream( path );

			// The length is two bytes, low byte first. A missing resource leaves is null, and the
			// exception this causes is swallowed below, leaving images unset.
			final byte[] sheet = new byte[ ( is.read() & 0xFF ) | ( is.read() << 8 ) ];

			FontSheet.readAll( is, sheet );
			is.close();

			final byte flags = sheet[ 0 ];
			final boolean horizontal = ( flags & 0x20 ) == 0x20;
			this.width = sheet[ 1 ] & 0xFF;
			this.height = sheet[ 2 ] & 0xFF;
			final boolean vertical = ( flags & 0x40 ) == 0x40;
			byte[] converted = null;
			// Later checks win: 0x10 overrides 0x100, and 0x200 replaces both with the /k42.hex
			// palette. If that read fails it returns null and the sheet's own palette is used.
			if ( ( variant & 0x100 ) > 0 )
			{
				converted = convertPalette( 256, sheet );
			}
			if ( ( variant & 0x10 ) > 0 )
			{
				converted = convertPalette( 16, sheet );
			}

			if ( ( variant & 0x200 ) > 0 )
			{
				converted = GameMidlet.readResource( "/k42.hex" );
			}

			// flags is a sign-extended byte, so this holds exactly when bit 0x80 is set.
			final boolean palette = ( flags & 0xFFFFFF80 ) == 0xFFFFFF80;
			// palette size in bytes (0 entries means 256)
			int colors;
			if ( converted == null )
			{
				colors = ( sheet[ 3 ] & 0xFF ) * 3;
				if ( colors == 0 )
				{
					colors = 768;
				}
			}
			else
			{
				colors = converted.length;
			}

			// PLTE chunk: 4B length + 'PLTE' + palette + 4B CRC
			final byte[] plte = new byte[ 4 + 4 + colors + 4 ];
			// Only the two low length bytes of the copied header are patched, which is enough for
			// at most 768 palette bytes.
			System.arraycopy( GameMidlet.pngTemplate, 0x3D, plte, 0, 8 );
			plte[ 2 ] = (byte) ( ( colors >> 8 ) & 0xFF );
			plte[ 3 ] = (byte) ( colors & 0xFF );

			if ( converted == null )
			{
				// The sheet stores the palette followed by its 4-byte chunk CRC, so it is copied
				// as is. A converted palette needs a fresh CRC over the type and data bytes.
				System.arraycopy( sheet, 4, plte, 8, colors + 4 );
			}
			else
			{
				System.arraycopy( converted, 0, plte, 8, colors );
				writeBigEndianInt( plte, 8 + colors, GameMidlet.crc32( 4, 8 + colors, plte ) );
			}

			// if the sheet carries a PLTE chunk (`palette`), account for its size
			int chunkSize = palette ? colors + 4 : 0;

			// initialize output buffers: one Image + two offset bytes per glyph
			int offset = 4 + chunkSize;
			// The count byte is signed, so more than 127 glyphs gives a negative size, which
			// throws and ends the load.
			this.images = new Image[ sheet[ offset++ ] ];
			this.xOffsets = new byte[ this.images.length ];
			this.yOffsets = new byte[ this.images.length ];

			for ( int i = 0; i < this.images.length; ++i )
			{
				this.xOffsets[ i ] = sheet[ offset++ ];
				final int width = sheet[ offset++ ] & 0xFF;
				if ( width == 0 )
				{
					// An empty glyph takes only four bytes in the sheet and keeps a null image and
					// a zero y offset.
					offset += 2; // empty glyph — skip its y offset and height bytes
					continue;
				}

				this.yOffsets[ i ] = sheet[ offset++ ];
				final int height = sheet[ offset++ ] & 0xFF;

				final int rowbytes = width + 1; // PNG scanlines include a leading filter byte

				final int raw_data_size = rowbytes * height;

				// A zero-height glyph has no pixel or checksum bytes after its header.
				if ( height == 0 )
				{
					continue;
				}

				// total size of the per-glyph PNG stream, plus the optional tRNS chunk
				final int pngSize = plte.length + 33 + 4 + 7 + 4 + 8 + 12 + ( raw_data_size ) + ( ( variant & 64 ) == 0 ? 13 : 0 );
				final byte[] png = new byte[ pngSize ];
				int index = 33 + plte.length;

				// copy the PNG signature + IHDR into this glyph's buffer
				System.arraycopy( GameMidlet.pngTemplate, 0, png, 0, 29 );
				// Only the low 16 bits are written, since both values come from single bytes. The
				// IHDR CRC then covers bytes 12 to 28, its type and 13 data bytes.
				png[ 18 ] = (byte) ( ( width >> 8 ) & 0xFF );
				png[ 19 ] = (byte) ( width & 0xFF );
				png[ 22 ] = (byte) ( ( height >> 8 ) & 0xFF );
				png[ 23 ] = (byte) ( height & 0xFF );

				writeBigEndianInt( png, 29, GameMidlet.crc32( 12, 29, png ) );
				// PLTE chunk (copied from the base PNG palette)
				System.arraycopy( plte, 0, png, 33, plte.length );

				// tRNS chunk (transparency) — present unless flag 0x40 is set
				if ( ( variant & 64 ) == 0 )
				{
					System.arraycopy( GameMidlet.pngTemplate, 0x1D, png, index, 13 );
					index += 13;
				}

				// IDAT chunk header
				writeBigEndianInt( png, index, 7 + 4 + raw_data_size );
				index += 4;
				System.arraycopy( GameMidlet.pngTemplate, 0x2A, png, index, 3 + 4 );
				index += 7;
				// store block wrapping around rawdata_size bytes
				png[ index++ ] = (byte) ( rowbytes * height & 0xFF );
				png[ index++ ] = (byte) ( ( rowbytes * height >> 8 ) & 0xFF );
				png[ index++ ] = (byte) ( 0xFFFF - ( rowbytes * height ) & 0xFF );
				png[ index++ ] = (byte) ( ( 0xFFFF - ( rowbytes * height ) ) >> 8 );

				// actual glyph bitmap data
				System.arraycopy( sheet, offset, png, index, raw_data_size );
				offset += raw_data_size;

				// optionally flip X / Y; rows is the size of the data stored after the
				// pixels, skipped the part of it that comes before the 8 bytes copied below
				int skipped = 0;
				// The sheet keeps one 8-byte checksum block per orientation it supports, in the
				// order plain, X, Y, XY, for a total of 8, 16 or 32 bytes. Flipping changes the
				// pixel bytes, so the matching block is picked; e.g. both flags with both flips
				// give skipped = 8 + 8 + 8 = 24, the fourth block.
				int rows = 8;
				int offsetMultipler = 8;
				if ( horizontal )
				{
					rows += offsetMultipler;
					if ( ( variant & 0x20 ) != 0 )
					{
						skipped += mirrorX( png, index, width, height );
						// The offset is re-measured from the opposite edge; e.g. sheet width 40,
						// offset 5 and glyph width 10 give 25.
						this.xOffsets[ i ] = (byte) ( this.width - this.xOffsets[ i ] - width );
					}
				}
				if ( vertical )
				{
					rows += offsetMultipler;
					if ( ( variant & 0x400 ) != 0 )
					{
						skipped = skipped + mirrorY( png, index, width, height ) + ( horizontal ? offsetMultipler : 0 );
						this.yOffsets[ i ] = (byte) ( this.height - this.yOffsets[ i ] - height );
					}
					if ( horizontal )
					{
						rows += offsetMultipler;
					}
				}

				index += raw_data_size;

				// copy the 8 bytes that close the IDAT chunk for this flip variant
				offset += skipped;
				System.arraycopy( sheet, offset, png, index, 8 );
				offset += rows - skipped;
				index += 8;
				// PNG trailer (IEND chunk, CRC-terminated)
				System.arraycopy( GameMidlet.pngTemplate, 0x31, png, index, 12 );
				index += 12;

				// materialize the finished per-glyph PNG stream as a MIDP Image
				this.images[ i ] = Image.createImage( png, 0, png.length );
			}
		}
		catch ( final Exception e )
		{
			// load errors are ignored
		}
		System.gc();
	}

	/**
	 * Reads up to leftover bytes from the stream into the array, starting at start.
	 *
	 * @param is  source stream
	 * @param buffer  destination buffer
	 */
	public static final void readFully( final InputStream is, final byte[] buffer, final int start, final int leftover )
	{
		try
		{
			int idx = start;
			int left = leftover;
			int br;
			do
			{
				// At end of stream read returns -1 and the loop stops, so the rest of the buffer
				// keeps its prior contents. An IOException also ends reading silently.
				br = is.read( buffer, idx, left );
				idx += br;
				left -= br;
			}
			while ( br != -1 && left > 0 );
		}
		catch ( final Exception e )
		{
		}
	}

	/**
	 * Convenience: reads an entire resource byte array.
	 *
	 * @param is  source stream
	 * @param buffer  destination buffer — length determines the byte count
	 */
	public static final void readAll( final InputStream is, final byte[] buffer )
	{
		FontSheet.readFully( is, buffer, 0, buffer.length );
	}

	/**
	 * Big-endian int writer.
	 *
	 * @param buffer  destination buffer
	 * @param offset  byte offset into the buffer
	 * @param value   value to write
	 */
	private void writeBigEndianInt( final byte[] buffer, int offset, final int value )
	{
		buffer[ offset++ ] = (byte) ( value >> 24 );
		buffer[ offset++ ] = (byte) ( value >> 16 );
		buffer[ offset++ ] = (byte) ( value >> 8 );
		buffer[ offset ] = (byte) ( value );
	}

	/**
	 * Draws one glyph at the given location. Does nothing if the glyph has
	 * no image.
	 *
	 * @param g    the target graphics context
	 * @param index    glyph index within the sheet
	 * @param x        left x position, before sheet offset
	 * @param y        top y position, before sheet offset
	 */
	public final void drawFrame( final Graphics g, final int index, final int x, final int y )
	{
		final int dx = x + this.xOffsets[ index ];
		if ( index >= this.images.length || this.images[ index ] == null )
		{
			return;
		}

		final int dy = y + this.yOffsets[ index ];
		g.drawImage( this.images[ index ], dx, dy,
				Graphics.TOP | Graphics.LEFT );
	}

	// ---- cached loading; the cache arrays are on GameMidlet ----

	/**
	 * Returns the cached sheet for the given resource and flags, loading and
	 * caching a new {@link FontSheet} on first access. The flags control
	 * colour-conversion and mirroring.
	 */
	public static final FontSheet getFont( final String fontname, final int flags )
	{
		FontSheet font = null;
		try
		{
			// The lowercased name is both the cache key and the resource path, so resource names
			// must be lowercase. The same name with other flags gets a separate entry.
			final String name = fontname.toLowerCase();
			font = GameMidlet.findCachedFont( name, flags );
			if ( font == null )
			{
				final int fontLen = GameMidlet.fontNames.length;
				// growCache(fontLen) adds exactly the slot at index fontLen.
				GameMidlet.growCache( fontLen );
				GameMidlet.fontNames[ fontLen ] = name;
				font = new FontSheet( flags, name );
				GameMidlet.fontCache[ fontLen ] = font;
				GameMidlet.fontFlags[ fontLen ] = flags;
			}
		}
		catch ( final Exception e )
		{
		}
		return font;
	}

	public static final FontSheet getFont( final String name )
	{
		return FontSheet.getFont( name, 0 );
	}

	/**
	 * Returns the numbered sheet resource /kNN.hex, with a zero-padded
	 * two-digit number.
	 */
	public static final FontSheet getFont( final int fontnumber, final int flags )
	{
		// e.g. 5 gives "/k05.hex" and 13 gives "/k13.hex".
		return FontSheet.getFont( new StringBuffer().append( "/k" ).append( fontnumber < 10 ? "0" : "" ).append( fontnumber ).append( ".hex" ).toString(),
				flags );
	}
}
