/*
 * Drives the size screen under Robolectric against the shop server that ShopTestSupport starts. A
 * host activity opens the product screen, a preview click and Next start the size screen, and
 * helpers then render its model by calling the GL renderer directly, wait for the price wheel and
 * move it. Each helper hands on the object the next step needs, so a test opens the screen,
 * renders, waits for prices and moves the wheel before pressing Next. Private fields of the
 * screen, renderer and wheel are read by reflection, and dialogs are found through Robolectric's
 * record of shown dialogs.
 */
package com.bratero.shop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bratero.shop.BrateroShop;
import com.bratero.shop.R;
import com.bratero.shop.ShopTestSupport;
import com.bratero.shop.example.ExampleHostActivity;
import com.bratero.shop.manager.FZCartManager;
import com.bratero.shop.manager.FZFileManager;
import com.bratero.shop.manager.FZResourceManager;
import com.bratero.shop.manager.FZShopManager;
import com.bratero.shop.model.FZ3DResource;
import com.bratero.shop.model.FZCartLine;
import com.bratero.shop.server.ShopServer;
import com.bratero.shop.utils.opengl.FZ3DObjectHelper;
import com.bratero.shop.utils.ui.FZWheelSelecter;
import com.threed.jpct.TextureManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

/** The size screen in landscape, as the manifest declares it (real text metrics: robolectric.properties). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class FZSizeSelectActivityTest {

    /**
     * Runs before every test, so the server is up before any screen asks for the shop, products or
     * model archives.
     */
    @Before
    public void startServer() throws Exception {
        ShopTestSupport.startServer();
    }

    /** The size screen as the product screen's Next opens it for the product in slot. */
    static FZSizeSelectActivity openSize(String store, String token, int slot) {
        // Robolectric only records the activity that the host's show() starts, so each following
        // screen is built by hand from that recorded intent.
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class,
                new Intent().putExtra(ExampleHostActivity.EXTRA_STORE, store).putExtra(ExampleHostActivity.EXTRA_TOKEN, token))
                .setup().get();
        Intent started = shadowOf(host).getNextStartedActivity();
        shadowOf(host).getNextStartedActivityForResult();
        FZProductSelectActivity products = Robolectric.buildActivity(FZProductSelectActivity.class, started).setup().get();
        // Polled until the shop is initialized and the product screen's progress bar is GONE; only
        // then is a preview clicked.
        ShopTestSupport.waitFor("the products", () -> host.shop.isShopInitialized()
                && products.findViewById(R.id.fz_progressbar).getVisibility() == View.GONE);
        FZProductSelectActivityTest.preview(products, slot).performClick();
        products.findViewById(R.id.fz_next_btn).performClick();
        // The size screen is started for a result, so its intent comes from the for-result record.
        return buildSize(shadowOf(products).getNextStartedActivityForResult().intent);
    }

    /**
     * The size screen built from intent and laid out. On a device its first frame comes before the
     * model's download ends; here the stand-in holds the download until then.
     */
    static FZSizeSelectActivity buildSize(Intent intent) {
        // Setup and the 20 ms idle both run while the ShopServer class lock is held; returning
        // releases it, and the held download can then go on.
        synchronized (ShopServer.class) {
            FZSizeSelectActivity screen = Robolectric.buildActivity(FZSizeSelectActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return screen;
        }
    }

    /** Does the GL thread's part: the renderer that the screen set is told of its surface. */
    static GLSurfaceView.Renderer renderModel(FZSizeSelectActivity screen) throws Exception {
        GLSurfaceView view = screen.findViewById(R.id.fz_surfaceview);
        // GLSurfaceView keeps its renderer in the private mRenderer field, which stays null until
        // setRenderer is called, so the field is read by reflection and polled.
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        ShopTestSupport.waitFor("the renderer", () -> {
            try {
                return field.get(view) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(view);
        // No GL thread runs here, so the three callbacks are called in a device's order with null
        // GL and config objects and a 400 by 560 surface; the renderer has to accept those nulls.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 400, 560);
        renderer.onDrawFrame(null);
        return renderer;
    }

    private static FZWaitDialog waitDialog() {
        // Null when the latest dialog is anything else, so a later alert or intro hides a wait
        // dialog still showing.
        return ShadowDialog.getLatestDialog() instanceof FZWaitDialog ? (FZWaitDialog) ShadowDialog.getLatestDialog() : null;
    }

    /** The first intro dialog shown after the first shown dialogs, or null. */
    private static FZIntroDialog introShownAfter(int shown) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // shown must not exceed the number of shown dialogs, or subList throws; dialogs before
        // that index are skipped.
        for (Dialog dialog : dialogs.subList(shown, dialogs.size())) {
            if (dialog instanceof FZIntroDialog) {
                return (FZIntroDialog) dialog;
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the owner's own runtime class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static FZWheelSelecter pricesShown(FZSizeSelectActivity screen) {
        FZWheelSelecter wheel = screen.findViewById(R.id.fz_size_selecter);
        // Five rows are three prices between the two padding rows the adapter adds, as two prices
        // give four in FZWheelAdapterTest.
        ShopTestSupport.waitFor("the prices", () -> wheel.getAdapter() != null && wheel.getAdapter().getCount() == 5);
        // The screen sets the wheel up half a second after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, wheel.getVisibility());
        return wheel;
    }

    /** Moves the wheel so that its row at position is in the middle. */
    static void moveWheel(FZWheelSelecter wheel, int position) {
        // Adapter row 0 is padding, so price position p is row p + 1, and its top goes 20 px above
        // the wheel's middle. Position 2, for instance, is row 3, the 5.0 cm size.
        wheel.setSelectionFromTop(position + 1, wheel.getHeight() / 2 - 20);
        // Lets the main looper run what the move posted before callers assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The model rendered, its second size (4 cm) chosen, and the cart opened from Next. */
    static FZCartActivity sizeFourInTheCart(FZSizeSelectActivity size) throws Exception {
        renderModel(size);
        FZWheelSelecter wheel = pricesShown(size);
        // The largest size, position 2, is chosen at once; going to it and then to position 1
        // makes the 4 cm choice come from a wheel move.
        moveWheel(wheel, 2);
        moveWheel(wheel, 1);
        size.findViewById(R.id.fz_next_btn).performClick();
        ActivityController<FZCartActivity> controller = Robolectric
                .buildActivity(FZCartActivity.class, shadowOf(size).getNextStartedActivityForResult().intent).setup();
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /** The view shows text whole: on the screen, laid out within its own size. */
    private static void assertShows(FZSizeSelectActivity screen, int id, String text) {
        TextView view = screen.findViewById(id);
        assertEquals(text, view.getText().toString());
        assertTrue(view.isShown());
        Layout layout = view.getLayout();
        assertNotNull("laid out: " + text, layout);
        // Each line must fit the view's width and the layout its height, so no text is cut; the
        // window check keeps both side edges inside the root view.
        for (int line = 0; line < layout.getLineCount(); line++) {
            assertTrue(layout.getLineWidth(line) <= view.getWidth());
        }
        assertTrue(layout.getHeight() <= view.getHeight());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(at[0] >= 0 && at[0] + view.getWidth() <= view.getRootView().getWidth());
    }

    /** The size that the wheel has in its middle, in the size bubble, its dimensions in the price bubble. */
    private static void assertSizeShown(FZSizeSelectActivity screen, String size) {
        // For "5.0" the size bubble reads 5.0, a line break, cm, and the price bubble 5.0cm x
        // 5.0cm x 5.0cm.
        assertShows(screen, R.id.fz_size, size + "\ncm");
        assertShows(screen, R.id.fz_dimensions, size + "cm x " + size + "cm x " + size + "cm");
    }

    /** Brings each size to the wheel's middle in turn; every price stays within the wheel. */
    private static void assertEachSizeReachable(FZSizeSelectActivity screen, FZWheelSelecter wheel, String... sizes) {
        int[] wheelAt = new int[2];
        wheel.getLocationInWindow(wheelAt);
        for (int position = 0; position < sizes.length; position++) {
            moveWheel(wheel, position);
            assertSizeShown(screen, sizes[position]);
            for (int row = 0; row < wheel.getChildCount(); row++) {
                // An empty fz_price2 text is skipped; any other must end at or before the wheel's
                // right edge.
                TextView cents = wheel.getChildAt(row).findViewById(R.id.fz_price2);
                int[] at = new int[2];
                cents.getLocationInWindow(at);
                assertTrue(cents.length() == 0 || at[0] + cents.getWidth() <= wheelAt[0] + wheel.getWidth());
            }
        }
    }

    /** A scroll that stops between the first two sizes, nearer the first, brings that one to the middle. */
    private static void assertSnapsToTheNearerRow(FZSizeSelectActivity screen, FZWheelSelecter wheel) throws Exception {
        moveWheel(wheel, 0);
        // Child indexes count from the first visible row, so subtracting getFirstVisiblePosition
        // finds adapter rows 1 and 2, the 3.0 and 4.0 cm sizes.
        View upper = wheel.getChildAt(1 - wheel.getFirstVisiblePosition());
        View lower = wheel.getChildAt(2 - wheel.getFirstVisiblePosition());
        int upperMiddle = (upper.getTop() + upper.getBottom()) / 2;
        int gap = (lower.getTop() + lower.getBottom()) / 2 - upperMiddle;
        // Stops the wheel's middle 3 px short of halfway between the two rows' middles: with the
        // upper row centered and, say, a 60 px gap, it scrolls 27 px.
        wheel.scrollListBy(upperMiddle - wheel.getHeight() / 2 + gap / 2 - 3);
        ((AbsListView.OnScrollListener) field(wheel, "scrollListener"))
                .onScrollStateChanged(wheel, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The private scroll listener is told by reflection that scrolling stopped, then the
        // looper runs for 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getSelection counts prices, not adapter rows: 0 is the first price, 3.0 cm.
        assertEquals(0, wheel.getSelection());
        assertSizeShown(screen, "3.0");
    }

    @Test
    public void theUserPicksASizeOfTheModelAndGoesToTheCart() throws Exception {
        FZSizeSelectActivity screen = openSize(ShopTestSupport.STORE, ShopTestSupport.TOKEN, 0);
        // The wait ends only when the wait dialog shows the rendering text, not on any other text
        // it holds.
        ShopTestSupport.waitFor("rendering", () -> waitDialog() != null && waitDialog().isShowing()
                && "Rendering the model…".equals(((TextView) waitDialog().findViewById(R.id.fz_wait_info)).getText().toString()));
        FZWaitDialog wait = waitDialog();

        GLSurfaceView.Renderer renderer = renderModel(screen);
        assertFalse(wait.isShowing());
        // A later surface, as after a pause, keeps the scene.
        Object world = field(renderer, "world");
        renderer.onSurfaceChanged(null, 400, 560);
        assertSame(world, field(renderer, "world"));
        // The model's texture is in jPCT's global TextureManager under its file name, and no
        // robot.mtl with the FZ3DObjectHelper.TMP suffix is left in the model folder.
        assertTrue(TextureManager.getInstance().containsTexture("robot_skin.png"));
        assertFalse(new File(FZFileManager.getFolderPath(), "robot/robot.mtl" + FZ3DObjectHelper.TMP).exists());

        // Read from the manifest entry, not the running screen, so it checks the declared
        // orientation that the class's w800dp-h480dp qualifiers mirror.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                screen.getPackageManager().getActivityInfo(screen.getComponentName(), 0).screenOrientation);
        FZWheelSelecter wheel = pricesShown(screen);
        // The largest size is chosen at once.
        assertSizeShown(screen, "5.0");
        // 5.0 is left out here so the hand's X scale can be compared across the 4.0 to 5.0 move
        // below.
        assertEachSizeReachable(screen, wheel, "3.0", "4.0");
        float scale = screen.findViewById(R.id.fz_hand).getScaleX();
        moveWheel(wheel, 2);
        assertSizeShown(screen, "5.0");
        assertTrue(screen.findViewById(R.id.fz_hand).getScaleX() > scale);
        assertSnapsToTheNearerRow(screen, wheel);
        // The framework may lay a wheel out again before it has an adapter.
        FZWheelSelecter bare = new FZWheelSelecter(screen, null);
        // Runs measure and layout with no adapter; the test passes only if neither throws, and a
        // layout request must still be pending after forceLayout.
        bare.measure(0, 0);
        bare.layout(0, 0, 10, 10);
        bare.forceLayout();
        assertTrue(bare.isLayoutRequested());
        moveWheel(wheel, 2);

        screen.findViewById(R.id.fz_next_btn).performClick();

        // The component id varies with size: 203 for 5.0 cm here, 201 for 3.0 cm in the
        // local-model test.
        FZCartLine line = FZCartManager.getCart().get(0);
        assertEquals(203, line.getCompId());
        assertEquals(35.0, line.getUnitPrice(), 0);
        assertEquals("Robot", line.getLabel());
        assertEquals("Robot, size 5.0 cm", line.getDescription());
        assertEquals("robot.zip", line.getArchiveFile());
        assertTrue(new File(line.getArchivePathFile()).isFile());
        assertEquals(ShopTestSupport.serverUrl("files/robot.png"), line.getImgPreview());
        ShadowActivity.IntentForResult cart = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FZCartActivity.class.getName(), cart.intent.getComponent().getClassName());
        // The cart is started with request code 666, and the size screen finishes at the same
        // time.
        assertEquals(666, cart.requestCode);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aLocalModelIsSetUpOnTheWheelAsSoonAsItIsCopied() throws Exception {
        // The archive is fetched into a temporary file so the shop's resource has a local path;
        // only the preview stays a URL.
        File archive = File.createTempFile("robot", ".zip");
        try (InputStream in = new URL(ShopTestSupport.serverUrl("files/robot.zip")).openStream()) {
            Files.copy(in, archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BrateroShop shop = ShopTestSupport.initShop(host);
        shop.setResources(List.of(new FZ3DResource("Robot", archive.getPath(), ShopTestSupport.serverUrl("files/robot.png"))));
        shop.show();
        // A single product: the product screen opens its size at once.
        FZProductSelectActivity products = Robolectric
                .buildActivity(FZProductSelectActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        FZSizeSelectActivity screen = Robolectric
                .buildActivity(FZSizeSelectActivity.class, shadowOf(products).getNextStartedActivityForResult().intent).setup().get();
        renderModel(screen);

        FZWheelSelecter wheel = pricesShown(screen);
        assertSizeShown(screen, "5.0");
        // Unlike the remote case, 5.0 is also reached by a wheel move; position 0 then picks 3.0
        // cm.
        assertEachSizeReachable(screen, wheel, "3.0", "4.0", "5.0");
        moveWheel(wheel, 0);
        screen.findViewById(R.id.fz_next_btn).performClick();

        FZCartLine line = FZCartManager.getCart().get(0);
        assertEquals(201, line.getCompId());
        assertEquals("Robot, size 3.0 cm", line.getDescription());
    }

    @Test
    public void leavingBeforeThePricesComeDropsThem() throws Exception {
        FZSizeSelectActivity screen = openSize(ShopTestSupport.STORE, ShopTestSupport.TOKEN, 0);
        // Finished before the prices arrive; join gives the private modelLoader thread up to 20 s
        // and does not fail if it still runs after that.
        screen.finish();
        ((Thread) field(screen, "modelLoader")).join(20000);
        // After the idle the adapter exists but holds no rows, not even the two padding ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(0, ((FZWheelSelecter) screen.findViewById(R.id.fz_size_selecter)).getAdapter().getCount());
    }

    @Test
    public void touchesTurnTheModelWhichSpinsAgainFiveSecondsAfterTheFingerLifts() throws Exception {
        FZSizeSelectActivity screen = openSize(ShopTestSupport.STORE, ShopTestSupport.TOKEN, 1);
        Object renderer = renderModel(screen);

        // Down at (100, 100), then move to (150, 80): 50 px right gives touchDeltaX -0.5 and 20 px
        // up gives touchDeltaY 0.2, each the negated movement over 100.
        screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        screen.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 80, 0));
        assertEquals(true, field(renderer, "objectTouched"));
        assertEquals(-0.5f, (Float) field(renderer, "touchDeltaX"), 1e-6);
        assertEquals(0.2f, (Float) field(renderer, "touchDeltaY"), 1e-6);

        // Lifting clears touchDeltaX at once, but objectTouched stays true at 4.9 s and is false
        // by 5.1 s.
        screen.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 80, 0));
        assertEquals(0f, (Float) field(renderer, "touchDeltaX"), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(true, field(renderer, "objectTouched"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(false, field(renderer, "objectTouched"));
    }

    @Test
    public void aPreprodShopSaysSoAndInfoOpensTheIntroWithoutButtons() {
        FZSizeSelectActivity screen = openSize("preprod-store", "preprod-token", 2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fz_preprod).getVisibility());

        // The product screen showed its own intro: this waits for the one that Info opens.
        int shown = ShadowDialog.getShownDialogs().size();
        screen.findViewById(R.id.fz_btn_info).performClick();
        ShopTestSupport.waitFor("the intro", () -> introShownAfter(shown) != null);

        FZIntroDialog intro = introShownAfter(shown);
        assertTrue(intro.isShowing());
        assertEquals(View.GONE, intro.findViewById(R.id.fz_ok).getVisibility());
    }

    @Test
    public void aModelThatFailsToDownloadShowsItsErrorWhoseOkClosesTheScreen() {
        // Sets up by hand what the host flow otherwise gives: the static appPackageName, a shop
        // with one 3D component with empty componentComputed, and a selected resource whose
        // archive is ghost.zip on the server.
        ShopTestSupport.setStatic(BrateroShop.class, "appPackageName", "com.bratero.shop");
        FZShopManager.getInstance().setShop("{\"shop\":{\"id\":42,\"components\":[{\"is3DObject\":true,\"componentComputed\":[]}]}}");
        FZResourceManager.getInstance().loadLocalResources(List.of(new FZ3DResource("Ghost",
                ShopTestSupport.serverUrl("files/ghost.zip"), ShopTestSupport.serverUrl("files/ghost.png"))));
        FZResourceManager.getInstance().setSelectedresource(FZResourceManager.getInstance().getResources().get(0));
        FZSizeSelectActivity screen = Robolectric.buildActivity(FZSizeSelectActivity.class).setup().get();

        // Clicking the alert's positive button and then idling the looper lets its handler finish
        // the screen.
        ShopTestSupport.waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(screen.getString(R.string.fz_alert_msg_errorModelLoad),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutResourcesOrShopTheScreenClosesAtOnceAndBackClearsThePayment() {
        ShopTestSupport.setStatic(BrateroShop.class, "appPackageName", "com.bratero.shop");
        FZResourceManager.getInstance().loadLocalResources(List.of(new FZ3DResource("Vase", "vase.zip", "vase.png")));
        // Only resources are loaded in this test, no shop is set, and setup alone leaves the
        // screen finishing.
        assertTrue(Robolectric.buildActivity(FZSizeSelectActivity.class).setup().get().isFinishing());

        FZSizeSelectActivity screen = openSize(ShopTestSupport.STORE, ShopTestSupport.TOKEN, 0);
        // The public static LOAD_PAYMENT flag is set to true so the assertion below shows that
        // back reset it.
        FZProductSelectActivity.LOAD_PAYMENT = true;
        screen.onBackPressed();

        assertFalse(FZProductSelectActivity.LOAD_PAYMENT);
        assertTrue(screen.isFinishing());
    }
}
