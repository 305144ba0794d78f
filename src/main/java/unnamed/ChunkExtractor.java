/*
 * Converts a tagged binary container into a UTF-16LE text file. extract() checks a four-byte
 * signature, then drives nextData(), which walks records one tag byte at a time: tag 35 starts a
 * header record handled by processTag, tag 36 starts a data record handled by readTagData, and any
 * other tag stops the walk. Header id 11 sets the output length and chunk count; once a payload
 * record sets done, each following payload is inflated into at most 32768 bytes and written after
 * a byte order mark. Every little-endian reader advances the shared bytesRead counter, which
 * checkLength bounds against totalSize.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ChunkExtractor
{
	public DataInputStream	input;
	public int				bytesRead = 0;
	/**
	 * Uncompressed output length taken from header id 11; static, so it is shared by all
	 * instances.
	 */
	public static int		extractLen = 0;
	public static byte[]	lastChunk = null;
	/**
	 * Number of 32768-byte chunks needed to cover extractLen, rounded up.
	 */
	private int				chunkCount = 0;
	public boolean			done = false;
	public boolean			stopped = false;
	private int				totalSize = -1;
	/**
	 * Output bytes still to produce; extract() sets it from extractLen and inflate() draws it
	 * down.
	 */
	private int				remaining = 0;
	private int				frameOffset = 0;
	/**
	 * Tag byte that selects the kind of the next record in nextData(): 35 for a header, 36 for
	 * data.
	 */
	private int				nextTag = 0;
	private int				currentTag = 0;
	private short			chunkIndex = 0;
	/**
	 * Stream position of the most recent single-byte read, kept by readUnsignedByte.
	 */
	private int				lastTagPos = -1;

	public ChunkExtractor()
	{
	}

	/**
	 * Produces the next slice of output. A fresh inflater is fed the whole record and asked for
	 * min(remaining, 32768) bytes, which are subtracted from remaining; with extractLen 70000 the
	 * calls yield 32768, 32768 and 4464 bytes, then empty arrays.
	 */
	private byte[] inflate(byte[] data) {
		if (remaining <= 0)
			return new byte[0];

		Inflater inflater = new Inflater();
		inflater.setInput(data, 0, data.length);

		if (remaining > 0) {
			byte[] buffer = null;

			if (remaining > 32768) {
				buffer = new byte[32768];
				remaining -= 32768;
			} else {
				buffer = new byte[remaining];
				remaining = 0;
			}

			try {
				inflater.inflate(buffer, 0, buffer.length);
			} catch (Exception ex) {
			}

			// Unescaping rewrites the inflated bytes in place before they are returned.
			unescapeBytes(buffer);

			return buffer;
		}

		return new byte[0];
	}
	
	/**
	 * Scans aligned byte pairs only: a pair 41,32 (little-endian unit 0x2029) becomes 10,0 (unit
	 * 0x000A). An odd trailing byte is never examined.
	 */
	private static void unescapeBytes(byte[] data) {
		if (data == null)
			return;
		
		for (int i = 0; i < (data.length - 1); i += 2) {
			if (data[i] == 41 && data[i + 1] == 32) {
				data[i] = 10;
				data[i + 1] = 0;
			}
		}
	}

	/**
	 * Reads records until one yields a payload, the input is used up, or an unknown tag stops the
	 * walk; it returns null in the last two cases. Each record ends by reading the tag byte of the
	 * record after it.
	 */
	private synchronized byte[] nextData() throws Exception
	{
		byte[]	buffer = null;

		while ((bytesRead < totalSize) && !stopped && (buffer == null)) {
			switch (nextTag) {
				case 35:
				{
					currentTag = readUnsignedShort(input);

					readUnsignedByte(input);

					// The length byte counts the header's own framing (tag byte, two id bytes, one
					// skipped byte and itself, 5 in all), so a value of 13 leaves 8 bytes of body.
					int tagLength = readUnsignedByte(input);
					int extraLen = 5;
	
					tagLength -= extraLen;

					processTag(currentTag, tagLength, input);
	
					nextTag = readUnsignedByte(input);
	
					// Ids 0x0A and 0xF1 are remapped so that the following data record is taken as
					// a payload by readTagData's 0x84 case.
					switch (currentTag) {
						case 0x0A:
						case 0xF1:
							currentTag = 0x84;
							break;
					}

					break;
				}

				case 36:
				{
					readInt(input);

					// The data length includes the tag byte and both ints, 9 bytes in all, so a
					// length of 32777 carries a 32768-byte body.
					int tagLength = readInt(input);
					int extraLen = 9;

					tagLength -= extraLen;

					buffer = readTagData(currentTag, tagLength, input);

					nextTag = readUnsignedByte(input);

					break;
				}

				default:
				{
					stopped = true;
				}
			}
		}

		return buffer;
	}

	private void processTag(int tagID, int tagLength, DataInputStream input) throws Exception
	{
		switch (tagID)
		{
			case 1:
			{
				readUnsignedByte(input);
				readUnsignedShort(input);
				break;
			}

			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			{
				readChars(tagLength, input);
				break;
			}

			case 10:
			{
				readInt(input);
				break;
			}
			
			case 0x84:
			{
				readInt(input);
				break;
			}  
			
			case 0x83:
			{
				readInt(input);
				break;
			}

			case 11:
			{
				extractLen = readInt(input);
				// Chunk count is extractLen divided by 32768, rounded up: 70000 gives 2 full
				// chunks plus a remainder of 4464, so 3.
				chunkCount = extractLen >> 15;
				if ((extractLen - (chunkCount << 15)) > 0)
					chunkCount++;
				break;
			}
			
			case 0x81:
			{
				readInt(input);
				break;
			}			
			
			case 0x82:
			{
				readUnsignedByte(input);
				readInt(input);
				break;
			}

			case 14:
			case 15:
			{
				readUnsignedByte(input);
				break;
			}

			case 12:
			case 13:
			{
				break;
			}

			default:
			{
				// Unknown header ids are skipped by their declared length so the next tag byte is
				// read at the right position.
				readBytes(input, tagLength);
			}
		}
	}
	
	private byte[] readTagData(int tagID, int tagLength, DataInputStream input) throws Exception
	{
		switch (tagID)
		{
			case 0x81:
			{
				readBytes(input, tagLength);
				return null;
			}			
			
			case 0x82:
			{
				readBytes(input, tagLength);
				return null;
			}			
			
			case 0x83:
			{
				checkLength(tagLength);

				// Reads tagLength/4 ints; the extra last slot records the stream position after
				// them.
				int[]	offsets = new int[(tagLength/4) + 1];
				
				int i; for (i = 0; i < offsets.length-1; i++) {
					offsets[i] = readInt(input);
				}

				offsets[i] = bytesRead;

				return null;
			}

			case 0x84:
			{
				byte[]	buffer = readBytes(input, tagLength);
				
				// The first payload's frame offset starts at its 36 tag byte, the last single-byte
				// read. After the increment it is moved past the whole record by adding the body
				// length and the 9 framing bytes.
				if (chunkIndex == 0)
					frameOffset = lastTagPos;

				// Setting done ends the header-scanning loop in extract().
				done = true;

				chunkIndex++;

				if (chunkIndex == 1)
					frameOffset = frameOffset + buffer.length + 9;

				return buffer;
			}
			
			default:
			{
				readBytes(input, tagLength);
			}
		}

		return null;
	}
	
	private int readUnsignedByte(DataInputStream is) throws Exception
	{
		// Recorded before the increment, so it is the position of this byte.
		lastTagPos = bytesRead;
		
		byte[]	bytes = new byte[1];
		
		is.read(bytes);

		bytesRead++;

		return bytes[0] & 0xFF;
	}

	// LITTLE ENDIAN!!
	private int readUnsignedShort(DataInputStream is) throws Exception
	{
		byte[]	bytes = new byte[2];
		
		is.read(bytes);
		
		bytesRead += 2;

		// The first byte is the low byte: bytes 0x34,0x12 give 0x1234.
		return ((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF);
	}

	// LITTLE ENDIAN!!
	private int readInt(DataInputStream is) throws Exception
	{
		byte[]	bytes = new byte[4];
		
		is.read(bytes);
		
		bytesRead += 4;

		return ((bytes[3] & 0xFF) << 24) | ((bytes[2] & 0xFF) << 16) | ((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF);
	}

	private void checkLength(int length) throws Exception
	{
		// Bounds a length by the bytes left in the source, so a negative or oversized length fails
		// with IOException before any allocation.
		if (length < 0 || length > totalSize - bytesRead)
			throw new IOException("Invalid tag length: " + length);
	}

	private byte[] readBytes(DataInputStream is, int bytesToRead) throws Exception
	{
		checkLength(bytesToRead);

		byte[] chunk = new byte[bytesToRead];
		
		bytesRead += bytesToRead;
		
		is.readFully(chunk);

		return chunk;
	}

	private String readChars(int tagLength, DataInputStream input) throws Exception
	{
		checkLength(tagLength);

		// Reads tagLength/2 characters, each built from two bytes with the low byte first.
		char[] chars = new char[tagLength / 2];
		
		for (int i = 0; i < (tagLength / 2); i++)
			chars[i] = (char)(readUnsignedByte(input) | (readUnsignedByte(input) << 8));

		return new String(chars);
	}

	/**
	 * Returns the number of text bytes written, excluding the 2-byte byte order mark. Returns -1
	 * if the signature mismatches or if the input ends before a payload record sets done.
	 */
	public final int extract(String url, String destination) throws Exception {
		FileFacade	sourceFile = new FileFacade(url);
		FileFacade destinationFile = new FileFacade(destination, true);
		DataOutputStream out = new DataOutputStream(destinationFile.openOutputStream());

		// Reading state lives in fields, so it is reset at the start of each run.
		chunkIndex = 0;
		bytesRead = 0;
		currentTag = 0;
		done = false;
		totalSize = (int)sourceFile.getSize();
		input = sourceFile.openDataInput();

		nextTag = readInt(input);

		// file signature
		if (nextTag != 0xDE9A9B89) {
			return -1;
		}
		
		// The byte after the signature is the tag of the first record.
		nextTag = readUnsignedByte(input);

		// The payload that sets done is returned here and is not written; the chunk loop starts
		// with the records after it.
		while (!done)
			if (nextData() == null)
				return -1;

		// inflate() counts down from the full length across the chunkCount iterations.
		remaining = extractLen;
		
		// UTF-16LE byte order mark
		byte[] header = new byte[] {(byte)0xFF, (byte)0xFE};
		out.write(header);

		int written = 0;

		requestChunk :
		for (int i = 0; i < chunkCount; i++) {
			lastChunk = inflate(nextData());
			
			if (lastChunk == null)
				break requestChunk;

			// written sums the inflated lengths, so it reaches extractLen once all chunkCount
			// slices are produced.
			written += lastChunk.length;

			out.write(lastChunk);
			lastChunk = null;
		}

		System.out.println("extractLen: " + written);

		sourceFile.close();
		out.close();
		
		return written;
	}
}
