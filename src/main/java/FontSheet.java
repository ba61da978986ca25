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
	 * @param type   flags to apply (colour conversion, mirroring...)
	 * @param lastErr input file path
	 */
	public FontSheet( final int type, final String lastErr )
	{
		this.load( type, lastErr );
	}

	/**
	 * Converts the sheet's palette (embedded in the .hex file itself) either
	 * to a tinted palette or to grayscale, using the tables loaded from config.
	 *
	 * @param depth    conversion: 16 tints, 256 turns grey
	 * @param buffer1  raw sheet bytes; palette entry count at index 3, entries from index 4
	 * @return the converted RGB byte array (3 bytes per entry)
	 */
	public final byte[] convertPalette( final int depth, final byte[] buffer1 )
	{
		int entries = buffer1[ 3 ] & 0xFF;
		if ( entries == 0 )
		{
			entries = 256;
		}
		final byte[] buffer2 = new byte[ entries * 3 ];

		System.arraycopy( buffer1, 4, buffer2, 0, buffer2.length );

		for ( int i = 0; i < buffer2.length / 3; i++ )
		{
			final int t1 = ( buffer2[ ( i * 3 ) + 0 ] & 0xFF ) << 8;
			final int t2 = ( buffer2[ ( i * 3 ) + 1 ] & 0xFF ) << 8;
			final int t3 = ( buffer2[ ( i * 3 ) + 2 ] & 0xFF ) << 8;
			switch ( depth )
			{
			case 16:
				final int r = ( t1 * FontSheet.redScale ) + FontSheet.redOffset;
				final int g = ( t2 * FontSheet.greenScale ) + FontSheet.greenOffset;
				final int b = ( t3 * FontSheet.blueScale ) + FontSheet.blueOffset;

				buffer2[ ( i * 3 ) + 0 ] = (byte) ( r >> 16 );
				buffer2[ ( i * 3 ) + 1 ] = (byte) ( g >> 16 );
				buffer2[ ( i * 3 ) + 2 ] = (byte) ( b >> 16 );
				break;

			case 256:
				final int l = ( t1 * 0x26 ) + ( t2 * 0x4B ) + ( t3 * 0x0E );
				buffer2[ ( i * 3 ) + 0 ] = buffer2[ ( i * 3 ) + 1 ] = buffer2[ ( i * 3 ) + 2 ] = (byte) ( l >> 16 );
				break;
			}
		}

		return buffer2;
	}

	/**
	 * Horizontally flips a decoded image buffer when flag 0x20 is set.
	 *
	 * @param lastErr    the decoded image bytes
	 * @param from  start offset into the bytes
	 * @param width   number of pixel columns
	 * @param height    number of pixel rows
	 * @return always 8
	 */
	public final int mirrorX( final byte[] lastErr, final int from, final int width, final int height )
	{
		int index1 = from + 1;
		int index2 = ( width / 2 ) - 1;

		for ( int y = height - 1; y >= 0; y-- )
		{
			int pos1 = index1 - 1 + width;
			int pos2 = index1;
			for ( int x = index2; x >= 0; x-- )
			{
				final byte mybyte = lastErr[ pos2 ];
				lastErr[ pos2++ ] = lastErr[ pos1 ];
				lastErr[ pos1-- ] = mybyte;
			}
			index1 += 1 + width;
		}
		return 8;
	}

	/**
	 * Vertically flips a decoded image buffer when flag 0x400 is set.
	 *
	 * @param lastErr    the decoded image bytes
	 * @param from  start offset into the bytes
	 * @param width   number of pixel columns
	 * @param height    number of pixel rows
	 * @return always 8
	 */
	public final int mirrorY( final byte[] lastErr, final int from, final int width, final int height )
	{
		int index1 = from + 1;
		int index2 = index1;
		index2 += ( width + 1 ) * ( height - 1 );
		for ( int y = ( height / 2 ) - 1; y >= 0; y-- )
		{
			int pos1 = index1;
			int pos2 = index2;
			for ( int x = width - 1; x >= 0; x-- )
			{
				final byte mybyte = lastErr[ pos1 ];
				lastErr[ pos1++ ] = lastErr[ pos2 ];
				lastErr[ pos2++ ] = mybyte;
			}
			index1 += width + 1;
			index2 -= width + 1;
		}
		return 8;
	}

	/**
	 * Parses the compact .hex sheet file, builds the PLTE chunk once, then
	 * wraps each glyph in its own PNG stream (signature + IHDR + PLTE +
	 * optional tRNS + IDAT + IEND). The resulting Image[] lets the rest of
	 * the game draw any glyph by index via {@link #drawFrame}.
	 */
	public final void load( final int x, final String lastErr )
	{
		try
		{
			// read the resource; its first two bytes give the length, low byte first
			InputStream is;

			is = GameMidlet.app.getClass().getResourceAsStream( lastErr );

			final byte[] buffer6 = new byte[ ( is.read() & 0xFF ) | ( is.read() << 8 ) ];

			FontSheet.readAll( is, buffer6 );
			is.close();

			final byte flags = buffer6[ 0 ];
			final boolean horizontal = ( flags & 0x20 ) == 0x20;
			this.width = buffer6[ 1 ] & 0xFF;
			this.height = buffer6[ 2 ] & 0xFF;
			final boolean vertical = ( flags & 0x40 ) == 0x40;
			byte[] buffer3 = null;
			if ( ( x & 0x100 ) > 0 )
			{
				buffer3 = convertPalette( 256, buffer6 );
			}
			if ( ( x & 0x10 ) > 0 )
			{
				buffer3 = convertPalette( 16, buffer6 );
			}

			if ( ( x & 0x200 ) > 0 )
			{
				buffer3 = GameMidlet.readResource( "/k42.hex" );
			}

			final boolean palette = ( flags & 0xFFFFFF80 ) == 0xFFFFFF80;
			// palette size in bytes (0 entries means 256)
			int colors;
			if ( buffer3 == null )
			{
				colors = ( buffer6[ 3 ] & 0xFF ) * 3;
				if ( colors == 0 )
				{
					colors = 768;
				}
			}
			else
			{
				colors = buffer3.length;
			}

			// PLTE chunk: 4B length + 'PLTE' + palette + 4B CRC
			final byte[] buffer = new byte[ 4 + 4 + colors + 4 ];
			System.arraycopy( GameMidlet.pngTemplate, 0x3D, buffer, 0, 8 );
			buffer[ 2 ] = (byte) ( ( colors >> 8 ) & 0xFF );
			buffer[ 3 ] = (byte) ( colors & 0xFF );

			if ( buffer3 == null )
			{
				System.arraycopy( buffer6, 4, buffer, 8, colors + 4 );
			}
			else
			{
				System.arraycopy( buffer3, 0, buffer, 8, colors );
				writeBigEndianInt( buffer, 8 + colors, GameMidlet.crc32( 4, 8 + colors, buffer ) );
			}

			// if the sheet carries a PLTE chunk (`palette`), account for its size
			int chunkSize = palette ? colors + 4 : 0;

			// initialize output buffers: one Image + two offset bytes per glyph
			int offset1 = 4 + chunkSize;
			this.images = new Image[ buffer6[ offset1++ ] ];
			this.xOffsets = new byte[ this.images.length ];
			this.yOffsets = new byte[ this.images.length ];

			for ( int i = 0; i < this.images.length; ++i )
			{
				this.xOffsets[ i ] = buffer6[ offset1++ ];
				final int width = buffer6[ offset1++ ] & 0xFF;
				if ( width == 0 )
				{
					offset1 += 2; // empty glyph — skip its y offset and height bytes
					continue;
				}

				this.yOffsets[ i ] = buffer6[ offset1++ ];
				final int height = buffer6[ offset1++ ] & 0xFF;

				final int rowbytes = width + 1; // PNG scanlines include a leading filter byte

				final int raw_data_size = rowbytes * height;

				if ( height == 0 )
				{
					continue;
				}

				// total size of the per-glyph PNG stream, plus the optional tRNS chunk
				final int k = buffer.length + 33 + 4 + 7 + 4 + 8 + 12 + ( raw_data_size ) + ( ( x & 64 ) == 0 ? 13 : 0 );
				final byte[] buffer4 = new byte[ k ];
				int index = 33 + buffer.length;

				// copy the PNG signature + IHDR into this glyph's buffer
				System.arraycopy( GameMidlet.pngTemplate, 0, buffer4, 0, 29 );
				buffer4[ 18 ] = (byte) ( ( width >> 8 ) & 0xFF );
				buffer4[ 19 ] = (byte) ( width & 0xFF );
				buffer4[ 22 ] = (byte) ( ( height >> 8 ) & 0xFF );
				buffer4[ 23 ] = (byte) ( height & 0xFF );

				writeBigEndianInt( buffer4, 29, GameMidlet.crc32( 12, 29, buffer4 ) );
				// PLTE chunk (copied from the base PNG palette)
				System.arraycopy( buffer, 0, buffer4, 33, buffer.length );

				// tRNS chunk (transparency) — present unless flag 0x40 is set
				if ( ( x & 64 ) == 0 )
				{
					System.arraycopy( GameMidlet.pngTemplate, 0x1D, buffer4, index, 13 );
					index += 13;
				}

				// IDAT chunk header
				writeBigEndianInt( buffer4, index, 7 + 4 + raw_data_size );
				index += 4;
				System.arraycopy( GameMidlet.pngTemplate, 0x2A, buffer4, index, 3 + 4 );
				index += 7;
				// store block wrapping around rawdata_size bytes
				buffer4[ index++ ] = (byte) ( rowbytes * height & 0xFF );
				buffer4[ index++ ] = (byte) ( ( rowbytes * height >> 8 ) & 0xFF );
				buffer4[ index++ ] = (byte) ( 0xFFFF - ( rowbytes * height ) & 0xFF );
				buffer4[ index++ ] = (byte) ( ( 0xFFFF - ( rowbytes * height ) ) >> 8 );

				// actual glyph bitmap data
				final int len = 0xFFFF - ( ( 0xFFFF - ( rowbytes * height ) ) );
				System.arraycopy( buffer6, offset1, buffer4, index, len );
				offset1 += len;

				// optionally flip X / Y; rows is the size of the data stored after the
				// pixels, skipped the part of it that comes before the 8 bytes copied below
				int skipped = 0;
				int rows = 8;
				int offsetMultipler = 8;
				if ( horizontal )
				{
					rows += offsetMultipler;
					if ( ( x & 0x20 ) != 0 )
					{
						skipped += mirrorX( buffer4, index, width, height );
						this.xOffsets[ i ] = (byte) ( this.width - this.xOffsets[ i ] - width );
					}
				}
				if ( vertical )
				{
					rows += offsetMultipler;
					if ( ( x & 0x400 ) != 0 )
					{
						skipped = skipped + mirrorY( buffer4, index, width, height ) + ( horizontal ? offsetMultipler : 0 );
						this.yOffsets[ i ] = (byte) ( this.height - this.yOffsets[ i ] - height );
					}
					if ( horizontal )
					{
						rows += offsetMultipler;
					}
				}

				index += len;

				// copy the 8 bytes that close the IDAT chunk for this flip variant
				offset1 += skipped;
				System.arraycopy( buffer6, offset1, buffer4, index, 8 );
				offset1 += rows - skipped;
				index += 8;
				// PNG trailer (IEND chunk, CRC-terminated)
				System.arraycopy( GameMidlet.pngTemplate, 0x31, buffer4, index, 12 );
				index += 12;

				// materialize the finished per-glyph PNG stream as a MIDP Image
				this.images[ i ] = Image.createImage( buffer4, 0, buffer4.length );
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
	 * @param lastErr  destination buffer
	 */
	public static final void readFully( final InputStream is, final byte[] lastErr, final int start, final int leftover )
	{
		try
		{
			int idx = start;
			int left = leftover;
			int br;
			do
			{
				br = is.read( lastErr, idx, left );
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
	 * @param lastErr  source stream
	 * @param array  destination array — length determines the byte count
	 */
	public static final void readAll( final InputStream lastErr, final byte[] array )
	{
		FontSheet.readFully( lastErr, array, 0, array.length );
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

	// ---- static cache helpers on GameMidlet ----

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
			final String newStr = fontname.toLowerCase();
			font = GameMidlet.findCachedFont( newStr, flags );
			if ( font == null )
			{
				final int fontLen = GameMidlet.fontNames.length;
				GameMidlet.growCache( fontLen );
				GameMidlet.fontNames[ fontLen ] = newStr.toLowerCase();
				font = new FontSheet( flags, newStr );
				GameMidlet.fontCache[ fontLen ] = font;
				GameMidlet.fontFlags[ fontLen ] = flags;
			}
		}
		catch ( final Exception e )
		{
		}
		return font;
	}

	public static final FontSheet getFont( final String mystring )
	{
		return FontSheet.getFont( mystring, 0 );
	}

	/**
	 * Returns the numbered sheet resource /kNN.hex, with a zero-padded
	 * two-digit number.
	 */
	public static final FontSheet getFont( final int fontnumber, final int flags )
	{
		return FontSheet.getFont( new StringBuffer().append( "/k" ).append( fontnumber < 10 ? "0" : "" ).append( fontnumber ).append( ".hex" ).toString(),
				( 0 | flags ) );
	}
}
