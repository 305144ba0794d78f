/*
 * Draws text either with a platform font or with a bitmap dot font read from a resource, and
 * converts between Strings and double-byte GB2312-style byte arrays. The static initializer picks
 * a system font no taller than 16 pixels where possible and loads the resource tables used by
 * decodeRange and encode. While loaded is false, the drawing methods decode the bytes and call
 * Graphics.drawString. After loadFontData succeeds, strings are encoded to bytes and each byte or
 * byte pair is copied from fontData into an ARGB pixel array, colouring each pixel row with
 * palette[row], and that array becomes an image. All state is static and shared: palette is set by
 * setAllColors and setColorGradient and can be saved and restored, and the glyph metrics are
 * overwritten only by a successful loadFontData.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
	/**
	 * Chooses, in every draw and measure method, between the bitmap-font path and the system-font
	 * path.
	 */
	private static boolean loaded = false;
	
	/**
	 * Width in pixels of a single-byte glyph; double-byte glyphs use twice this. Both values are
	 * defaults until loadFontData replaces them.
	 */
	private static int charWidth  = 7;
	private static int lineHeight = 14;
	
	/**
	 * Mask i selects pixel column i within a glyph byte, with the most significant bit being the
	 * leftmost pixel.
	 */
	public static final int[] bitMasks = 
	{ 
		0x80,0x40,0x20,0x10,0x08,0x04,0x02,0x01
	};
	
	private static boolean useAltDecoding = false;
	
	public static byte[] fontData  = null;
	
	/**
	 * Holds 256 big-endian block offsets in its first 512 bytes, indexed by a char's high byte.
	 * Each block is a count byte followed by triples of (low byte, output byte, output byte).
	 */
	public static byte[] ucToGbMap;
	
	/**
	 * Indexed by 94 * row + column by decodeRange.
	 */
	public static char[] unicodeTable;
	
	/**
	 * Holds one colour per glyph pixel row, indexed by row, so it covers rows 0 through 23.
	 */
	public static int[] palette = new int[24];
	public static int[] savedPalette = new int[24];
	
	/**
	 * By default one byte per row for a single-byte glyph and two bytes per row for a double-byte
	 * glyph: 14 and 28.
	 */
	private static int halfGlyphBytes = lineHeight;
	private static int fullGlyphBytes = lineHeight * 2;
	
	/**
	 * Start of the double-byte glyphs: 14 * 255 = 3570 by default.
	 */
	private static int dataOffset = lineHeight * 255;
	
	private static boolean nativeDecodeSupported;
	private static boolean nativeEncodeSupported;
	
	public static  javax.microedition.lcdui.Font font; 
	
	private static byte[] scratch = null;
	
	public static boolean useTraditional = false;
	
	static
	{
		Font font;
		
		// Tries the large system font, then the medium one, and takes the small one without
		// checking its height.
		if( (font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE)).getHeight() > 16 )
		{
			if( (font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM)).getHeight() > 16 )
			{
				font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
			}
		}

		TextRenderer.font = font;
		
		// The platform's decoding is probed by comparing the decoded form of this fixed array with
		// a fixed literal.
		byte[] gbBuf = new byte[] {-44, -60, -74, -63, -56, -19, -68, -2};
		
		try
		{
			String str;
			
			if( (str = new String(gbBuf,"GB2312")).equals("阅读软件") )
			{
				nativeDecodeSupported = true;
			}
			else
			{
				nativeDecodeSupported = false;
			}
		}
		catch( Exception e )
		{
			nativeDecodeSupported = false;
		}
		
		try
		{
			byte[] encoded;
			
			// The encoding probe needs the encoded literal to have the same length as the probe
			// array.
			if( (encoded = "阅读软件".getBytes("GB2312")) != null && encoded.length == gbBuf.length )
			{
				for( int i=0; i<encoded.length; ++i )
				{
					if( encoded[i] != gbBuf[i] )
					{
						nativeEncodeSupported = false;
						break;
					}
				}
				nativeEncodeSupported = true;
			}
			else
			{
				nativeEncodeSupported = false;
			}
		}
		catch( Exception e )
		{
			nativeEncodeSupported = false;
		}
		
		// Always use the bundled translation tables
		
		nativeDecodeSupported = false;
		nativeEncodeSupported = false;
		
		// Load UNICODE translation table
		
		if( !nativeDecodeSupported  )
		{
			InputStream m;
			
			try
			{
				// The whole map is read. Pairs are read big-endian. A map longer
				// than 7614 chars throws inside the inner catch and leaves the table filled up to
				// that point.
				byte[] mapBuf = Util.readAll(m = new TextRenderer().getClass().getResourceAsStream("/unicode.map"));
				
				try
				{
					// Indices past this size throw inside the inner try.
					unicodeTable = new char[7614];
					
					char charBuf;
					
					for( int i=0, j=0; i<mapBuf.length/2; ++i )
					{
						charBuf = (char)(((mapBuf[i*2]&0xFF)<<8) | (mapBuf[i*2+1]&0xFF));
						unicodeTable[j++] = charBuf;
					}
				}
				catch( Exception e ) {}
				
				m.close();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
		
		// Load UNICODE -> GB translation table
		
		if( !nativeEncodeSupported )
		{
			InputStream m;
			
			try
			{
				// Gives the table that encode reads when the platform encoder is not used.
				ucToGbMap = Util.readAll(m = new TextRenderer().getClass().getResourceAsStream("/uc2gb.map"));
				m.close();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
	}
	
	public static boolean isLoaded() 
	{ 
		return loaded; 
	}
	
	/**
	 * The returned array always has the requested length; if fewer bytes remain in the stream, its
	 * tail stays zero. Each call allocates a new array, so earlier results stay valid.
	 */
	private static byte[] readBytes(ByteArrayInputStream is, int bytes)
	{
		scratch = new byte[bytes];
		
		try
		{
			is.read(scratch);
			
			return scratch;
		}
		catch( IOException e )
		{
			return null;
		}
	}
	
	/**
	 * Parses the whole file in memory. loaded is cleared first and set only at the end, so any
	 * early return leaves the system-font path in use and the metrics unchanged.
	 */
	public static void loadFontData()
	{
		loaded = false;
		
		fontData = null;
		
		InputStream inputStream;
		
		if( (inputStream = TextRenderer.class.getResourceAsStream("/dot.font")) == null )
		{
			return;
		}
		
		byte[] fileData;
		
		try
		{
			fileData = Util.readAll(inputStream);
			inputStream.close();
		}
		catch( Throwable t )
		{
			return;
		}
		
		ByteArrayInputStream is = new ByteArrayInputStream(fileData);
		
		FontHeader fontHeader = new FontHeader();
		
		// Skip the header bytes that are not needed here, including two length-prefixed fields
		readBytes(is,13);
		
		readBytes(is,1);
		
		readBytes(is,readBytes(is,1)[0]&0xFF);
		readBytes(is,readBytes(is,1)[0]&0xFF);
		
		// Widths and height are single unsigned bytes; the two glyph-area sizes are read from 4
		// bytes each.
		fontHeader.halfWidth = (readBytes(is,1)[0]&0xFF); 
		fontHeader.fullWidth = (readBytes(is,1)[0]&0xFF); 
		fontHeader.height = (readBytes(is,1)[0]&0xFF); 
		fontHeader.halfDataSize = Util.bytesToInt(readBytes(is,4)); 
		fontHeader.fullDataSize = Util.bytesToInt(readBytes(is,4)); 
		fontHeader.encoding = (readBytes(is,1)[0]&0xFF);
		
		try
		{
			fontData = readBytes(is,fontHeader.halfDataSize+fontHeader.fullDataSize);
		}
		catch( Throwable t )
		{
			try
			{
				is.close();
			}
			catch( IOException e ) {}
			
			return;
		}
		
		if( fontData.length != fontHeader.halfDataSize+fontHeader.fullDataSize )
		{
			try
			{
				is.close();
			}
			catch( IOException e ) {}

			return;
		}
		
		// Metrics change only after the glyph data has been read in full.
		charWidth = fontHeader.halfWidth;
		lineHeight = fontHeader.height;
		
		halfGlyphBytes = fontHeader.halfGlyphBytes();
		fullGlyphBytes = fontHeader.fullGlyphBytes();
		
		// The double-byte glyph area follows 255 single-byte glyph slots of halfGlyphBytes each.
		dataOffset = halfGlyphBytes * 255;
		
		useAltDecoding = (fontHeader.encoding == 1);
		loaded = true;
	}
	
	/**
	 * Returns to the system-font path; the bitmap metrics stay set but are not read while loaded
	 * is false.
	 */
	public static void unload()
	{
		fontData = null;
		loaded = false;
		
		SettingsStore.collectGarbage();
	}
	
	/**
	 * In system-font mode it draws in palette[0] and restores the caller's colour afterwards.
	 */
	public static final void drawBytes(Graphics g, byte[] bytes, int x, int y)
	{
		if( !loaded )
		{
			String str = decode(bytes);
			
			int color = g.getColor();
			
			g.setColor(palette[0]);
			
			g.setFont(font);
			
			if( useTraditional )
			{
				str = Util.convertText(str);
			}
			
			g.drawString(str,x,y,Graphics.TOP|Graphics.LEFT);
			
			g.setColor(color);
			
			return;
		}
		
		if( bytes == null || bytes.length == 0 ) 
		{
			return;
		}
		
		// Each byte advances at most charWidth pixels, so this is wide enough only while
		// halfGlyphBytes >= charWidth. Columns never written stay 0, which is transparent.
		int imageWidth = halfGlyphBytes * bytes.length;
		
		// Row-major pixel array: the pixel at column x of row r sits at r * imageWidth + x.
		int[] imageData = new int[lineHeight * imageWidth];
		
		int xp = 0;
		
		int i = 0;
		
		// Stops one byte short so a lead byte always has a trailing byte to pair with. For [0xB0,
		// 0xA1, 0x41] the pair is drawn, i becomes 2, and the last byte is drawn below as single.
		for( ; i<bytes.length-1; )
		{
			if( (bytes[i]&0xFF) > 127 )
			{
				int bc;
				
				if( useAltDecoding )
				{
					bc = drawDoubleByteCharAlt(bytes[i],bytes[i+1],imageData,xp,imageWidth);
				}
				else
				{
					bc = drawDoubleByteChar(bytes[i],bytes[i+1],imageData,xp,imageWidth);
				}
				
				// A return of 1 means the glyph lies past the font data: only the lead byte is
				// consumed, and the next byte is processed on its own.
				if( bc == 1 )
				{
					xp += charWidth;
				}
				else
				{
					xp += charWidth * bc;
				}
				
				i+=bc;
			}
			else
			{
				drawSingleByteChar(bytes[i],imageData,xp,imageWidth);
				
				xp += charWidth;
				
				i++;
			}
		}
		
		if( i == bytes.length-1 )
		{
			drawSingleByteChar(bytes[bytes.length-1],imageData,xp,imageWidth);
		}
		
		try
		{
			// Alpha processing is on, so pixels left at 0 are transparent.
			Image image = Image.createRGBImage(imageData,imageWidth,lineHeight,true);
			
			g.drawImage(image,x,y,Graphics.TOP|Graphics.LEFT);
		}
		catch( Exception e ) {}
	}
	
	/**
	 * x and y only offset the text inside the image in system-font mode. In bitmap mode they are
	 * ignored, and null is returned for empty input or on failure.
	 * Empty input gives null in either mode, as an image can't be 0 pixels wide.
	 */
	public static final Image createImage(byte[] bytes, int x, int y)
	{
		if( bytes == null || bytes.length == 0 ) 
		{
			return null;
		}
		
		if( !loaded )
		{
			String str = decode(bytes);
			
			// The image is exactly the string's width and font height, and x and y shift the text
			// inside it.
			Image image = Image.createImage(getFont().stringWidth(str),getFont().getHeight());
			
			Graphics g = image.getGraphics();
			
			int color = g.getColor();
			
			g.setColor(palette[0]);
			
			g.setFont(font);
			
			if( useTraditional )
			{
				str = Util.convertText(str);
			}
			
			g.drawString(str,x,y,Graphics.TOP|Graphics.LEFT);
			
			g.setColor(color);
			
			return image;
		}
		
		// Builds the same pixel array as drawBytes, but returns the image instead of drawing it.
		int imageWidth = halfGlyphBytes * bytes.length;
		
		int[] imageData = new int[lineHeight * imageWidth];
		
		int xp = 0;
		
		int i = 0;
		
		for( ; i<bytes.length-1; )
		{
			if( (bytes[i]&0xFF) > 127 )
			{
				int bc;
				
				if( useAltDecoding )
				{
					bc = drawDoubleByteCharAlt(bytes[i],bytes[i+1],imageData,xp,imageWidth);
				}
				else
				{
					bc = drawDoubleByteChar(bytes[i],bytes[i+1],imageData,xp,imageWidth);
				}
				
				if( bc == 1 )
				{
					xp += charWidth;
				}
				else
				{
					xp += charWidth * bc;
				}
				
				i+=bc;
			}
			else
			{
				drawSingleByteChar(bytes[i],imageData,xp,imageWidth);
				
				xp += charWidth;
				
				i++;
			}
		}
		
		if( i == bytes.length-1 )
		{
			drawSingleByteChar(bytes[bytes.length-1],imageData,xp,imageWidth);
		}
		
		try
		{
			return Image.createRGBImage(imageData,imageWidth,lineHeight,true);
		}
		catch( Exception e ) {}
		
		return null;
	}
	
	/**
	 * Only codes 33..126 draw anything; other codes leave their columns transparent. Glyph slots
	 * are indexed by the full byte value, so 'A' (65) starts at 65 * 14 = 910 by default.
	 */
	private static void drawSingleByteChar(byte code, int[] imageData, int xp, int imageWidth)
	{
		int charCode; 
		
		if( (charCode = code & 0xFF) < 33 || charCode > 126 ) return;
		
		int index = charCode * halfGlyphBytes;
		
		int pIndex = xp;
		
		// Glyphs wider than 8 pixels take two bytes per row: 8 pixels from the first byte and
		// charWidth - 8 from the second.
		if( charWidth > 8 )
		{
			for( int r=0; r<lineHeight; r++ )
			{				
				byte bitmap = fontData[index++];
				
				for( int i=0; i<8; i++ )
				{
					if( (bitmap & bitMasks[i]) == bitMasks[i] )
						imageData[pIndex+i] = 0xff000000 | palette[r];
					else
						imageData[pIndex+i] = 0;
				}
		
				bitmap = fontData[index++];
				
				for( int i=0; i<charWidth-8; i++ )
				{
					if( (bitmap & bitMasks[i]) == bitMasks[i] )
						imageData[pIndex+8+i] = 0xff000000 | palette[r];
					else
						imageData[pIndex+8+i] = 0;
				}	
				
				pIndex += imageWidth;
			}
		}
		else
		{
			for( int r=0; r<lineHeight; r++ )
			{				
				byte bitmap = fontData[index++];
				
				for( int i=0; i<charWidth; i++ )
				{
					if( (bitmap & bitMasks[i]) == bitMasks[i] )
						imageData[pIndex+i] = 0xff000000 | palette[r];
					else
						imageData[pIndex+i] = 0;
				}
		
				pIndex += imageWidth;
			}
		}
	}
	
	/**
	 * Rows of 94 glyphs start at byte 0xA1. A result of 2 means both bytes are consumed: drawn, or
	 * skipped when either byte is below 0xA1 and the index goes negative.
	 */
	private static int drawDoubleByteChar(byte startByte, byte endByte, int[] imageData, int xp, int imageWidth)
	{
		int lead = (startByte&0xFF);
		int trail = (endByte&0xFF);
		
		// With defaults (fullGlyphBytes 28, dataOffset 3570), bytes 0xB0 0xA1 give 15*94*28 + 0 + 3570 =
		// 43050.
		int leadOffset = (lead - 161)*94*fullGlyphBytes;	
		int trailOffset = (trail - 161)*fullGlyphBytes;
		
		int index = leadOffset + trailOffset;

		int pIndex;
		
		// Requires a whole glyph of fullGlyphBytes to fit inside fontData.
		if( (pIndex = index + dataOffset) > fontData.length - fullGlyphBytes - 1 )
		{
			return 1;
		}
		else if( pIndex < 0 )
		{
			return 2;
		}
		
		int pmIndex = xp;
		
		// Double width over 16 pixels uses three bytes per row; otherwise two bytes are used, so
		// the default 14 pixels come from 8 and then 6 bits.
		if( charWidth * 2 > 16 )
		{
			for( int r=0; r<lineHeight; r++ )
			{
				byte bitmap = fontData[pIndex++];	
					
				for( int i=0; i<8; i++ )
				{
					if( (bitmap & bitMasks[i]) == bitMasks[i] )
						imageData[pmIndex+i] = 0xff000000 | palette[r];
					else
						imageData[pmIndex+i] = 0;
				}
							
				bitmap = fontData[pIndex++];
					
				for( int i=0; i<8; i++ )
				{
					if( (bitmap & bitMasks[i]) == bitMasks[i] )
						imageData[pmIndex+8+i] = 0xff000000 | palette[r];
					else
						imageData[pmIndex+8+i] = 0;		
				}

				bitmap = fontData[pIndex++];
					
				for( int i=0; i<charWidth*2-16; i++ )
				{
					if( (bitmap & bitMasks[i]) == bitMasks[i] )
						imageData[pmIndex+16+i] = 0xff000000 | palette[r];
					else
						imageData[pmIndex+16+i] = 0;		
				}
				
				pmIndex += imageWidth;
			}
		}
		else
		{
			for( int r=0; r<lineHeight; r++ )
			{
				byte bitmap = fontData[pIndex++];	
					
				for( int i=0; i<8; i++ )
				{
					if( (bitmap & bitMasks[i]) == bitMasks[i] )
						imageData[pmIndex+i] = 0xff000000 | palette[r];
					else
						imageData[pmIndex+i] = 0;
				}
							
				bitmap = fontData[pIndex++];
					
				for( int i=0; i<charWidth*2-8; i++ )
				{
					if( (bitmap & bitMasks[i]) == bitMasks[i] )
						imageData[pmIndex+8+i] = 0xff000000 | palette[r];
					else
						imageData[pmIndex+8+i] = 0;		
				}
				
				pmIndex += imageWidth;
			}
		}

		return 2;
	}
	
	/**
	 * The lead byte 0x81 maps to row 0, with 190 glyphs per row. Trail bytes below 128 subtract 64
	 * and the others subtract 65, so 0x40 gives 0 and 0x80 gives 63. For example, 0x81 0x41 gives
	 * index fullGlyphBytes * 1.
	 */
	private static int drawDoubleByteCharAlt(byte startByte, byte endByte, int[] imageData, int xp, int imageWidth)
	{
		int lead = (startByte&0xFF)-1;
		int trail = (endByte&0xFF);
		
		int leadOffset = (lead - 128)*190*fullGlyphBytes;
		
		if( trail >= 128 )
		{
			trail -= 65;
		}
		else
		{
			trail -= 64;
		}

		int trailOffset = trail*fullGlyphBytes;
		int index = leadOffset + trailOffset;

		int pIndex;
		
		// A negative index, from the lead byte 0x80, skips both bytes undrawn.
		if( (pIndex = index + dataOffset) > fontData.length - 1 )
		{
			return 1;
		}
		else if( pIndex < 0 )
		{
			return 2;
		}
	
		int pmIndex = xp;
	
		if( charWidth * 2 > 16 )
		{
			for( int r=0; r<lineHeight; r++ )
			{
				byte bitmap = fontData[pIndex++];	
					
				for( int i=0; i<8; i++ )
				{
					if( (bitmap & bitMasks[i]) == bitMasks[i] )
						imageData[pmIndex+i] = 0xff000000 | palette[r];
					else
						imageData[pmIndex+i] = 0;
				}
							
				bitmap = fontData[pIndex++];
					
				for( int i=0; i<8; i++ )
				{
					if( (bitmap & bitMasks[i]) == bitMasks[i] )
						imageData[pmIndex+8+i] = 0xff000000 | palette[r];
					else
						imageData[pmIndex+8+i] = 0;		
				}
	
				bitmap = fontData[pIndex++];
					
				for( int i=0; i<charWidth*2-16; i++ )
				{
					if( (bitmap & bitMasks[i]) == bitMasks[i] )
						imageData[pmIndex+16+i] = 0xff000000 | palette[r];
					else
						imageData[pmIndex+16+i] = 0;		
				}
				
				pmIndex += imageWidth;						
			}
		}
		else
		{
			for( int r=0; r<lineHeight; r++ )
			{
				byte bitmap = fontData[pIndex++];	
					
				for( int i=0; i<8; i++ )
				{
					if( (bitmap & bitMasks[i]) == bitMasks[i] )
						imageData[pmIndex+i] = 0xff000000 | palette[r];
					else
						imageData[pmIndex+i] = 0;
				}
							
				bitmap = fontData[pIndex++];
					
				for( int i=0; i<charWidth*2-8; i++ )
				{
					if( (bitmap & bitMasks[i]) == bitMasks[i] )
						imageData[pmIndex+8+i] = 0xff000000 | palette[r];
					else
						imageData[pmIndex+8+i] = 0;		
				}
					
				pmIndex += imageWidth;
			}
		}

		return 2;
	}
	
	/**
	 * Null or empty strings draw nothing. In bitmap mode the string goes through encode and then
	 * drawBytes.
	 */
	public static void drawString(Graphics g, String string, int xPos, int yPos)
	{
		if( string == null || "".equals(string) )
		{
			return;
		}
		
		if( !loaded )
		{
			int color = g.getColor();
			
			g.setColor(palette[0]);
			
			g.setFont(font);
			
			if( useTraditional )
			{
				string = Util.convertText(string);
			}
			
			g.drawString(string,xPos,yPos,Graphics.TOP|Graphics.LEFT);
			
			g.setColor(color);
		
			return;
		}
		
		drawBytes(g,encode(string),xPos,yPos);
	}
	
	/**
	 * Null or empty input gives an empty array.
	 */
	public static final byte[] encode(String in) 
	{ 
		if( in == null || in.equals("") )
		{
			in = "";
		}
		
		if( nativeEncodeSupported )
		{
			try
			{
				return in.getBytes("GB2312");
			}
			catch( Exception e )
			{
				return new byte[0];
			}
		}
		
		try
		{
			// The first 512 bytes of the table are read into 256 block offsets.
			char[] blockOffsets = new char[256];
			byte[] buff = new byte[768];
			
			System.arraycopy(ucToGbMap,0,buff,0,512);
			
			for( int i=0,j=0; i<256; i++,j+=2 )
			{
				blockOffsets[i] = (char)( ((buff[j]&0xFF)<<8) + (buff[j+1]&0xFF) );
			}
			
			char ch;
			byte low;
			
			int len = in.length();
			int olen = 0;
			
			// Each char yields at most two bytes, so twice the length is enough.
			byte[] outp = new byte[len*2];

			for( int i=0; i<len; i++ ) 
			{
				ch = in.charAt(i);
				low = (byte)(ch&0xFF);
				
				// Chars above 0x7F are looked up in the block for their high byte; ASCII is copied
				// as is.
				if( (ch>>8) != 0 || (low&0x80) != 0 ) 
				{				
					int k;
					
					// 768 bytes hold the largest block: 1 count byte plus 255 triples, which is
					// 766 bytes. A block near the end of the table makes the copy throw, and the
					// catch fallback is used.
					System.arraycopy(ucToGbMap,blockOffsets[ch>>8],buff,0,buff.length);
					
					// k marks the end of the triples, and j moves by 3 per triple. For a count of
					// 2, k is 7 and the triples start at 1 and 4. A char with no matching triple
					// produces no bytes.
					k = 1 + (buff[0]&0xFF)*3;
					
					for( int j=1; j<k; j++ ) 
					{
						if( buff[j] == low ) 
						{
							outp[olen++] = buff[++j];
							outp[olen++] = buff[++j];
							break;
						}
						j += 2;
					}
				} 
				else 
				{
					outp[olen++] = low;
					// A newline becomes two bytes, so getStringWidth counts it as two characters.
					if( low == '\n' )
						outp[olen++] = low;
				}
			}
			
			byte[] out = new byte[olen];
			
			for( int i=0; i<olen; i++ )
			{
				out[i] = outp[i];
			}
			
			return out; 
		}
		catch (Exception e) 
		{
			// Falls back to the platform's default encoding.
			return new String(in).getBytes();
		}
	}
	
	public static synchronized void setAllColors(int rgb)
	{
		for( int i=0; i<palette.length; i++ )
		{
			palette[i] = rgb;
		}
	}
	
	/**
	 * Interpolates linearly over rows 0..colorCount-1; colorCount must be at least 2 and no more
	 * than 24. For 0xFF0000 to 0x000000 over 4 rows the step is 85, giving 255, 170, 85, 0. The
	 * end rows are set directly because the integer step truncates.
	 */
	public static synchronized void setColorGradient(int startColor, int endColor, int colorCount)
	{
		int sr = startColor>>16;
		int sg = (startColor>>8)&0xFF;
		int sb = startColor&0xFF;
		
		int er = endColor>>16;
		int eg = (endColor>>8)&0xFF;
		int eb = endColor&0xFF;
		
		int rd = (sr - er)/(colorCount-1);
		int gd = (sg - eg)/(colorCount-1);
		int bd = (sb - eb)/(colorCount-1);
		
		for( int i=1; i<colorCount-1; i++ )
		{
			palette[i] = (sr - rd*i) << 16 | (sg - gd*i) << 8 | (sb - bd*i);
		}

		palette[0] = startColor;
		palette[colorCount-1] = endColor;
	}
	
	/**
	 * Callers that change the palette for one piece of text can save it first and restore it
	 * afterwards.
	 */
	public static final void saveColors() 
	{
		System.arraycopy(palette,0,savedPalette,0,palette.length);
	}
	
	public static final void restoreColors() 
	{
		System.arraycopy(savedPalette,0,palette,0,palette.length);
	}

	/**
	 * An invalid range gives "". Bytes up to 127 map straight to chars, and other bytes start a
	 * pair.
	 */
	public static final String decodeRange(byte[] bytes, int offset, int end) 
	{
		if( bytes == null || bytes.length == 0 ) 
		{
			return "";
		}
		
		if( offset > end || end > bytes.length )
		{
			return "";
		}
		
		StringBuffer sb = new StringBuffer();
		
		if( nativeDecodeSupported )
		{
			try
			{
				sb.append(new String(bytes,offset,end - offset,"GB2312"));
			}
			catch( Exception e ) {}
		}
		else
		{
			try 
			{
				int c,c0,c1;
				
				for( int i = offset; i<end; i++ ) 
				{
					if( bytes[i] >= 0 ) 
					{
						sb.append((char)bytes[i]);
					}
					else 
					{
						// The i++ here moves i to the trail byte. A lead byte at the end of the
						// range becomes a single space.
						c0 = (bytes[i++]&0xFF) - 0xA1;
						if( i >= end ) 
						{
							sb.append(" ");
							break;
						}
						c1 = (bytes[i]&0xFF) - 0xA1;
						// Valid rows are 0..8 and 15..87, and rows from 15 up are shifted down by
						// 6. For example, 0xB0 0xA1 gives row 9, column 0, so c = 846. Invalid
						// rows and indices outside the table become two spaces.
						if( (c0 > -1 && c0 < 9) || (c0 > 14 && c0 < 88) ) 
						{
							c0 = c0 > 8 ? c0-6 : c0;
							if( (c = 94*c0 + c1) < 0 || c >= unicodeTable.length ) 
							{
								sb.append("  ");
							}
							else 
							{
								sb.append(unicodeTable[c]);
							}
						}
						else 
						{
							sb.append("  ");
						}
					}
				}
			}
			catch( Exception e ) 
			{
				e.printStackTrace();
			}
		}
		
		return sb.toString();
	}
	
	public static final String decode(byte[] bytes) 
	{ 
		if( bytes == null || bytes.length == 0 ) return "";
		
		return decodeRange(bytes,0,bytes.length);
	}
	
	/**
	 * In bitmap mode chars below 256 are one cell wide and all other chars are two cells wide.
	 */
	public static int getCharWidth(char ch)
	{
		if( loaded )
		{
			if( ch < 256)
			{
				return charWidth;
			}
			
			return charWidth * 2;
		}
		
		return font.charWidth(ch);
	}
	
	public static int getStringWidth(String value)
	{
		if( loaded )
		{
			// Counts encoded bytes, so a double-byte char measures two cells, matching the advance
			// in drawBytes.
			return encode(value).length * charWidth;
		}
		
		return font.stringWidth(value);
	}
	
	public static int getLineHeight()
	{
		return loaded ? lineHeight : font.getHeight();
	}
	
	public static int getDefaultCharWidth()
	{
		if( loaded )
		{
			return charWidth;
		}
		
		// The width of "W" is used as the typical character width.
		return font.stringWidth("W");
	}
	
	public static javax.microedition.lcdui.Font getFont() { return font; }

	/**
	 * Replaces the font used by the system-font drawing and the metric methods.
	 */
	public static void setFont(javax.microedition.lcdui.Font f) { TextRenderer.font = f; }
}
