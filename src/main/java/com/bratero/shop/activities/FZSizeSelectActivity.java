/*
 * Shows a 3D model that the user rotates by touch, next to a wheel of sizes with their prices, and
 * adds the chosen size to the cart. onCreate checks that the resource and shop are ready, wires
 * the wheel and buttons, and starts a ModelLoader thread. That thread downloads or copies the
 * model archive, unpacks it, builds the renderer, gets per-axis scale factors from native code and
 * then builds the size list. Wheel moves update the size texts, and the next button maps the wheel
 * position back to a component id by walking the components in the same order the list was built.
 */
package com.bratero.shop.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratero.shop.adapters.FZWheelAdapter;
import com.bratero.shop.dao.connection.FZOnProgressListener;
import com.bratero.shop.manager.FZCartManager;
import com.bratero.shop.manager.FZFileManager;
import com.bratero.shop.manager.FZResourceManager;
import com.bratero.shop.manager.FZShopManager;
import com.bratero.shop.model.FZ3DResource;
import com.bratero.shop.model.FZCartLine;
import com.bratero.shop.model.FZComponent;
import com.bratero.shop.model.FZComponentComputed;
import com.bratero.shop.model.FZContainer;
import com.bratero.shop.model.FZLocaleInfo;
import com.bratero.shop.model.FZResourceState;
import com.bratero.shop.model.FZSizePrice;
import com.bratero.shop.utils.FZConstants;
import com.bratero.shop.utils.FZLogger;
import com.bratero.shop.utils.FZTools;
import com.bratero.shop.utils.opengl.FZAbstractRenderer;
import com.bratero.shop.utils.opengl.FZRenderer;
import com.bratero.shop.utils.opengl.FZRendererListener;
import com.bratero.shop.utils.ui.FZImageZoom;
import com.bratero.shop.utils.ui.FZTextView;
import com.bratero.shop.utils.ui.FZWheelSelecter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FZSizeSelectActivity extends FZActivity implements FZOnProgressListener, FZRendererListener, FZWheelSelecter.FZWheelListener {

    static {
        // Loaded when the class is initialised; calculateVolume is implemented in this library, so
        // it cannot be called before the load.
        System.loadLibrary("fabjni");
    }

    private static final String LOG_TAG = FZSizeSelectActivity.class.getSimpleName();

    // The renderer.
    private FZAbstractRenderer renderer = null;
    // Associate OpenGL Surface View
    private GLSurfaceView glSurfaceView;

    /**
     * Last touch point, used to turn each ACTION_MOVE into a delta; set to -1 on ACTION_UP.
     */
    private float touchX;
    private float touchY;

    /**
     * Created in onCreate on the UI thread; resetTouchTask is posted to it and removed from it.
     */
    private Handler handler;
    private FZ3DResource model;
    private ModelLoader modelLoader;
    private FZWaitDialog waitDialog;
    private FZWheelSelecter sizeWheel;
    private FZWheelAdapter wheelAdapter;
    private List<FZSizePrice> sizePrices;
    /**
     * Three scale factors from calculateVolume, read through Axis.index; written on the loader
     * thread just before loadSizePrices uses them.
     */
    private float[] axisScales;
    private TextView sizeText  ;
    private TextView priceText;
    private TextView dimensionsText;
    private FZImageZoom imageZoom;
    /**
     * Y dimension of the wheel's current entry, written into the cart line description.
     */
    private double selectedSize;
    // The wheel's setup when the prices came before its init(); init() hands it on.
    private Runnable wheelSetup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView("fz_size_select");
        // Without a loaded resource and a defined shop the screen closes at once, and no field
        // below is set.
        if (_resManager.getState() != FZResourceState.LOADED || !FZShopManager.getInstance().isDefined()) {
            finish();
        } else {
            // Can be null; the loader then never starts and only an error message is shown.
            model = _resManager.getSelectedResource();
            handler = new Handler();
            setTitle(getString("fz_navbar_title_chooseSize"));
            imageZoom = (FZImageZoom)findViewById("fz_hand");
            sizeWheel = (FZWheelSelecter)findViewById("fz_size_selecter");
            wheelAdapter = new FZWheelAdapter(this);
            sizeWheel.setAdapter(wheelAdapter);
            sizeWheel.setListener(this);
            // The wheel is initialised 500 ms after onCreate, on the UI thread. Prices that came
            // sooner are set up after it, once init() has sized the wheel and it is laid out.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // init() must come before wheelSetup runs, because the setup reads the
                            // wheel's size and visibility.
                            sizeWheel.init();
                            if (wheelSetup != null) {
                                sizeWheel.post(wheelSetup);
                            }
                        }
                    });
                }
            }, 500);
            sizeText  = (TextView)findViewById("fz_size");
            priceText = (TextView)findViewById("fz_price");
            dimensionsText = (TextView)findViewById("fz_dimensions");
            setNextButton(new View.OnClickListener() {
                @SuppressLint("DefaultLocale")
                public void onClick(View v) {
                    // Clicks are ignored while the wait dialog is up, that is, while the model is
                    // still loading.
                    if (waitDialog == null || (!waitDialog.isShowing())) {
                        FZContainer shop = FZShopManager.getInstance().getShop();
                        FZLocaleInfo local = new FZLocaleInfo();
                        FZCartLine line = new FZCartLine();
                        // The id comes from the wheel position; getSelectedComponentId returns -1
                        // if the position is past the last entry.
                        line.setCompId(getSelectedComponentId());
                        FZComponentComputed comp = shop.getComponentComputed(line.getCompId());
                        line.setImgPreview(model.getForPreview());
                        line.setLabel(model.get3DModelName());
                        line.setQuantity(1);
                        // The price is looked up in the currency of the current locale, as in
                        // loadSizePrices.
                        line.setUnitPrice(shop.getPrice(comp.getPublicPriceId(),local.getCurrencyCode()));
                        line.setArchiveFile(FZFileManager.getFilename(model.getPath()));
                        line.setArchivePathFile(model.getLocalFolderPath() + line.getArchiveFile());
                        // One decimal in the default locale, e.g. a selectedSize of 12.34 gives
                        // "12.3" followed by the unit label.
                        String desc2 = String.format("%.1f %s", selectedSize, getString("fz_label_cart_line_size_unit"));
                        String desc = getString(getStringId("fz_label_cart_line_description"), model.get3DModelName(), getString("fz_label_size"), desc2);
                        line.setDescription(desc);
                        FZCartManager.getCart().addCartLine(line);
                        // next
                        startActivityForResult(new Intent(FZSizeSelectActivity.this, FZCartActivity.class), REQUEST_CODE);
                        // Closes this screen right after launching the cart, so going back from
                        // the cart does not return here.
                        finish();
                    }
                }
            });

            // Info button
            findViewById("fz_btn_info").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FZIntroDialog.launch(FZSizeSelectActivity.this, true, true);
                }
            });
            // Load model
            if (model != null) {
                // The loader runs off the UI thread and posts every view change through
                // runOnUiThread.
                modelLoader = new ModelLoader();
                modelLoader.start();
            } else {
                FZTools.showMessage(this, getString("fz_alert_msg_errorModelLoad"));
            }
            // Preprod message
            if (!FZShopManager.getInstance().isLive()) {
                findViewById("fz_preprod").setVisibility(View.VISIBLE);
            }
            adjustTextSizeForScreen();
            // Show intro dialog when there is a single resource
            if (FZResourceManager.getInstance().hasSingleResource()) {
                // The intro dialog opens on its own only when the shop has a single resource; the
                // info button opens it at any time.
                FZIntroDialog.launch(this, true, false);
            }
        }
    }

    @Override
    public void finish() {
        // Stop the ui progress dialog if still running.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        if (renderer != null) { // try to clean memory
            renderer.unload();
        }
        renderer = null;
        wheelAdapter = null;
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Clears this static flag before returning to the previous screen.
        FZProductSelectActivity.LOAD_PAYMENT = false;
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Catched from FZCartActivity, save end action, so close all
        if (requestCode == REQUEST_CODE && resultCode == RESULT_FINISH) {
            setResult(resultCode);
            finish();
        }
    }

    /** Update info bubble positions */
    public void updateViewPositions() {
        // Reads view widths and heights, so it must run after layout; both bubbles are centred on
        // the wheel's middle, shifted down by the top bar's height.
        View top = findViewById("fz_top_bar");
        int margin = FZTools.spToPixels(this, 5);
        {
            View infoView = findViewById("fz_size_info");
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoView.getLayoutParams();
            // E.g. with a screen maximum of 1080, a wheel 200 wide and a margin of 10, the size
            // bubble starts at 1080 - 100 + 10 = 990.
            params.leftMargin = FZTools.getScreenMaximum(this) - sizeWheel.getWidth() / 2 + margin;
            params.rightMargin = margin;
            params.topMargin = sizeWheel.getMiddle() + top.getHeight() - infoView.getHeight() / 2;
            infoView.setLayoutParams(params);
            infoView.setVisibility(View.VISIBLE);
        }
        {
            View priceView = findViewById("fz_price_info");
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) priceView.getLayoutParams();
            // The price bubble ends at the wheel's left edge: 1080 - 200 - its own width.
            params.leftMargin = FZTools.getScreenMaximum(this) - sizeWheel.getWidth() - priceView.getWidth();
            params.topMargin = sizeWheel.getMiddle() + top.getHeight() - priceView.getHeight() / 2;
            priceView.setLayoutParams(params);
            priceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each change is relative to the current pixel size, so calling this more than once would add
     * the change again.
     */
    private void adjustTextSizeForScreen() {
        FZTextView tv = (FZTextView)findViewById("fz_size");
        // Normal screens keep the layout size; small gets -2 pixels, large +4, xlarge +6.
        if (FZConstants.SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_SMALL) { // For small screen, adapt size text a bit
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() - 2);
            imageZoom.setSmallLayout(true);
        } else       if (FZConstants.SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_LARGE) { // For large screen, adapt size text a bit
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() + 4);
        } else       if (FZConstants.SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_XLARGE) { // For xlarge screen, adapt size text a bit
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() + 6);
        }
    }

    @Override
    public void hideInfo() {
        // Closes the loading dialog, turns the wheel sound on and asks for a new layout on the UI
        // thread.
        if(waitDialog!= null&&waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        if (sizeWheel != null) {
            sizeWheel.setSoundEnabled(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sizeWheel.forceLayout();
                }
            });
        }
    }

    /**
     * Runs on the loader thread after axisScales is set. Entries are added in component order,
     * then in computed-component order, which is the order getSelectedComponentId walks, so wheel
     * index i is the i-th computed component.
     */
    private void loadSizePrices() {
        FZContainer shop = FZShopManager.getInstance().getShop();
        FZLocaleInfo localInfo = new FZLocaleInfo();
        // Static, so the symbol is shared by every FZSizePrice instance.
        FZSizePrice.CURRENCY = localInfo.getCurrencySymbol();
        // The same list object is kept on a later call and only cleared.
        if (sizePrices == null) {
            sizePrices = new ArrayList<FZSizePrice>();
        } else {
            sizePrices.clear();
        }
        for (FZComponent comp : shop.getComponents()) {
            for (FZComponentComputed compC : comp.getComponentComputed()) {
                double volume = compC.getVolumeDouble();
                // E.g. a volume of 27 with scales {1, 2, 0.5} gives a cube root of 3 and
                // dimensions 3 x 6 x 1.5.
                double x = scaledDimension(volume, Axis.X);
                double y = scaledDimension(volume, Axis.Y);
                double z = scaledDimension(volume, Axis.Z);
                double price = shop.getPrice(compC.getPublicPriceId(), localInfo.getCurrencyCode());
                FZSizePrice fzPrice = new FZSizePrice(x, y, z, price);
                sizePrices.add(fzPrice);
            }
        }
        // Wheel and bubble updates must run on the UI thread, and read the wheel's size: before
        // init() has sized the wheel (it stays hidden until then), init() runs them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The screen was left while the model loaded: finish() dropped the adapter.
                if (wheelAdapter == null) {
                    return;
                }
                if (sizeWheel.getVisibility() != View.VISIBLE) {
                    // Saves this same runnable so that the delayed init() in onCreate can post it
                    // once the wheel is ready.
                    wheelSetup = this;
                    return;
                }
                // Layout comes first, then the prices, then the bubbles, which need the wheel's
                // measured size, then the redraw.
                sizeWheel.initLayout();
                wheelAdapter.setPrices(sizePrices);
                updateViewPositions();
                sizeWheel.render();
            }
        });
    }

    private int getSelectedComponentId() {
        FZContainer shop = FZShopManager.getInstance().getShop();
        // Walks the same nested order as loadSizePrices, e.g. with components holding 2 and 3
        // computed entries, selection 3 is the second entry of the second component.
        int selectionIndex = sizeWheel.getSelection();
        int count = 0;
        for (FZComponent comp : shop.getComponents()) {
            for (FZComponentComputed compC : comp.getComponentComputed()) {
                if (count == selectionIndex) {
                    return compC.getId();
                }
                count++;
            }
        }
        return -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // glSurfaceView is set only once the loader has built the renderer, so it is null before
        // that.
        if (this.glSurfaceView != null) {
            this.glSurfaceView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.glSurfaceView != null) {
            this.glSurfaceView.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (handler != null && resetTouchTask != null) {
            // Stops a pending reset from running after the screen is gone.
            handler.removeCallbacks(resetTouchTask);
        }
        super.onDestroy();
    }

    /** Called when a touch event is triggered. This is used to interact with the model viewer for rotation. */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Before the renderer exists, touches get the default handling.
        boolean eventConsumed = true ;
        if(renderer == null){
            eventConsumed = super.onTouchEvent(me);
        } else if (me.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = me.getX();
            touchY = me.getY();
            // Marks the model as held and cancels any pending reset, so each new touch restarts
            // the 5 s wait.
            renderer.setObjectTouched(true);
            // Remove any pending task
            handler.removeCallbacks(resetTouchTask);
        } else if (me.getAction() == MotionEvent.ACTION_UP) {
            touchX = -1;
            touchY = -1;
            // Clears the delta so rotation stops when the finger lifts.
            renderer.setTouchedDelta(0, 0);
            // Reset touched state after 5s
            handler.postDelayed(resetTouchTask, 5000);
        } else if (me.getAction() == MotionEvent.ACTION_MOVE) {
            // User is touching, calculate rotation effect
            float dX = me.getX() - touchX;
            float dY = me.getY() - touchY;
            touchX = me.getX();
            touchY = me.getY();
            // Dividing by -100 reverses direction and scales it, e.g. a move of 50 px right gives
            // -0.5.
            renderer.setTouchedDelta(dX / -100, dY / -100);
        } else {
            try {
                // Any other action sleeps 15 ms on the UI thread before the default handling.
                Thread.sleep(15);
            } catch (Exception ex) {
            }
            eventConsumed = super.onTouchEvent(me);
        }
        return eventConsumed;
    }

    /**
     * Reset timer for object rotation.
     */
    Runnable resetTouchTask = new Runnable() {
        public void run() {
            // Remove task
            handler.removeCallbacks(resetTouchTask);
            // Rotate
            if(renderer != null){
                renderer.setObjectTouched(false);
            }
        }
    };

    /** Enum used for internal use. Used for x, y and z axis. */
    enum Axis {
        /**
         * The index selects the matching factor in axisScales.
         */
        X(0), Y(1), Z(2);
        private final int index;
        Axis(int index) {
            this.index = index;
        }
    }

    @Override
    public void onWheelPositionChange(boolean up, int pos) {
        // Moves before the prices are loaded are ignored.
        if (sizePrices != null && !sizePrices.isEmpty()) {
            imageZoom.zoom(pos);
            // Positions past the end use the last entry, e.g. pos 7 with 5 entries reads index 4.
            int i = pos >= sizePrices.size() ? sizePrices.size() -1 : pos;
            FZSizePrice sizePrice = sizePrices.get(i);
            // The Y dimension is shown as the size and is stored for the cart description.
            selectedSize = sizePrice.getY();
            sizeText.setText(String.format("%.1f\n%s", selectedSize, getString("fz_label_cart_line_size_unit")));
            String unit = getString("fz_label_cart_line_size_unit");
            dimensionsText.setText(FZTools.formatSize(sizePrice.getX(), unit)
                    +" x "+FZTools.formatSize(sizePrice.getY(), unit)
                    +" x "+FZTools.formatSize(sizePrice.getZ(), unit));
        }
    }

    private double scaledDimension(double volume, Axis axis) {
        // Scale factor times the cube root of the volume.
        return axisScales[axis.index]*Math.pow(volume, 1d/3d);
    }

    @Override
    public void onUpdateProgress(int percent) {
        // Progress is ignored until showInfo has created the dialog.
        if(waitDialog!=null) {
            waitDialog.setProgress(percent);
        }
    }

    public void showInfo(int resId) {
        // The dialog is created on first use and shown if hidden; each message is logged and then
        // shown in it.
        if (waitDialog == null) {
            waitDialog = new FZWaitDialog(this);
        }
        if (!waitDialog.isShowing()) {
            waitDialog.show();
        }
        String msg = getString(resId);
        FZLogger.d(LOG_TAG, msg);
        waitDialog.setInfo(msg);
    }

    private void setIndeterminate(){
        if(waitDialog!=null) {
            waitDialog.setIndeterminate();
        }
    }

    /**
     * The result is read at indexes 0 to 2, one factor per axis.
     */
    public native float[] calculateVolume(String fname);

    /**
     * Runs these steps in order: download or copy, unpack, create the renderer, attach the surface
     * view, native parse, price list. An IOException while downloading shows an alert whose OK
     * button closes the screen, and the later steps are skipped.
     */
    class ModelLoader extends Thread {
        private void showProgressMessage(final int resId) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showInfo(resId);
                }
            });
        }
        private void showIndeterminateProgress() {
            runOnUiThread(new Runnable() {
                public void run() {
                    setIndeterminate();
                }
            });
        }
        public void run() {
            final FZFileManager manager = new FZFileManager();
            showProgressMessage(getStringId("fz_info_progress_downloading_resource"));
            try {
                // The activity is passed as the progress listener, so onUpdateProgress drives the
                // dialog.
                manager.downloadOrCopy(FZSizeSelectActivity.this, model, FZSizeSelectActivity.this);
            } catch (IOException ioex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(FZSizeSelectActivity.this)
                                .setMessage(getStringId("fz_alert_msg_errorModelLoad"))
                                .setTitle(getStringId("fz_label_information"))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).create().show();
                    }
                });
                return;
            }
            showProgressMessage(getStringId("fz_info_progress_downloading_unpack"));
            manager.unpackZip(model.getLocalFolderPath(), FZFileManager.getFilename(model.getPath()), FZSizeSelectActivity.this);
            showProgressMessage(getStringId("fz_info_progress_rendering"));
            showIndeterminateProgress();
            // Built on this thread; the UI thread later reads the field in touch handling and in
            // finish.
            renderer = new FZRenderer(FZSizeSelectActivity.this, model);
            runOnUiThread(new Runnable() {
                public void run() {
                    // View work must run on the UI thread, so it is posted there.
                    glSurfaceView = (GLSurfaceView) findViewById("fz_surfaceview");
                    glSurfaceView.setRenderer(renderer);
                    glSurfaceView.setVisibility(View.VISIBLE);
                }
            });
            FZTools.logTimeStamp("Bratero-JNI", "C Parsing", true);
            String fname = FZFileManager.getObjPath(model.getLocalFolderPath());
            // Must come after the unpack, since it parses the model file taken from the local
            // folder.
            axisScales = calculateVolume(fname);
            FZTools.logTimeStamp("Bratero-JNI", "C Parsing", false);
            // Runs last because scaledDimension needs axisScales.
            loadSizePrices();
        }

    }
}
