package com.bratero.shop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bratero.shop.ShopTestSupport;
import com.bratero.shop.manager.FZFileManager;
import com.bratero.shop.server.ShopServer;
import com.bratero.shop.utils.ui.FZImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FZImageCacheTest {

    private static FZImage load(String url) {
        FZImage image = new FZImage(RuntimeEnvironment.getApplication());
        FZImageCache task = new FZImageCache(image, url);
        task.execute();
        ShopTestSupport.waitFor("the image", () -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        return image;
    }

    @Test
    public void aFetchedImageIsServedFromTheCacheUntilCleared() throws Exception {
        ShopTestSupport.startServer();
        FZImageCache.clear();
        String url = ShopTestSupport.serverUrl("files/rocket.png");

        assertTrue(load(url).isLoaded());
        File cached = new File(FZFileManager.getCacheFolderPath(), "rocket.png");
        assertEquals(cached, FZImageCache.getImageFromCache(url));

        ShopServer.stop();
        try {
            assertTrue(load(url).isLoaded());

            FZImageCache.clear();
            assertFalse(cached.exists());
            assertFalse(load(url).isLoaded());
            // A failed load leaves no entry behind.
            assertNull(FZImageCache.getImageFromCache(url));
        } finally {
            ShopServer.start(ShopTestSupport.serverPort());
        }
    }
}
