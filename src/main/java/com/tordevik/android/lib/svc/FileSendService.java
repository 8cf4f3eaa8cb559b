/*
 * Uploads saved device data files one at a time through SocketSession when started with a host and
 * port. Each intent gathers the .data files in the deviceData folder, first moving them up from
 * its subfolders. It wraps each file in a FileSender and adds it to a static queue that outlives a
 * single intent and skips files already queued under the same name. The head of the queue sends,
 * and when its upload ends the session listener removes it and starts the next one, so the chain
 * continues from the socket callbacks. A file is deleted after a confirmed upload or a failed
 * login; rejected or failed uploads keep their files.
 */
package com.tordevik.android.lib.svc;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.tordevik.android.lib.ble.util.FileLog;
import com.tordevik.android.lib.ble.util.Streams;
import com.tordevik.android.lib.socketapi.SocketSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;

public class FileSendService extends IntentService
{
    static final String TAG = FileSendService.class.getSimpleName();

    public static final String EXTRA_HOST = "host";
    public static final String EXTRA_PORT = "port";
    public static final String EXTRA_USER_ID = "user_id";

    /**
     * Read and written only under sLock, so callers on other threads see the latest value.
     */
    private static boolean sRunning;
    public static boolean isRunning()
    {
        synchronized(sLock)
        {
            return sRunning;
        }
    }
    static void setRunning(boolean running)
    {
        synchronized(sLock)
        {
            sRunning = running;
        }
    }

    private static final Object sLock = new Object();
    /**
     * Shared by every intent and FileSender; the head is the sender being uploaded, and the
     * listener callbacks remove it before starting the next.
     */
    private static final Queue<FileSender> mSenderQueue = new LinkedList<FileSender>();

    public FileSendService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String host = intent.getStringExtra(EXTRA_HOST);
        // A port of -1 marks a missing extra, and a missing user id falls back to 0.
        int port = intent.getIntExtra(EXTRA_PORT, -1);
        int user_id = intent.getIntExtra(EXTRA_USER_ID, 0);

