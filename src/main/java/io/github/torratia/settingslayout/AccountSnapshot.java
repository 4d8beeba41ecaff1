/*
 * Callers hash an identity with key(), bind the slot with select(), read the held entry with
 * memory(), feed a fresh name and picture through remember(), and reset everything with clear().
 * These methods share static fields without locking, and the load callback also writes them on the
 * main thread. Disk reads, writes and deletes all queue on one worker, so each runs after every
 * earlier one has finished. The file holds, in order, the magic number, key, save time, name,
 * picture length and PNG bytes.
 */
package io.github.torratia.settingslayout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Single-entry account cache: one display name and optional picture, keyed by
 * a hash of the account identity and kept in the app's cache directory.
 *
 * The picture is stored as PNG bytes within the byte budget; memory holds only
 * the decoded bitmap. All disk work runs on one IO thread, and a loaded entry
 * is applied on the main thread only when the key and revision still match.
 */
final class AccountSnapshot {
    private static final int MAGIC = 1296642825;
    /**
     * Caps the PNG payload twice: write() stores an empty picture if the PNG is larger, and read()
     * rejects a file whose stored length is larger.
     */
    private static final int MAX_BYTES = 192_000;
    /**
     * 7 * 24 * 3,600,000 = 604,800,000 ms, one week; read() rejects older entries.
     */
    private static final long MAX_AGE_MS = 7L * 24 * 3_600_000L;

    /** One saved account: identity key, display name, optional picture. */
    static final class Entry {
        final String key;
        final String name;
        final Bitmap avatar;

        Entry(String key, String name, Bitmap avatar) {
            this.key = key;
            this.name = name;
            this.avatar = avatar;
        }
    }

    /**
     * One worker thread keeps disk operations in the order they were submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * activeKey is the bound slot; loadedKey is the key whose disk read has already started, so
     * select() reads each key once per binding; cached is only ever set for the active key.
     */
    private static String activeKey;
    private static String loadedKey;
    private static Entry cached;
    // The Bitmap last handed to remember(), so the same instance passed again
    // doesn't trigger another write.
    private static Bitmap lastSource;
    // Bumped on every state change; pending disk loads compare against it.
    private static int revision;

    /**
     * A new AtomicFile over the same fixed path in the cache directory is built on every call, so
     * all accounts share a single slot.
     */
    private static AtomicFile file(Context app) {
        return new AtomicFile(new File(app.getCacheDir(), "ios_xiaomi_profile_v1"));
    }

