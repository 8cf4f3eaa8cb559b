package com.tordevik.android.lib.ble.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Streams
{
	/**
	 * Copies everything from in to out, closes both and hands out back, so a caller can write
	 * Streams.copyAndClose(in, new ByteArrayOutputStream()).toString().
	 */
	public static <T extends OutputStream> T copyAndClose(InputStream in, T out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			out.flush();
		}
		finally
		{
			try
			{
				in.close();
			}
			finally
			{
				out.close();
			}
		}
		return out;
	}

	/** The whole file as bytes. */
	public static byte[] read(File file) throws IOException
	{
		return copyAndClose(new FileInputStream(file), new ByteArrayOutputStream()).toByteArray();
	}
}
