/*
 * Loads a table of 91 fixed-width text records from a URL and serves them by 1-based position. The
 * constructor reads the resource into a byte buffer starting at offset mToAdd. It cuts record i
 * from buffer bytes 24+106*i to 24+106*i+80, trims it and stores it, then copies two records into
 * the static s_keyHelpTitle and s_cancel strings. On an exception, only the first slot gets an
 * English error text, and those statics keep their defaults unless they were already set.
 * getLngString takes one of the s_ int positions.
 */
package ach;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;

public class DemoLocal
{
	/**
	 * Positions are 1-based because getLngString subtracts one; they run to 66 while 91 records
	 * are loaded. Only s_canceli and s_keyHelpTitlei are read in this class.
	 */
	public static int s_canceli                          = 1;
	public static int s_error                            = 2;
	public static int s_Save                             = 3;
	public static int s_Download                         = 4;
	public static int s_print                            = 5;
	public static int s_printView                        = 6;
	public static int s_smooth                           = 7;
	public static int s_fast                             = 8;
	public static int s_zoomIn                           = 9;
	public static int s_zoomOut                          = 10;
	public static int s_navigation                       = 11;
	public static int s_origSize                         = 12;
	public static int s_fitInWindow                      = 13;
	public static int s_fitHorizWindow                   = 14;
	public static int s_scaleSmooth                      = 15;
	public static int s_firstPage                        = 16;
	public static int s_pageFwd                          = 17;
	public static int s_pageBack                         = 18;
	public static int s_invert                           = 19;
	public static int s_rot090                           = 20;
	public static int s_rot180                           = 21;
	public static int s_rot270                           = 22;
	public static int s_mirror                           = 23;
	public static int s_flip                             = 24;
	public static int s_help                             = 25;
	public static int s_keyMap                           = 26;
	public static int s_keyHelpTitlei                    = 27;
	public static int s_Printing                         = 28;
	public static int s_eventModel                       = 29;
	public static int s_java11required                   = 30;
	public static int s_notSupportedByVM                 = 31;
	public static int s_security                         = 32;
	public static int s_appletNoRightFor                 = 33;
	public static int s_listingFiles                     = 34;
	public static int s_activatedByDefault               = 35;
	public static int s_forBilevelImages                 = 36;
	public static int s_fileNotFoundOrError              = 37;

	public static int s_VMnotSupport					   = 38;
	public static int s_PNGformat                        = 39;
	public static int s_annotations                      = 40;
	public static int s_Annotations                      = 41;
	public static int s_preview                          = 42;
	public static int s_keyHelpInfoText					   = 43;

	public static int s_select							   = 44;
	public static int s_Rectangle						   = 45;
	public static int s_Oval							   = 46;
	public static int s_Polygon						   = 47;
	public static int s_Freehand						   = 48;
	public static int s_Text							   = 49;
	public static int s_Memo							   = 50;
	public static int s_Stamp							   = 51;
	public static int s_Settings						   = 52;
	public static int s_XORMode						   = 53;
	public static int s_Background						   = 54;
	public static int s_Filling						   = 55;
	public static int s_Outline						   = 56;
	public static int s_Foreground						   = 57;
	public static int s_Color							   = 58;
	public static int s_Font							   = 59;
	public static int s_Add							   = 60;
	public static int s_Image							   = 61;
	public static int s_URL							   = 62;
	public static int s_Apply							   = 63;
	public static int s_Search							   = 64;
	public static int s_PolygonHelp					   = 65;
	public static int s_PointerHelp					   = 66;

	/**
	 * English defaults, shared by all instances, which a successful load overwrites. Gauge reads
	 * s_cancel when it builds its button, so a DemoLocal must be constructed first for the loaded
	 * text to appear there.
	 */
	public static String s_keyHelpTitle                   = "Help";
	public static String s_cancel                         = "Cancel";

	private int mToAdd;
	private URL mFile;
	private String strings[] = new String[91]; 
	DemoLocal(int ToAdd, java.net.URL File){
		InputStream is = null;
		String s = new String();

		// File byte 0 lands at buffer index mToAdd, while records are cut at fixed buffer offsets,
		// so mToAdd shifts the content against the record grid. With mToAdd 24, for example, file
		// byte 0 becomes the first byte of record 0. The last record ends at 24+106*90+80 = 9644,
		// inside the buffer, and bytes never read stay zero.
		byte byteBuffer[] = new byte[9646];
		mToAdd = ToAdd;
		mFile = File;

		try{
			URLConnection uc = mFile.openConnection();
			uc.setDoInput(true);
			uc.setDoOutput(false);
			// With caching off, each construction fetches the resource again.
			uc.setUseCaches(false);			
			uc.connect();
			int nSize;
			nSize = uc.getContentLength();
			// An unknown length, or more than fits behind the offset, reads what fits.
			if (nSize < 0 || nSize > byteBuffer.length - mToAdd)
				nSize = byteBuffer.length - mToAdd;
			is = uc.getInputStream();
			// read from the url
			int nRead = is.read(byteBuffer, mToAdd, nSize);
			// A single read may return fewer bytes than the content length, so the rest is read
			// into a second buffer and copied in behind the first bytes, until the end.
			while (nRead >= 0 && nRead < nSize)
			{
				// The temporary buffer is sized to what is still missing, so adding nRead2 never
				// takes nRead past nSize.
				byte byteBuffer2[] = new byte[nSize - nRead];
				int nRead2 = is.read(byteBuffer2, 0, nSize - nRead);
				if (nRead2 < 0)
					break;
				System.arraycopy(byteBuffer2, 0, byteBuffer, mToAdd + nRead, nRead2);
				nRead += nRead2;
			}
			for(int i = 0; i < 91; i++){
				// Record i starts at 24+106*i, is 80 bytes long and is decoded with the platform
				// default charset; for i = 2 that is bytes 236 to 315. Records beyond the data
				// read hold zero bytes, which trim removes, leaving an empty string.
				s = new String(byteBuffer, 24+106 * i, 80);
				System.out.println("ss["+i+"] = "+s);

				//trim string and place to array
				strings[i] = s.trim();
			}

			// set language specific static member
			s_keyHelpTitle = strings[s_keyHelpTitlei-1];
			// Both lookups subtract one to turn the 1-based positions into array slots.
			s_cancel  = strings[s_canceli-1];
		}
		catch (UnknownServiceException use)
		{
			// UnknownServiceException extends IOException, so this handler must come before the
			// IOException one to be reached; it is the only handler that also prints a stack
			// trace.
			System.out.println("IOException in DemoLocal: " + use.toString());
			use.printStackTrace();
			// string creation, English only
			strings[0] = "Error: [" + use.toString() + "]";

		}		
		catch (IOException ioexc)
		{
			System.out.println("IOException in DemoLocal: " + ioexc.toString());
			// string creation, English only
			strings[0] =  "Error: " + ioexc.toString();
		}
		catch (Exception exc)
		{
			System.out.println("Exception in DemoLocal: " + exc.toString());
			// string creation, English only
			strings[0] =  "Error: " + exc.toString();
		}
		finally
		{
			try { if (is != null) is.close(); } catch (IOException e) {}
		}
	} // end of the constructor
	/**
	 * Returns the trimmed record at 1-based Pos. After an exception, slots not yet filled hold
	 * null, and a Pos of 0 or above 91 throws ArrayIndexOutOfBoundsException.
	 */
	public String getLngString(int Pos)
	{
		return strings[Pos-1];		
	}
}