    /** Hashed identity for the snapshot slot, or null for an empty input. */
    static String key(String identity) {
        if (identity == null || identity.isEmpty()) return null;
        try {
            // A fixed prefix is hashed together with the identity, and the 32-byte digest becomes
            // a 44-character Base64 string; any failure returns null, as empty input does.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("miui-settings-profile:" + identity).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** The in-memory entry for key, or null. */
    static Entry memory(String key) {
        // Matching on the key means an entry saved for another account is never returned.
        return key != null && cached != null && key.equals(cached.key) ? cached : null;
    }

    /**
     * Bind the snapshot to key. A different key drops the in-memory entry; a key
     * not yet loaded is read from disk and, if still current, applied and redrawn.
     */
    static void select(Context app, String key, Runnable changed) {
        // A null-safe inequality, true for null versus non-null as well; bumping revision
        // invalidates any load still in flight.
        if (key == null ? activeKey != null : !key.equals(activeKey)) {
            activeKey = key;
            loadedKey = null;
            cached = null;
            lastSource = null;
            revision++;
        }
        // Selecting null, or a key whose read has already started, queues no read.
        if (key == null || key.equals(loadedKey)) return;
        loadedKey = key;
        // Captured so the callback can tell whether clear(), remember() or a key change happened
        // after the read began; in that case the disk copy is discarded.
        final int activation = revision;
        IO.execute(() -> {
            Entry loaded = read(app, key);
            MAIN.post(() -> {
                // A missing or invalid file reads as null and changes nothing; changed runs only
                // when an entry is applied.
                if (loaded != null && key.equals(activeKey)
                        && activation == revision) {
                    cached = loaded;
                    changed.run();
                }
            });
        });
    }

    /** Drop the in-memory entry and delete the saved file. */
    static void clear(Context app) {
        // Already cleared, so nothing is dropped and no delete is queued.
        if (activeKey == null && "".equals(loadedKey)) return;
        activeKey = null;
        // A value other than null lets the check above detect a repeated clear; a hashed key is
        // never empty, so it cannot match.
        loadedKey = "";
        cached = null;
        lastSource = null;
        revision++;
        IO.execute(() -> file(app).delete());
    }

    /**
     * Save newly seen avatar/name. A null bitmap preserves the held entry's
     * avatar; an unchanged name with no new bitmap, or with the same Bitmap
     * instance as last time, is skipped.
     */
    static void remember(Context app, String key, String name, Bitmap avatar) {
        if (key == null || !key.equals(activeKey) || name == null) return;
        Entry previous = memory(key);
        // Example: the held entry has picture P; a call with a null avatar and a new name B saves
        // B with P and sets lastSource to null.
        Bitmap src = avatar != null ? avatar
                : (previous != null ? previous.avatar : null);
        if (previous != null && name.equals(previous.name)
                && (avatar == null || avatar == lastSource)) return;
        Entry snapshot = new Entry(key, name, src);
        cached = snapshot;
        // Records the raw argument rather than src, so a call without a bitmap never counts as
        // having seen one.
        lastSource = avatar;
        revision++;
        IO.execute(() -> write(app, snapshot));
    }

    private static Entry read(Context app, String key) {
        try (DataInputStream in = new DataInputStream(file(app).openRead())) {
            // A wrong magic number or another account's key rejects the whole file.
            if (in.readInt() != MAGIC || !key.equals(in.readUTF())) return null;
            long age = System.currentTimeMillis() - in.readLong();
            if (age < 0L || age > MAX_AGE_MS) return null;
            String name = in.readUTF();
            int size = in.readInt();
            // A name must be 1 to 100 characters, and the size bounds keep the allocation below
            // the byte budget.
            if (name.isEmpty() || name.length() > 100 || size < 0 || size > MAX_BYTES) return null;
            byte[] picture = new byte[size];
            in.readFully(picture);
            // A length of zero means no picture.
            return new Entry(key, name, size == 0
                    ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void write(Context app, Entry entry) {
        AtomicFile target = file(app);
        FileOutputStream raw = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            Bitmap avatar = entry.avatar;
            if (avatar != null && !avatar.isRecycled()) {
                // Example: a 200x300 bitmap gives side 200 and a crop at (0, 50), which is then
                // scaled to 160x160.
                int side = Math.min(avatar.getWidth(), avatar.getHeight());
                if (side > 0) {
                    // Center square crop, scaled down to at most 160px.
                    Bitmap crop = Bitmap.createBitmap(avatar,
                            (avatar.getWidth() - side) / 2, (avatar.getHeight() - side) / 2,
                            side, side);
                    if (side > 160) {
                        crop = Bitmap.createScaledBitmap(crop, 160, 160, true);
                    }
                    crop.compress(Bitmap.CompressFormat.PNG, 100, buffer);
                }
            }
            // An oversized PNG is dropped, but the name is still saved with a picture length of 0.
            byte[] picture = buffer.size() <= MAX_BYTES ? buffer.toByteArray() : new byte[0];
            // AtomicFile replaces the saved file only when finishWrite succeeds.
            raw = target.startWrite();
            DataOutputStream out = new DataOutputStream(raw);
            out.writeInt(MAGIC);
            out.writeUTF(entry.key);
            out.writeLong(System.currentTimeMillis());
            out.writeUTF(entry.name);
            out.writeInt(picture.length);
            out.write(picture);
            out.flush();
            target.finishWrite(raw);
        } catch (Exception ignored) {
            // failWrite discards the partial output, so the previous file stays in place.
            if (raw != null) target.failWrite(raw);
        }
    }
}
