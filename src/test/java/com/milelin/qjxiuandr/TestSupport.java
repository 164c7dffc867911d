package com.milelin.qjxiuandr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.stub.StubServer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: all tests run in one sandbox, so the app's process-wide singletons are
 * cleared before each test, as a new process would have them.
 */
public class TestSupport {

    public static void resetProcessState() {
        setStatic(AppData.class, "appdata", null);
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(Picasso.class, "singleton", null);
        try {
            // FileProvider keeps its roots per authority, but each test has its own app dirs
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // a device with its storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startStubServer();
        createProviders();
    }

    /**
     * Android creates the manifest's providers when the process starts; Robolectric creates none.
     * FileProvider needs no instance (getUriForFile reads the manifest); Picasso.get() needs its provider's context.
     */
    public static void createProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.milelin.qjxiuandr.com.squareup.picasso");
    }

    /**
     * A fresh backend stand-in, with the app pointed at it.
     */
    public static void startStubServer() {
        try {
            StubServer.start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("qjx.apiHost", StubServer.baseUrl());
        System.setProperty("qjx.mobileHost", StubServer.baseUrl());
    }

    static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until done is true: network answers arrive through it.
     */
    public static void idleUntil(BooleanSupplier done, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
