/*
 * Posts a login through FZWebServicePost to the server's consumer/auth path and records each
 * listener callback in order. A wrong password must give only onError with the server's message;
 * the right one gives onReceive with the body, then onReceiveUI.
 */
package com.bratero.shop.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratero.shop.BrateroShop;
import com.bratero.shop.ShopTestSupport;
import com.bratero.shop.manager.FZShopManager;
import com.bratero.shop.model.FZException;
import com.bratero.shop.model.FZUser;
import com.bratero.shop.server.ShopServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FZWebServicePostTest {

    /**
     * Filled by the listener in call order; each entry names its callback, and receive and error
     * entries also carry their text.
     */
    private final List<String> calls = new ArrayList<String>();

    private final FZWebServiceListener listener = new FZWebServiceListener() {
        @Override
        public void onReceive(String response) {
            calls.add("receive " + response);
        }

        @Override
        public void onReceiveUI(String response) {
            calls.add("receiveUI");
        }

        @Override
        public void onError(FZException ex) {
            calls.add("error " + ex.getMessage());
        }
    };

    @Before
    public void setUp() throws Exception {
        ShopTestSupport.startServer();
        ShopTestSupport.setStatic(BrateroShop.class, "appPackageName", "com.bratero.shop");
        // A shop with id 42 and the account registered just below are set before any post.
        FZShopManager.getInstance().setShop("{\"shop\":{\"id\":42}}");
        ShopServer.addAccount("ann@example.com", "secret");
    }

    private void auth(String password) {
        new FZWebServicePost(RuntimeEnvironment.getApplication(), ShopTestSupport.serverUrl("consumer/auth"))
                .setListener(listener).addUserInfo(new FZUser("ann@example.com").setPassword(password)).execute();
        // Waits until the last entry is not a receive one: onReceive comes before onReceiveUI, so
        // stopping at it would miss the UI call, while an error or receiveUI ends the wait.
        ShopTestSupport.waitFor("the answer", () -> calls.size() >= 1 && !calls.get(calls.size() - 1).startsWith("receive "));
    }

    @Test
    public void anErrorBodyIsAFailure() {
        auth("wrong");

        assertEquals(List.of("error Wrong username or password"), calls);
    }

    @Test
    public void anyOtherBodyGoesToTheWorkerThenTheUIThread() {
        auth("secret");

        assertEquals(2, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("receive {\"id\":"));
        assertEquals("receiveUI", calls.get(1));
    }
}
