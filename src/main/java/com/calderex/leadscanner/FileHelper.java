/*
 * Static helpers for reading, writing and deleting files that catch I/O errors and report failure
 * only through a null or false result. deleteFile resolves names against the directory stored by
 * setPaths.
 */
package com.calderex.leadscanner;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

public class FileHelper
{
	private static String	directory	= null;
	private static String	databasesDirectory		= null;
	
	public	static	void setPaths	(final String directory, final String databasesDirectory)
	{
		FileHelper.directory = directory;
		FileHelper.databasesDirectory = databasesDirectory;
	}
	
	public	static	String readFile	(final File fileName)
	{
		DataInputStream	din		= null;
		byte			buffer[]
		; String			r		= null
		;
		try
		{
			// The whole file is read into one array sized from its length and decoded with the
			// platform default charset. On an IOException the method returns null.
			buffer	 = new byte[(int)fileName.length()];
			din		 = new DataInputStream(new FileInputStream(fileName));
			din.readFully(buffer);
			r		 = new String(buffer);
		}
		catch (IOException IO_Exception)
		{
		}
		finally
		{
			try { din.close(); } catch (Exception Exception) { }
		}
		return (r);
	}
	
	public	static	boolean deleteFile	(final String fileName)
	{
		File			f;
		boolean			r = false;

		if (fileName != null)
		{
			f = new File(FileHelper.directory, fileName);
			// Returns true only when the file is readable and the delete succeeds; a null name
			// gives false.
			if (f.canRead())
				if (f.delete())
					r = true;
		}
		
		return (r);
	}
	
	public	static	boolean writeFile	(final String expression, final File fileName)
	{
		boolean			r = false;
		// FileWriter without an append flag truncates any existing file. The result is true only
		// once the write and flush both completed.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName)))
		{
			try
			{
				writer.write(expression);
				writer.flush();
				writer.close();
				r = true;
			}
			catch (Exception Exception)
			{
			}
		}
		catch (Exception Exception)
		{
		}
		
		return (r);
	}
}