        if (host != null && port != -1)
        {
            // The flag covers only queuing and starting the first sender; anything the session
            // does in callbacks after go() returns is not covered.
            setRunning(true);
            synchronized (mSenderQueue)
            {
                addFilesToQueue(host, port, user_id);
                if (mSenderQueue.size() > 0)
                {
                    // The head may be a file queued by an earlier intent rather than one just added.
                    FileSender first = mSenderQueue.peek();
                    if (first != null)
                    {
                        Log.d(TAG, "Start sending the first file");
                        first.go();
                    }
                    else
                    {
                        Log.d(TAG, "Still sending the old files");
                    }
                }
            }
            setRunning(false);
        }
        else
        {
            Log.w(TAG, "No host/port specified to send data to.");
        }
    }

    private void addFilesToQueue(String host, int port, int user_id)
    {
        for (File file : getDeviceDataFiles())
        {
            String text = null;
            try
            {
                // The file is read twice: as text to find the Bluetooth id before the first '|',
                // and as raw bytes for the payload. A file without '|' makes substring throw, and
                // one shorter than 18 bytes makes the array size negative; both are caught below
                // and that file is skipped.
                text = Streams.copyAndClose(new FileInputStream(file), new ByteArrayOutputStream()).toString();
                byte[] data = Streams.read(file);
                final int pos = text.indexOf("|");
                String bluetoothId = text.substring(0, pos);

                // The payload is the file from byte 18 on, e.g. a 50-byte file gives a 32-byte
                // buffer.
                final int start = 18;
                final byte[] buf = new byte[data.length - start];
                for (int i = start; i < data.length; i++)
                {
                    buf[i - start] = data[i];
                }

                FileSender fs = new FileSender(file, host, port, user_id, bluetoothId, buf);

                // FileSender equality goes by file name, so a file already queued by an earlier
                // intent is not added again.
                if (!mSenderQueue.contains(fs))
                {
                    mSenderQueue.add(fs);
                    Log.d(TAG, "adding file to " + file.getName() + " to queue" + mSenderQueue);
                }
            }
            catch (Throwable ex)
            {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }

    }
    public File[] getDeviceDataFiles()
    {
        // Files in subfolders are moved up first, so the final listing sees them next to the files
        // already in deviceData.
        final File device_files_in_main_dir = new File(getExternalFilesDir(null), "deviceData");
        File[] subFiles = device_files_in_main_dir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (subFiles == null) subFiles = new File[0];

        for (File files : subFiles)
        {
            File[] movingFiles = files.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return file.isFile() && file.getName().endsWith(".data");
                }
            });

            for (int i = 0; i < movingFiles.length; i++) {
                String fileName = movingFiles[i].getName();
                // If the rename fails, moveFiles only prints the result, so that file stays in its
                // subfolder and is not listed this time.
                moveFiles(movingFiles[i], new File(device_files_in_main_dir, fileName));
            }
        }

        // Sorted by name in descending order, e.g. "b.data" before "a.data", so the queue starts
        // with the highest name.
        File[] returnedArr = device_files_in_main_dir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                return pathname.isFile() && pathname.getName().endsWith(".data");

            }
        });

        if(returnedArr == null)
        {
            returnedArr = new File[0];
        }
        else
        {
            if(returnedArr.length > 1)
            {
                // sort the files by name in descending order
                Arrays.sort(returnedArr, new Comparator<File>()
                {

                    @Override
                    public int compare(File lhs, File rhs)
                    {
                        return rhs.getName().compareTo(lhs.getName());
                    }

                });

            }
        }

        Log.v(TAG, "number of files to send: " + returnedArr.length);
        FileLog.getInstance().appendLog("Total files to be sent "+returnedArr.length);

        return returnedArr;
    }



    /**
     * A failed rename or an exception leaves the source where it was and is only printed.
     */
    public void moveFiles(File source, File dest){
        try{
            if(source.renameTo(dest)){
                System.out.println("File is moved successful!");
            }else{
                System.out.println("File is failed to move!");
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Owns one SocketSession for one file; its listener advances the shared queue when this upload
     * ends.
     */
    class FileSender
    {
        private final SocketSession mSocketSession;
        private final File mFile;
        private final SocketSession.Listener mSessionListener = new SocketSession.Listener()
        {
            // Called before the caller removes the head, so peek() returns the sender still at the
            // head of the queue.
            void deleteFile()
            {
                Log.v(TAG, "delete " + mFile);
                final boolean d = mFile.delete();
                FileSender next;
                synchronized (mSenderQueue)
                {
                    next = mSenderQueue.peek();
                }
                if (!d)
                {
                    Log.e(TAG,"Error in deleting a sent file " + mFile.getName() + " for time " + next.value);
                    FileLog.getInstance().appendLog("Error in deleting a sent file " + mFile.getName() + " for time " + next.value);
                }else{
                    Log.w(TAG,"successfully deleted the sent file  " + mFile.getName() + " for time " + next.value);
                    FileLog.getInstance().appendLog("successfully deleted the sent file " + mFile.getName() + " for time " + next.value);

                }
            }

            // A failed login still deletes the file, so it is not queued again later.
            @Override
            public void onLoginFailed()
            {
                Log.w(TAG, "Login failed.");
                mSocketSession.end();

                deleteFile();

                // Drops the head, then starts the new head if there is one, so only one sender
                // runs at a time.
                synchronized (mSenderQueue)
                {
                    FileSender first = mSenderQueue.remove();
                    if (mSenderQueue.size() > 0)
                    {
                        FileSender next = mSenderQueue.peek();
                        next.go();
                    }
                }
            }
            @Override
            public void onUserInfoFailed()
            {
                Log.w(TAG, "User info failed.");
            }

            @Override
            public void onDataRejected()
            {
                Log.w(TAG, "Data was rejected by the server.");
                FileLog.getInstance().appendLog("Data was rejected by the server");

                // Unlike a confirmed upload or a failed login, the file is kept, so a later intent
                // queues it again.
                mSocketSession.end();

                synchronized (mSenderQueue)
                {
                    FileSender first = mSenderQueue.remove();
                    if (mSenderQueue.size() > 0)
                    {
                        FileSender next = mSenderQueue.peek();
                        next.go();
                    }
                }
            }

            @Override
            public void onError(Throwable ex)
            {
                Log.e(TAG, ex.getMessage(), ex);

                // Any session exception ends this sender the same way and keeps the file for a
                // later run.
                mSocketSession.end();

                synchronized (mSenderQueue)
                {
                    FileSender first = mSenderQueue.remove();
                    if (mSenderQueue.size() > 0)
                    {
                        FileSender next = mSenderQueue.peek();
                        next.go();
                    }
                }
            }

            @Override
            public void onUserInfoSendConfirmed()
            {
                Log.w(TAG, "onUserInfoSendConfirmed");
            }

            @Override
            public void onDataSendConfirmed()
            {
                Log.v(TAG, "onDataSendConfirmed()");
                FileLog.getInstance().appendLog("onDataSendConfirmed()");
                // The session is ended, and the file deleted, before the next sender is started.
                mSocketSession.end();
                deleteFile();

                synchronized (mSenderQueue)
                {
                    FileSender first = mSenderQueue.remove();
                    if (mSenderQueue.size() > 0)
                    {
                        FileSender next = mSenderQueue.peek();
                        next.go();
                    }
                }
            }

            @Override
            public void onDataSendFailed()
            {
                // Only logs; it neither removes this sender nor starts the next one.
                Log.v(TAG, "onDataSendFailed()");
                FileLog.getInstance().appendLog("onDataSendFailed()");
            }

            @Override
            public void onDataSent()
            {
                Log.v(TAG,"onDataSent()");
            }
        };

        /**
         * The first four payload bytes at most, read little-endian and logged as the hour.
         */
        long value = 0;
        FileSender(File file, String host, int port, int user_id, String bluetoothId, byte[] data)
        {
            // The session reports to this sender's own listener, so its callbacks act on this file
            // and on the shared queue.
            mSocketSession = new SocketSession(host, port, mSessionListener);
            mSocketSession.setParams(bluetoothId, data, user_id);
            mFile = file;

            value = 0;
            // Example: a payload starting 0x10 0x0E 0x00 0x00 gives 0x0E10 = 3600; a 2-byte
            // payload uses only those two bytes.
            for (int i = 0; i < Math.min(4, data.length); i++)
            {
                value |= ((long)(0xFF & (data[i] & 0xFF))) << (8 * i); //time-stamp
            }
        }

        void go()
        {
            Log.w(TAG, "Sending file " + mFile.getName() + " for hour " + value);
            FileLog.getInstance().appendLog("Sending file "+mFile.getName()+" for hour "+value);
            mSocketSession.start();
        }

        /**
         * Hash and equality use only the file name, which matches the contains() check in
         * addFilesToQueue.
         */
        @Override
        public int hashCode()
        {
            return mFile.getName().hashCode();
        }

        @Override
        public boolean equals(Object o)
        {
            if (o == null) return false;
            if (!(o instanceof FileSender)) return false;

            FileSender fs = (FileSender) o;
            return mFile.getName().equals(fs.mFile.getName());
        }

        @Override
        public String toString()
        {
            return mFile.getName();
        }
    }


}
