/*
 * Stand-in for the handheld's barcode scanner SDK (Honeywell AIDC), not the real library.
 * The real SDK is not available to this build; this file keeps only the members the app calls.
 */
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;

/**
 * Entry point of the scanner SDK. There is no scanner service here: {@link #create} hands back a
 * manager on the main thread, as the real SDK does once it has bound to its service, and the
 * readers it makes have no hardware behind them.
 */
public final class AidcManager {

    /** Called once the manager is ready. */
    public interface CreatedCallback {
        void onCreated(AidcManager aidcManager);
    }

    private AidcManager() {
    }

    /**
     * Creates the manager and delivers it to the callback on the context's main thread (the real
     * SDK answers asynchronously, after binding to its service).
     */
    public static void create(Context context, final CreatedCallback callback) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCreated(new AidcManager());
            }
        });
    }

    /** Returns a new reader of the device's (absent) scan engine. */
    public BarcodeReader createBarcodeReader() {
        return new BarcodeReader();
    }
}
