/*
 * Moves files dropped into a watched directory into the system DropBox, one at a time on a single
 * background handler thread. Each start arms a FileObserver and launches a one-off thread that
 * scans the directory. Both hand readable files to sendFileToHandler, which queues them on
 * mHandler, the state they share. The handler thread runs processFile, which parses the tag and
 * flags from the name, calls addFileToDropBox, then deletes the file whether or not the add
 * succeeded. mHandler is created first because both the observer and the scan use it.
 */
package com.motorola.android.nativedropboxagent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.DropBoxManager;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

//
// This service adds files written under /data/system/dropbox-add to the
// DropBox. It creates a FileObserver to watch the directory for new files
// (CLOSE_WRITE and MOVED_TO), and also processes any files that are already
// present in the directory, oldest first. Each file is deleted once handled.
//
// Files put in the directory must be named "sometag<:optional flags>" so that
// the name can be split into its two parts/arguments for DropBoxManager's
// addFile() call. An example filename should be similar to "native_op:2".
//
public class NativeDropBoxAgent extends Service {
    private static final String TAG = NativeDropBoxAgent.class.getSimpleName();
    private static final File TODROPBOX_DIR = new File("/data/system/dropbox-add");
    private ToDropBoxFileObserver mToDropBoxFileObserver = new ToDropBoxFileObserver();
    private Handler mHandler;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later starts reuse the thread of the first one; onDestroy quits it.
        if (mHandler == null) {
            HandlerThread handlerThread = new HandlerThread(NativeDropBoxAgent.class.getSimpleName());
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper()) {
                @Override public void handleMessage(Message msg) {
                   processFile((File)msg.obj);
                }
            };
        }

        // Armed before the scan so a file written during the scan is still seen; a file both
        // listed and reported is queued twice, and the second processFile finds it gone and only
        // logs a warning.
        mToDropBoxFileObserver.startWatching();

        new Thread() {
             @Override public void run() {
                 processExistingFiles();
             }
        }.start();

        // START_STICKY asks the system to restart the service if its process is killed, which
        // repeats this setup and the scan.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        mToDropBoxFileObserver.stopWatching();
        if (mHandler != null) {
            // quitSafely lets messages already due finish before the looper stops; files left
            // unhandled stay on disk for the next start's scan.
            mHandler.getLooper().quitSafely();
        }
    }

    private void processExistingFiles() {
        File[] files = TODROPBOX_DIR.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                 @Override
                 public int compare(File f1, File f2) {
                     return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                 }
            });
            for (File file : files) {
                if (file.canRead()) {
                    sendFileToHandler(file);
                } else {
                    Log.w(TAG, "Ignoring unreadable " + file.getPath());
                }
            }
        }
    }

    private void processFile(File file) {
        if (!file.exists()) {
            Log.w(TAG, "Ignoring nonexistent " + file.getPath());
            return;
        }

        try {
            // "crash:" splits to ["crash"] because split drops trailing empty strings, so flags
            // stay 0; "a:7:x" gives tag a and flags 7, and the rest is ignored.
            String[] tokens = file.getName().split("[:]");

            String tag = tokens[0];
            // ":5" yields an empty first token, so it is rejected here, logged, and the file is
            // still deleted below.
            if (TextUtils.isEmpty(tag)) {
                throw new IllegalArgumentException("<tag> is empty");
            }

            int flags = 0;
            if (tokens.length > 1) {
                String flagsString = tokens[1];
                if (!TextUtils.isEmpty(flagsString)) {
                    try {
                        // Non-numeric text or a value beyond int range, such as "99999999999",
                        // throws here and is rethrown so the outer catch logs it.
                        flags = Integer.valueOf(flagsString);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("<flags> not a valid int: " + flagsString);
                    }
                }
            }

            addFileToDropBox(file, tag, flags);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Couldn't process " + file.getPath() + " due to " + e.toString());
        }

        // Runs after parse or add failures too, so a badly named file is not retried on every
        // start.
        try {
           if (!file.delete()) {
               throw new IllegalStateException("file.delete() failed");
           }
        } catch (Exception e) {
           Log.e(TAG, "Couldn't remove " + file.getPath() + " due to " + e.toString());
        }
    }

    private void addFileToDropBox(File file, String tag, int flags) {
        Log.i(TAG, "Adding " + file.getPath() + " to DropBox;"
            + " tag=" + tag
            + ", flags=" + flags);
        try {
            DropBoxManager dropBoxManager = (DropBoxManager)getSystemService(Context.DROPBOX_SERVICE);
            if (dropBoxManager == null) {
                throw new IllegalStateException("DropBoxManager doesn't exist");
            }
            // Failures here are logged, not thrown, so processFile still deletes the file.
            dropBoxManager.addFile(tag, file, flags);
        } catch (Exception e) {
           Log.e(TAG, "Couldn't add " + file.getPath() + " to DropBox due to " + e.toString());
        }
    }

    private void sendFileToHandler(File file) {
        // Messages run one at a time, in send order, on the handler thread, so DropBox adds never
        // overlap.
        Message msg = mHandler.obtainMessage();
        msg.obj = file;
        mHandler.sendMessage(msg);
    }

    private class ToDropBoxFileObserver extends FileObserver {
        public ToDropBoxFileObserver() {
            super(TODROPBOX_DIR.getPath(), FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);
        }

        @Override
        public void onEvent(int event, String fileName) {
            if (fileName != null) {
                // Event names are relative to the watched directory, so the full path is rebuilt
                // here.
                File file = new File(TODROPBOX_DIR.getPath() + File.separator + fileName);
                if (file.canRead()) {
                    sendFileToHandler(file);
                } else {
                    Log.w(TAG, "Ignoring unreadable " + file.getPath());
                }
            }
        }
    }
}
