/*
 * Shared setup for the plug-in's Robolectric tests. It starts ShopServer on the port of the
 * fz_server_domain_ssl string, clears the server's stored data, and sets the static instance field
 * of three manager singletons to null by reflection. initShop and waitFor let a test go on only
 * after work that runs on background threads and posts back to the main looper has finished.
 */
package com.bratero.shop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bratero.shop.manager.FZCartManager;
import com.bratero.shop.manager.FZResourceManager;
import com.bratero.shop.manager.FZShopManager;
import com.bratero.shop.server.ShopServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the plug-in's tests share: the shop server stand-in on the port that fz_server_domain_ssl
 * names, a fresh plug-in state, and waiting for the plug-in's background work.
 */
public class ShopTestSupport {

    /**
     * These are the store identifier and token the server accepts; other values get its error
     * reply, as anUnknownStoreShowsTheServersErrorOnTheHost shows.
     */
    public static final String STORE = "demo-store";
    public static final String TOKEN = "demo-token";

    /** Starts the stand-in (once), forgets what earlier tests stored, and resets the plug-in. */
    public static void startServer() throws IOException {
        // The app's requests reach this port because both take it from the same string resource.
        ShopServer.start(serverPort());
        ShopServer.reset();
        // This relies on each manager keeping its singleton in a static field named instance; any
        // other name makes setStatic throw AssertionError.
        for (Class<?> singleton : new Class<?>[] { FZResourceManager.class, FZShopManager.class, FZCartManager.class }) {
            setStatic(singleton, "instance", null);
        }
    }

    /** A shop that host initialises with the demo store, once the server has answered. */
    public static BrateroShop initShop(Activity host) {
        BrateroShop shop = new BrateroShop();
        shop.initWithStoreIdentifier(host, STORE, TOKEN);
        // The call fails the test after waitFor's timeout if the shop never finishes initializing.
        waitFor("the shop", () -> shop.isShopInitialized());
        return shop;
    }

    public static int serverPort() throws IOException {
        // URL.getPort returns -1 when the string names no explicit port, so the resource must
        // carry one.
        return new URL(RuntimeEnvironment.getApplication().getString(R.string.fz_server_domain_ssl)).getPort();
    }

    /** The stand-in's URL of path, as the host app would give it. */
    public static String serverUrl(String path) {
        // This is plain concatenation, so the resource must end with a slash and path must not
        // start with one.
        return RuntimeEnvironment.getApplication().getString(R.string.fz_server_domain_ssl) + path;
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            // getDeclaredField finds only fields declared on type itself, not inherited ones.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so callers need not declare checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the UI thread, its clock going forward, until condition holds: the plug-in's calls run
     * on real background threads and answer on the UI thread.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The budget is 15 s of real time. Each pass moves the looper's clock 50 ms ahead so
        // posted delays expire, and then sleeps 10 ms so background threads can run.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws, so a condition that never holds ends the test here.
        fail("Timed out waiting for " + what);
    }
}
