/*
 * Appends text lines and exception stack traces to one log file per day in a folder on external
 * storage, and keeps that folder near seven files. Both append methods follow one path: make the
 * folder, build the day's file name with sourceFormat, rebuild that name with fixDayString if it
 * isn't 10 characters, create the file, prune the oldest file, then append. getInstance hands out
 * one lazily created Logger whose formatter every call reuses.
 */
package tordevik.com.android.services;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Logger {

    private SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd");
    private boolean print = true;
    private static Logger INSTANCE;

    private Logger() {
    }

    public static Logger getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Logger();
        }
        return INSTANCE;
    }

    public void appendLog(String text) {
        File sdCard = Environment.getExternalStorageDirectory();
        File directory = new File(sdCard.getAbsolutePath() + "/.Tordevik/BLE_TordeVik_Logs/");
        if (!directory.exists()) {
            directory.mkdirs();
        }

        Calendar cal = Calendar.getInstance();
        java.util.Date date = cal.getTime();
        String day = sourceFormat.format(date);
        // A yyyy-MM-dd string is 10 characters; any other length is rebuilt so the file name keeps
        // that shape.
        if (day.length() != 10) {
            day = fixDayString(day);
        }

        File logFile = new File(directory, day + "-bg.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Pruning runs after today's file exists, so that file counts toward the limit.
        deleteOldFile(directory);

        String timestamp = Calendar.getInstance().getTime().toString();
        // The true flag opens the file for appending, and try-with-resources closes the writer
        // even when a write throws.
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            buf.append(timestamp + "\t" + text);
            buf.newLine();
            buf.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects three dash-separated parts. The year keeps its last four characters, and month and
     * day each keep their last two or gain a leading 0 when a single character, so a month part of
     * 5 becomes 05 and a day part of 123 becomes 23.
     */
    private String fixDayString(String day) {
        String[] splits = day.split("-");
        String result = "";

        if (splits[0].length() > 4) {
            result += splits[0].substring(splits[0].length() - 4);
        } else {
            result += splits[0];
        }

        if (splits[1].length() > 2) {
            result += "-" + splits[1].substring(splits[1].length() - 2);
        } else if (splits[1].length() < 2) {
            result += "-0" + splits[1];
        } else {
            result += "-" + splits[1];
        }
        if (splits[2].length() > 2) {
            result += "-" + splits[2].substring(splits[2].length() - 2);
        } else if (splits[2].length() < 2) {
            result += "-0" + splits[2];
        } else {
            result += "-" + splits[2];
        }

        return result;
    }

    public void appendStackTrace(Exception e) {
        File sdCard = Environment.getExternalStorageDirectory();
        File directory = new File(sdCard.getAbsolutePath() + "/.Tordevik/BLE_TordeVik_Logs/");
        if (!directory.exists()) {
            directory.mkdirs();
        }

        Calendar cal = Calendar.getInstance();
        java.util.Date date = cal.getTime();
        String day = sourceFormat.format(date);

        if (day.length() != 10) {
            day = fixDayString(day);
        }

        File logFile = new File(directory, day + "-bg.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        deleteOldFile(directory);

        // Writes a banner, the exception text, then one "at" line per frame, each tab-indented;
        // unlike appendLog, it adds no timestamp.
        StackTraceElement[] elements = e.getStackTrace();
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            buf.append("\t***************Exception******************");
            buf.newLine();
            buf.append("\t" + e.toString());
            buf.newLine();
            for (int i = 0; i < elements.length; i++) {
                buf.append("\tat ");
                buf.append(elements[i].toString());
                buf.newLine();

            }
            buf.flush();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void deleteOldFile(File directory) {
        File[] list = directory.listFiles();
        // With more than seven entries, each call deletes one entry: the one whose name gives the
        // earliest date. Every entry in the folder counts, not only log files.
        if (list != null && list.length > 7) {
            File delFile = list[0];
            for (File file : list) {
                if (compareFile(file.getName(), delFile.getName())) {
                    delFile = file;
                }
            }
            delFile.delete();
        }
    }

    // Names are "<yyyy-MM-dd>-bg.txt"; the last 7 characters are the suffix.
    private boolean compareFile(String newName, String minName) {
        // Answers true only when newName's date is strictly earlier than minName's; a name that
        // fails to parse returns false, so it never replaces the current candidate.
        try {
            Date newDate = sourceFormat.parse(newName.substring(0, newName.length() - 7));
            Date oldestDate = sourceFormat.parse(minName.substring(0, minName.length() - 7));
            return newDate.compareTo(oldestDate) < 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
