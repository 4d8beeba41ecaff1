/*
 * Stand-in for Settings' Xiaomi account utilities, one per application. init starts the account
 * thread (mXiaomiAccountThread) and subscribes a listener; init and resume read the signed-in
 * account (type com.xiaomi) on that thread: its nickname and the picture file named in its
 * AccountManager user data (acc_user_name, acc_avatar_file_name). The answer is kept and every
 * listener in mListerList told through onXiaomiAccountUpdate on the main thread. destroy stops the
 * thread and forgets the answer; an answer from a stopped thread is dropped.
 */
package com.android.settings.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class XiaomiAccountUtils {
    private static final String ACCOUNT_TYPE = "com.xiaomi";
    private static final String USER_NAME = "acc_user_name";
    private static final String AVATAR_FILE = "acc_avatar_file_name";

    /** Told when the utilities have read the account again. */
    public interface UpdateAccountListener {
        void onXiaomiAccountUpdate();
    }

    private static XiaomiAccountUtils sInstance;

    private final Context mContext;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    final List<UpdateAccountListener> mListerList = new ArrayList<>();
    /** Reads the account; null until init and after destroy. */
    HandlerThread mXiaomiAccountThread;
    private String mName;
    private Bitmap mAvatar;

    private XiaomiAccountUtils(Context context) {
        mContext = context;
    }

    /** The utilities of this context's application; another application gets its own. */
    public static synchronized XiaomiAccountUtils getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) sInstance = new XiaomiAccountUtils(app);
        return sInstance;
    }

    /** Starts the account thread, subscribes the listener and reads the account. */
    public void init(UpdateAccountListener listener) {
        registerAccountChangeLister(listener);
        if (mXiaomiAccountThread == null) {
            mXiaomiAccountThread = new HandlerThread("XiaomiAccount");
            mXiaomiAccountThread.start();
        }
        load();
    }

    public void registerAccountChangeLister(UpdateAccountListener listener) {
        if (!mListerList.contains(listener)) mListerList.add(listener);
    }

    public void unRegisterAccountChangeLister(UpdateAccountListener listener) {
        mListerList.remove(listener);
    }

    /** Reads the account again (the listener comes back to the screen). */
    public void resume(UpdateAccountListener listener) {
        load();
    }

    /** Unsubscribes the listener, stops the thread and forgets the account. */
    public void destroy(UpdateAccountListener listener) {
        unRegisterAccountChangeLister(listener);
        if (mXiaomiAccountThread != null) mXiaomiAccountThread.quitSafely();
        mXiaomiAccountThread = null;
        mName = null;
        mAvatar = null;
    }

    /** The nickname of the signed-in account, null until read or when it has none. */
    public String getXiaoAccountName() {
        return mName;
    }

    /** The picture of the signed-in account, null until read or when it has none. */
    public Bitmap getXiaomiAccountAvatar() {
        return mAvatar;
    }

    private void load() {
        final HandlerThread thread = mXiaomiAccountThread;
        if (thread == null) return;
        new Handler(thread.getLooper()).post(() -> {
            AccountManager accounts = AccountManager.get(mContext);
            Account[] signedIn = accounts.getAccountsByType(ACCOUNT_TYPE);
            String name = null;
            Bitmap avatar = null;
            if (signedIn.length > 0) {
                name = accounts.getUserData(signedIn[0], USER_NAME);
                avatar = picture(accounts.getUserData(signedIn[0], AVATAR_FILE));
            }
            final String readName = name;
            final Bitmap readAvatar = avatar;
            mMain.post(() -> {
                if (mXiaomiAccountThread != thread) return;
                mName = readName;
                mAvatar = readAvatar;
                for (UpdateAccountListener listener : new ArrayList<>(mListerList)) listener.onXiaomiAccountUpdate();
            });
        });
    }

    /** The picture in this file, or null without a file or a readable picture. */
    private static Bitmap picture(String file) {
        if (file == null) return null;
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(file));
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            return null;
        }
    }
}
