/*
 * Appends timestamped text lines and exception stack traces to one log file per calendar day under
 * the app's files directory. The oldest day-file is removed whenever more than seven exist. Both
 * append methods follow the same steps: create the directory, build the yyyy-MM-dd day name
 * (repaired through fixDayString if it is not ten characters), create the day's file with a device
 * header if it is new, prune via deleteOldFile and isOlderFile, then write in append mode. One
 * shared instance holds the Context and the date formatter.
 */
package com.tordevik.android.lib.ble.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BatteryLogger {
    /**
     * isOlderFile strips exactly these seven characters to recover the date from a file name.
     */
    private static String EXT = "-bt.txt";
    /**
     * Created on the first getInstance call and kept. Later calls return it and ignore their
     * Context argument.
     */
    private static BatteryLogger INSTANCE;
    private Context context;
    /**
     * Produces the ten-character day string. It names the files and, in isOlderFile, parses names
     * back into dates.
     */
    private SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd");
    private boolean print = true;

    private BatteryLogger(Context context) {
        this.context = context;
    }

    public static BatteryLogger getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new BatteryLogger(context);
        }

        return INSTANCE;
    }

    /**
     * Every call repeats directory creation, day naming and pruning, so a new day's file appears
     * on the first log after the date changes. A failure to create the file is only printed. The
     * append below is still attempted, and FileWriter in append mode creates the file if it can.
     */
    public void appendLog(String text) {
        File logDir = new File(context.getFilesDir() + "/TordeVik/Logs/");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        Date currentTime = Calendar.getInstance().getTime();
        String day = sourceFormat.format(currentTime);
        if (day.length() != 10) {
            day = fixDayString(day);
        }

        File logFile = new File(logDir, day + EXT);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
                writeFileIntro(logFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Pruning runs after the day's file exists, so the new file counts toward the limit of
        // seven.
        deleteOldFile(logDir);
        String t = Calendar.getInstance().getTime().toString();
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            // Each entry is the Date.toString() text, a tab, then the message, one per line. The
            // writer is closed at once, so nothing stays buffered between calls.
            buf.append(t + "\t" + text);
            buf.newLine();
            buf.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Written once per new file: model, manufacturer, SDK level and release lines, each prefixed
     * with the same timestamp, then a blank line.
     */
    private void writeFileIntro(File logFile) {
        String t = Calendar.getInstance().getTime().toString();
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            buf.append(t + "\tModel       :" + Build.MODEL + "\n");
            buf.append(t + "\tManufacturer:" + Build.MANUFACTURER + "\n");
            buf.append(t + "\tAndroid SDK :" + Build.VERSION.SDK_INT + "\n");
            buf.append(t + "\tRelease     :" + Build.VERSION.RELEASE + "\n");
            buf.append(t + "\tApp Version :" + appVersionName() + "\n");

            buf.newLine();
            buf.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String appVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Splits on '-' and rebuilds yyyy-MM-dd. A year longer than four characters keeps its last
     * four, and a month or day part keeps its last two characters or gains a leading zero if it
     * has one. For example, parts of 5, 1 and 3 characters become 4, 2 and 2. Expects at least
     * three '-'-separated parts.
     */
    private String fixDayString(String day) {
        // incoming day is invalid format
        //  need to manually build up a yyyy-mm-dd string
        String[] str = day.split("-");
        String year = "";
        String monthDay = "";

        if (str[0].length() > 4) {
            year +=  str[0].substring(str[0].length() - 4);
        } else {
            year += str[0];
        }

        if (str[1].length() > 2) {
            monthDay += year + "-" + str[1].substring(str[1].length() - 2);
        } else if (str[1].length() < 2) {
            monthDay += year + "-0" + str[1];
        } else {
            monthDay += year + "-" + str[1];
        }

        if (str[2].length() > 2) {
            day = monthDay + "-" + str[2].substring(str[2].length() - 2);
        } else if (str[2].length() < 2) {
            day = monthDay + "-0" + str[2];
        } else {
            day = monthDay + "-" + str[2];
        }

        return day;
    }

    /**
     * Follows the same file steps as appendLog. It then writes a banner, the exception's
     * toString() and one tab-indented "at" line per stack frame, without appendLog's timestamp
     * prefix. Causes of the exception are not written.
     */
    public void appendStackTrace(Exception exeption) {
        File logDir = new File(context.getFilesDir() + "/TordeVik/Logs/");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        Date currentTime = Calendar.getInstance().getTime();
        String day = sourceFormat.format(currentTime);
        if (day.length() != 10) {
            day = fixDayString(day);
        }

        File logFile = new File(logDir, day + EXT);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
                writeFileIntro(logFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        deleteOldFile(logDir);
        StackTraceElement[] l = exeption.getStackTrace();
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            buf.append("\t***************Exception******************");
            buf.newLine();
            buf.append("\t" + exeption.toString());
            buf.newLine();

            for (int i = 0; i < l.length; i++) {
                buf.append("\tat ");
                buf.append(l[i].toString());
                buf.newLine();
            }
            buf.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts only names ending in -bt.txt, compared in lower case. Returns without deleting when
     * listFiles gives null or there are seven or fewer. Otherwise it deletes just the single
     * oldest file, so eight files drop to seven, while a larger backlog shrinks by one per log
     * call.
     */
    private void deleteOldFile(File dir) {
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.toLowerCase().endsWith(EXT);
            }
        });
        if (files == null || files.length <= 7) {
            return;
        }
        // listFiles gives no order, so the search starts from the first entry and keeps whichever
        // file compares older.
        File oldest = files[0];
        for (File file : files) {
            if (isOlderFile(file.getName(), oldest.getName())) {
                oldest = file;
            }
        }
        oldest.delete();
    }

    private boolean isOlderFile(String fileName, String other) {
        try {
            // Drops the last seven characters (the suffix) and parses the rest as yyyy-MM-dd.
            // Returns true only when fileName's date is strictly earlier. If either name fails to
            // parse, false is returned, so such a file is picked as oldest only if it is files[0].
            return sourceFormat.parse(fileName.substring(0, fileName.length() - 7)).compareTo(sourceFormat.parse(other.substring(0, other.length() - 7))) < 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
