/*
 * Splits text, wraps lines by width, and rebuilds images from length-prefixed chunks in packed
 * resources. Both loaders read a big-endian 4-byte length N and fill an array of N+32 bytes with
 * fixed header and trailer bytes. They copy 9 stream bytes to positions 16 to 24 and N-9 more from
 * 29 on, then decode the array. loadImageAtOffset opens the file fresh each time, while
 * loadImageStream keeps one static stream open so repeated calls return consecutive chunks.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ResourceUtil
{
	/**
	 * Used only to reach getClass for resource lookups.
	 */
	private static ResourceUtil loader = new ResourceUtil();
	/**
	 * Open stream shared by loadImageStream calls; while it is set, the path argument is not used.
	 */
	private static InputStream sharedStream = null;
	
	/**
	 * Splits on delimiter; the last part is what follows the last delimiter.
	 */
	public static String[] split(String source, String delimiter)
	{
		// For split("a,b,", ",") the loop adds a and b, and the tail adds an empty last part; with
		// no delimiter present the result is the whole string alone.
		Vector result = new Vector();
		int start = 0;
		int idx = source.indexOf(delimiter);
		
		while (idx < source.length() && idx != -1)
		{
			result.addElement(source.substring(start, idx));
			start = idx+delimiter.length();
			idx = source.indexOf(delimiter, start);
		}
		
		result.addElement(source.substring(start));
		String[] parts = new String[result.size()];
		
		for (int i = 0; i < result.size(); ++i)
		{
			parts[i] = (String)result.elementAt(i);
		}
		
		return parts;
	}
	
	public static Vector wrapText(String text, 
                                  Font font, int maxWidth, 
                                  String delimiter)
	{
		Vector lines = new Vector();
		String remaining = text;
		int pos = 0;
		boolean delimited = false;
		
		while (!remaining.equals(""))
		{
			// Grows pos while the first pos+1 characters fit in maxWidth; a delimiter character
			// ends the line early and is left out of it.
			while (font.substringWidth(remaining, 0, pos
                                           +1) <= maxWidth)
			{
				if (!delimiter.equals(""))
				{
					// One character is compared at a time, so only a one-character delimiter can
					// match. For "ab|cd" with "|" the lines are "ab" and "cd".
					if (!remaining.substring(pos, pos+1).equals(delimiter))
					{
						delimited = false;
					}
					else
					{
						delimited = true;
						++pos;
						break;
					}
				}
				
				++pos;
				
				if (pos >= remaining.length())
				{
					break;
				}
			}
			
			if (delimited)
			{
				// pos was advanced past the delimiter, so pos-1 drops it from the line.
				lines.addElement(remaining.substring(0, pos-1));
			}
			else
			{
				lines.addElement(remaining.substring(0, pos));
			}
			
			if (pos >= remaining.length())
			{
				remaining = "";
			}
			else
			{
				remaining = remaining.substring(pos);
			}
			
			pos = 0;
		}
		
		return lines;
	}
	
	public static Image loadImageAtOffset(String path, int offset)
	{
		InputStream stream = null;
		byte[] data = null;
		
		try
		{
			stream = loader.getClass().getResourceAsStream(path);
			stream.skip(offset);
			int chunkSize = ((stream.read()&0xff) << 24 | (stream.read()&0xff) << 16 | (stream.read()&0xff) << 8 | stream.read()&0xff);
			// rebuild a PNG: signature and IHDR header in front, IEND chunk at the end
			data = new byte[38+(chunkSize-6)];
			data[0] = -119;
			data[1] = 80;
			data[2] = 78;
			data[3] = 71;
			data[4] = 13;
			data[5] = 10;
			data[6] = 26;
			data[7] = 10;
			data[8] = 0;
			data[9] = 0;
			data[10] = 0;
			data[11] = 13;
			data[12] = 73;
			data[13] = 72;
			data[14] = 68;
			data[15] = 82;
			data[25] = 3;
			data[26] = 0;
			data[27] = 0;
			data[28] = 0;
			data[data.length-12] = 0;
			data[data.length-11] = 0;
			data[data.length-10] = 0;
			data[data.length-9] = 0;
			data[data.length-8] = 73;
			data[data.length-7] = 69;
			data[data.length-6] = 78;
			data[data.length-5] = 68;
			data[data.length-4] = -82;
			data[data.length-3] = 66;
			data[data.length-2] = 96;
			data[data.length-1] = -126;
			DataInputStream in = new DataInputStream(stream);
			in.readFully(data, 16, 9);
			in.readFully(data, 29, chunkSize-9);
			stream.close();
		}
		catch (Exception e)
		{
			try { stream.close(); } catch (Exception closing) { }
			e.printStackTrace();
			return null;
		}
		
		return Image.createImage(data, 0, data.length);
	}
	
	public static Image loadImageStream(String path, boolean close)
	{
		byte[] data = null;
		
		try
		{
			// A stream is opened only when none is open, so a run of calls must end with close
			// true for the next run to start from the file's beginning.
			if (sharedStream == null)
			{
				sharedStream = loader.getClass().getResourceAsStream(path);
			}
			
			int chunkSize = ((sharedStream.read()&0xff) << 24 | (sharedStream.read()&0xff) << 16 | (sharedStream.read()&0xff) << 8 | sharedStream.read()&0xff);
			// rebuild a PNG: signature and IHDR header in front, IEND chunk at the end
			data = new byte[38+(chunkSize-6)];
			data[0] = -119;
			data[1] = 80;
			data[2] = 78;
			data[3] = 71;
			data[4] = 13;
			data[5] = 10;
			data[6] = 26;
			data[7] = 10;
			data[8] = 0;
			data[9] = 0;
			data[10] = 0;
			data[11] = 13;
			data[12] = 73;
			data[13] = 72;
			data[14] = 68;
			data[15] = 82;
			data[25] = 3;
			data[26] = 0;
			data[27] = 0;
			data[28] = 0;
			data[data.length-12] = 0;
			data[data.length-11] = 0;
			data[data.length-10] = 0;
			data[data.length-9] = 0;
			data[data.length-8] = 73;
			data[data.length-7] = 69;
			data[data.length-6] = 78;
			data[data.length-5] = 68;
			data[data.length-4] = -82;
			data[data.length-3] = 66;
			data[data.length-2] = 96;
			data[data.length-1] = -126;
			DataInputStream in = new DataInputStream(sharedStream);
			in.readFully(data, 16, 9);
			in.readFully(data, 29, chunkSize-9);
			
			if (close)
			{
				sharedStream.close();
				sharedStream = null;
			}
		}
		catch (Exception e)
		{
			// On failure the stream is closed and dropped so the next call reopens the file from its
			// start.
			try { sharedStream.close(); } catch (Exception closing) { }
			sharedStream = null;
			e.printStackTrace();
			return null;
		}
		
		return Image.createImage(data, 0, data.length);
	}
}
