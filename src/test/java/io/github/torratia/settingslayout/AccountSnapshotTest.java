/*
 * Checks AccountSnapshot's saved display name: remember writes it for the bound key, and a fresh
 * select reads it back and applies it once. A different key or a file saved eight days earlier is
 * never applied, and clear removes both file and memory entry. Disk work runs on another thread,
 * so checks poll.
 */
package io.github.torratia.settingslayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountSnapshotTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File file = new File(app.getCacheDir(), "ios_xiaomi_profile_v1");
    private final String ann = AccountSnapshot.key("ann@example.com");
    private final String bob = AccountSnapshot.key("bob@example.com");

    /** Runs the main looper until the condition holds; the disk work is on another thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 tries 10 ms apart, about two seconds, idling the main looper each time so
        // posted results get delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Binds the key as a fresh process would; returns how often a disk entry was applied. */
    private AtomicInteger freshSelect(String key) {
        // Binding an unrelated key first moves the memory slot away, so selecting KEY behaves like
        // the first select in a new process.
        AccountSnapshot.select(app, "other", () -> { });
        AtomicInteger applied = new AtomicInteger();
        AccountSnapshot.select(app, key, applied::incrementAndGet);
        return applied;
    }

    @Before
    public void saveAnn() throws Exception {
        // Clear works asynchronously, so the file must be gone before Ann's entry is saved; then
        // the file's appearance is awaited so every test starts with it on disk.
        AccountSnapshot.clear(app);
        await(() -> !file.exists());
        AccountSnapshot.select(app, ann, () -> { });
        AccountSnapshot.remember(app, ann, "Ann", null);
        await(file::exists);
    }

    @Test
    public void aFreshSelectOfTheSameKeyReadsTheNameBack() throws Exception {
        AtomicInteger applied = freshSelect(ann);
        await(() -> applied.get() == 1);
        assertEquals("Ann", AccountSnapshot.memory(ann).name);
    }

    @Test
    public void anotherKeyOrAWeekOldFileIsRejected() throws Exception {
        AtomicInteger forBob = freshSelect(bob);
        // Reads run in order, so once Ann's entry is applied Bob's read has been answered too.
        AtomicInteger forAnn = freshSelect(ann);
        await(() -> forAnn.get() == 1);
        assertEquals(0, forBob.get());

        // The saved file with its save time set back eight days.
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
            // Byte 4 holds an unsigned 16-bit length n; the save time is the 8-byte value right
            // after those n bytes, at offset 6 + n.
            raw.seek(4);
            raw.seek(6 + raw.readUnsignedShort());
            raw.writeLong(System.currentTimeMillis() - Duration.ofDays(8).toMillis());
        }
        AtomicInteger stale = freshSelect(ann);
        // Nothing should arrive, so rather than awaiting a condition this idles for about 300 ms
        // and then checks that no entry was applied.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, stale.get());
    }

    @Test
    public void clearDeletesTheFile() throws Exception {
        AccountSnapshot.clear(app);
        await(() -> !file.exists());
        // The in-memory entry for Ann goes along with the file.
        assertNull(AccountSnapshot.memory(ann));
        assertFalse(file.exists());
    }
}
