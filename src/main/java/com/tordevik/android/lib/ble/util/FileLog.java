/*
 * Appends timestamped lines and exception stack traces to one log file per calendar day, named
 * yyyy-MM-dd.log, through a lazily created shared instance. Each write resolves the directory (the
 * app's files dir once a Context is set, external storage until then), creates it and the day's
 * file when missing, prunes the directory, then opens the file in append mode and closes it again.
 * Pruning removes at most one file per write, chosen by comparing dates parsed from the file
 * names.
 */
package com.tordevik.android.lib.ble.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileLog
{
    private static FileLog INSTANCE;
    /**
     * This pattern both names the day files and parses their names back in compareFile(), so the
     * two uses must stay in step.
     */
    private SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd");
    private boolean print = true;
    private Context context;

    private FileLog()
    {

    }

    public static FileLog getInstance()
    {
        if(INSTANCE == null)
            INSTANCE = new FileLog();

        return INSTANCE;
    }

    /**
     * From the first call with a Context on, logs go under the app's files dir
     * (TordeVik/Logs), where ExtStorageCleanerRunnable moves the old external ones.
     */
    public static FileLog getInstance(Context context)
    {
        FileLog log = getInstance();
        // Only the first non-null Context is kept; later ones are ignored.
        if(log.context == null && context != null)
            log.context = context.getApplicationContext();

        return log;
    }

    private File getDirectory()
    {
        if(context != null)
            return new File(context.getFilesDir(), "TordeVik/Logs/");

        File sdCard = Environment.getExternalStorageDirectory();
        return new File(sdCard.getAbsolutePath() + "/.Tordevik/Logs/");
    }

    public void appendLog(String text)
    {
        File directory = getDirectory();

        //make sure the directory exists
        if(!directory.exists())
        {
            directory.mkdirs();
        }

        Calendar calendar = Calendar.getInstance();
        Date today = calendar.getTime();
        String day = sourceFormat.format(today);

        // yyyy-MM-dd normally yields 10 characters; otherwise fixDayString repairs it, e.g. year
        // 10000 gives "10000-01-05" (11 characters), trimmed to "0000-01-05".
        if(day.length() != 10)
            day = fixDayString(day);

        File file = new File(directory,day+".log");
        if(!file.exists())
        {
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        //just limit the number of files to 7
        deleteOldFile(directory);

        // Uses the same instant that picked the file name, so a line written just before midnight
        // stays in that day's file.
        String time = calendar.getTime().toString();
        // Append mode; the writer is closed after every line, and IO errors are printed rather
        // than thrown.
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(file, true)))
        {
            buf.append(time+"\t"+text);
            buf.newLine();
            buf.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /** An exception met by the component named tag: a line with both, then the stack trace. */
    public void saveIssue(String tag, Exception e)
    {
        appendLog(tag + "\t" + e);
        appendStackTrace(e);
    }

    /**
     * Splits on '-' and rebuilds the date: the year keeps its last 4 characters, and month and day
     * keep their last 2 or gain a leading 0 when one character long, e.g. "2024-1-5" becomes
     * "2024-01-05"; fewer than three parts throws.
     */
    private String fixDayString(String day)
    {
        String[] splits = day.split("-");
        String newDay = "";

        if((splits[0]).length() > 4)
            newDay += (splits[0]).substring((splits[0]).length() - 4);
        else
            newDay += (splits[0]);

        if((splits[1]).length() > 2)
            newDay += ("-"+(splits[1]).substring((splits[1]).length() - 2));
        else if((splits[1]).length() < 2)
            newDay += ("-0"+(splits[1]));
        else
            newDay += ("-"+(splits[1]));

        if((splits[2]).length() > 2)
            newDay += ("-"+(splits[2]).substring((splits[2]).length() - 2));
        else if((splits[2]).length() < 2)
            newDay += ("-0"+(splits[2]));
        else
            newDay += ("-"+(splits[2]));

        return newDay;
    }

    public void appendStackTrace(Exception e)
    {
        File directory = getDirectory();

        //make sure the directory exists
        if(!directory.exists())
        {
            directory.mkdirs();
        }

        Calendar calendar = Calendar.getInstance();
        Date today = calendar.getTime();
        String day = sourceFormat.format(today);

        File file = new File(directory,day+".log");
        if(!file.exists())
        {
            try
            {
                file.createNewFile();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }

        //just limit the number of files to 7
        deleteOldFile(directory);

        StackTraceElement[] elements = e.getStackTrace();
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(file, true)))
        {
            buf.append("\t***************Exception******************");
            buf.newLine();
            buf.append("\t"+e.toString());
            buf.newLine();

            for (int i = 0; i < elements.length; i++)
            {
                buf.append("\tat ");
                buf.append(elements[i].toString());
                buf.newLine();
            }
            buf.flush();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

	/**
	 * Acts only when the directory holds more than 7 entries, so 8 drop to 7, and each call
	 * deletes one file. The candidate starts at list[0], whose position depends on listFiles()
	 * order, and is replaced whenever compareFile() picks the next name.
	 */
	private void deleteOldFile(File directory)
	{
		File[] list = directory.listFiles();
		if(list != null && list.length > 7)
		{
			File delFile = list[0];
			
			for(File file : list )
			{
				if(compareFile(file.getName(), delFile.getName()))
					delFile = file;
			}
			
			delFile.delete();
		}
	}
	
	/**
	 * Strips the last 4 characters (".log") from both names and parses them, returning true only
	 * when newName's date is earlier. If either name cannot be parsed, returns true unless newName
	 * has at least 14 characters, the length of "yyyy-MM-dd.log".
	 */
	private boolean compareFile(String newName, String minName)
	{
		boolean result = true;
		
		try
		{
			Date newDate = sourceFormat.parse(newName.substring(0, newName.length()-4));
			Date oldestDate = sourceFormat.parse(minName.substring(0, minName.length()-4));
			
			if(newDate.compareTo(oldestDate) >= 0)
				result = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(newName.length() >= 14)
				result = false;
		}
		
		return result;
	}
}
