/*
 * Tests the NativeDropBoxAgent service under Robolectric. Each test writes files into the
 * dropbox-add directory, starts the service, and checks what reaches DropBoxManager.addFile
 * through a recording shadow. Before each test the directory and the shared record are cleared.
 * Each test then polls until the directory is empty, so the service has to delete every file it
 * reads, whether it adds it or drops it. A file name holds the tag and the flags split at a colon,
 * and each file's last-modified time sets the order the test expects.
 */
package com.motorola.android.nativedropboxagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.DropBoxManager;
import android.os.FileObserver;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeDropBoxAgentTest.RecordingDropBoxManager.class)
public class NativeDropBoxAgentTest {
    private static final File DIR = new File("/data/system/dropbox-add");
    /**
     * Filled by the shadow's addFile, which may run on the service's thread while the test thread
     * reads it; a copy-on-write list lets both touch it without locking.
     */
    private static final List<String> sAdded = new CopyOnWriteArrayList<String>();

    //
    // Plays the platform DropBox's part, no more: Robolectric's DropBoxManager drops addFile
    // without a trace, so this records the tag, the flags and the file's content instead.
    //
    @Implements(DropBoxManager.class)
    public static class RecordingDropBoxManager {
        @Implementation
        protected void addFile(String tag, File file, int flags) throws Exception {
            // Each entry reads "tag flags content", so file native_op:3 holding "middle" is
            // recorded as "native_op 3 middle".
            sAdded.add(tag + " " + flags + " " + new String(Files.readAllBytes(file.toPath())));
        }
    }

    @Before
    public void setUp() {
        DIR.mkdirs();
        // Clears files left by an earlier test, so the emptiness check and the recorded order
        // cover only this test's files.
        for (File file : DIR.listFiles()) {
            file.delete();
        }
        sAdded.clear();
    }

    @Test
    public void startupAddsExistingFilesOldestFirstAndDeletesThem() throws Exception {
        // Names and write order differ from time order, so the expected list proves sorting by
        // last-modified time (1000, 2000, 3000) and not by name or by write order.
        write("a_op:1", "newest", 3000);
        write("b_op:2", "oldest", 1000);
        write("native_op:3", "middle", 2000);

        startService();

        waitUntilEmpty();
        assertEquals(Arrays.asList("b_op 2 oldest", "native_op 3 middle", "a_op 1 newest"), sAdded);
    }

    @Test
    public void repeatedStartsShareOneThreadThatDestroyEnds() throws Exception {
        int before = handlerThreads();
        ServiceController<NativeDropBoxAgent> controller = startService();
        // A second start (id 2) must reuse the existing thread, so the count rises by exactly one.
        controller.startCommand(0, 2);
        assertEquals(before + 1, handlerThreads());

        controller.destroy();
        // Polls up to 100 times at 50 ms, about five seconds, because the thread may end only
        // after destroy returns.
        for (int i = 0; i < 100 && handlerThreads() > before; i++) {
            Thread.sleep(50);
        }
        assertEquals(before, handlerThreads());
    }

    @Test
    public void closedFileIsAddedAndDeleted() throws Exception {
        NativeDropBoxAgent service = startService().get();
        write("native_op:2", "arrived", 1000);

        // Robolectric's FileObserver never reports CLOSE_WRITE: this plays the kernel's part.
        Field field = NativeDropBoxAgent.class.getDeclaredField("mToDropBoxFileObserver");
        field.setAccessible(true);
        ((FileObserver) field.get(service)).onEvent(FileObserver.CLOSE_WRITE, "native_op:2");

        waitUntilEmpty();
        assertEquals(Arrays.asList("native_op 2 arrived"), sAdded);
    }

    @Test
    public void nameRulesGiveFlagsOrDropTheFile() throws Exception {
        // Only "plain" is recorded, with flags 0 because its name has no colon. The empty tag and
        // the non-numeric flags leave no record, yet those files must still be deleted.
        write("plain", "no flags", 1000);
        write(":2", "empty tag", 2000);
        write("bad:x", "bad flags", 3000);

        startService();

        waitUntilEmpty();
        assertEquals(Arrays.asList("plain 0 no flags"), sAdded);
    }

    private static void write(String name, String content, long lastModified) throws Exception {
        File file = new File(DIR, name);
        Files.write(file.toPath(), content.getBytes());
        file.setLastModified(lastModified);
    }

    private static ServiceController<NativeDropBoxAgent> startService() {
        return Robolectric.buildService(NativeDropBoxAgent.class).create().startCommand(0, 1);
    }

    private static int handlerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are counted by the name of the service's handler thread.
            if (thread.isAlive() && thread.getName().equals("NativeDropBoxAgent")) {
                count++;
            }
        }
        return count;
    }

    private static void waitUntilEmpty() throws InterruptedException {
        // The same five-second poll; if files remain, the failure message lists them.
        for (int i = 0; i < 100 && DIR.list().length > 0; i++) {
            Thread.sleep(50);
        }
        assertTrue("files left: " + Arrays.toString(DIR.list()), DIR.list().length == 0);
    }
}
