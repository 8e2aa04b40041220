package com.bratero.shop.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import com.bratero.shop.BrateroShop;
import com.bratero.shop.activities.FZActivity;
import com.bratero.shop.model.FZLocaleInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

/**
 * This class is the define the tools class of the framework
 * 
 * 
 */
public class FZTools {
    private static String logoResName = "host_logo";

    /**
     * Initialize the main view.
     * 
     * @param context
     *            The Main activity which is calls this method.
     */
    public static void init(Activity context) {
        String LOG_TAG_INST = "FZScreenSize";
        // A layout size matching none of the four leaves SCREEN_SIZE unchanged.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            FZConstants.SCREEN_SIZE = Configuration.SCREENLAYOUT_SIZE_XLARGE;
            FZLogger.d(LOG_TAG_INST, "Screen size is xlarge");
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            FZConstants.SCREEN_SIZE = Configuration.SCREENLAYOUT_SIZE_LARGE;
            FZLogger.d(LOG_TAG_INST, "Screen size is large");
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            FZConstants.SCREEN_SIZE = Configuration.SCREENLAYOUT_SIZE_NORMAL;
            FZLogger.d(LOG_TAG_INST, "Screen size is normal");
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            FZConstants.SCREEN_SIZE = Configuration.SCREENLAYOUT_SIZE_SMALL;
            FZLogger.d(LOG_TAG_INST, "Screen size is small");
        }
    }

    /**
     * Sets the logo for the activity.
     * 
     * @param logo
     *            Name of the drawable resource used as logo
     */
    public static void setLogo(String logo) {
        // Used by setLogo(Activity, View) as a drawable name in the app package.
        FZTools.logoResName = logo;
    }

    /**
     * Get the screen height.
     * 
     * @param activity
     *            The activity instance where this method was called.
     * 
     * @return The integer describing the height that we want to set.
     */
    @SuppressWarnings("deprecation")
    public static int getScreenHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        return display.getHeight();
    }

    /**
     * Get the screen width.
     * 
     * @param activity
     *            The activity instance where this method was called.
     * 
     * @return The integer describing the width that we want to set.
     */
    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        return display.getWidth();
    }

    @SuppressWarnings("deprecation")
    public static int getScreenMinimum(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Independent of orientation. For example, 1280x720 and 720x1280 both give 720.
        return display.getWidth() < display.getHeight() ? display.getWidth() : display.getHeight();
    }

    @SuppressWarnings("deprecation")
    public static int getScreenMaximum(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        return display.getWidth() > display.getHeight() ? display.getWidth() : display.getHeight();
    }

    /**
     * Helper to power of two checking
     * 
     * @param number
     * @return boolean
     */
    public static boolean checkPowerOfTwo(int number) {
        // Clearing the lowest set bit leaves 0 only for a power of two. 8: 7&8 = 0, true. 6: 5&6 =
        // 4, false. Values of 0 or below are false.
        return number > 0 && ((number - 1) & number) == 0;
    }

    /**
     * Return the next power of the two using the following formula: 2^(next(log2(size)))
     * 
     * @param val
     * @return int
     */
    private static int nextPowerOfTwo(int val) {
        // Rounds up to a power of two via logarithms. For 5, log2 is about 2.32, ceil gives 3, and
        // the result is 8. For 1 the result is 1. A val of 0 gives 2^-Infinity, cast to 0. A
        // negative val gives NaN, also cast to 0.
        return (int) (Math.pow(2, Math.ceil(Math.log(val) / Math.log(2))));
    }

    /**
     * Return the nearest power of two of a given size
     * 
     * @param size
     *            Integer
     * @return integer
     */
    public static int getNearestPowerOfTwo(int size) {
        // Get the next nearest power of two
        int next = FZTools.nextPowerOfTwo(size);
        // Get the previous nearest power of two
        int previous = next / 2;
        // Keep the closer one, the previous one on a tie
        return Math.abs(next - size) < Math.abs(previous - size) ? next : previous;
    }

    /**
     * Return the string which is return by the given inputStream.
     * 
     * @param is
     *            InputStream will be converted into string.
     * 
     * @throws Exception
     * 
     * @return String which is return by the given is.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        String line = "";
        StringBuilder total = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        // readLine() drops line terminators, so lines are joined without separators: "a\nb" gives
        // "ab". Bytes are decoded with the platform default charset.
        while ((line = rd.readLine()) != null) {
            total.append(line);
        }
        // The caller's stream is closed here once fully read.
        is.close();
        return total.toString();
    }

    public static int spToPixels(Context context, int sp) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // Truncates toward zero. At scaledDensity 1.5, 14 sp gives 21 px and 15 sp gives 22 px.
        return (int) (sp * scaledDensity);
    }

    public static int pixelsToSp(Context context, int px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // Truncates toward zero. At scaledDensity 1.5, 22 px gives 14 sp.
        return (int) (px / scaledDensity);
    }

    /**
     * Log initialize s method for debug
     * 
     * @param tag
     * @param name
     * @param begin
     */
    public static void logTimeStamp(String tag, String name, boolean begin) {
        StringBuilder str = new StringBuilder(begin ? "start " : "end ");
        str.append(name);

        FZLogger.d(tag, str.toString());
    }

    /**
     * Return if the device is connected to the internet
     * 
     * @param context
     * @return boolean
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Show connection fails alert and allow user to retry connection
     * 
     * @param context
     * @param onclick
     *            listener Distpach calls to retry
     */
    public static void retryConnection(Context context, DialogInterface.OnClickListener onclick) {
        // OK calls onclick so the caller can retry. No only dismisses.
        new AlertDialog.Builder(context).setTitle(FZTools.getStringId("fz_alert_title_errorConnect"))
                .setMessage(FZTools.getStringId("fz_alert_msg_errorShopProductsConnectRequired"))
                .setPositiveButton(android.R.string.ok, onclick).setNegativeButton(android.R.string.no, null).create()
                .show();
    }

    public static void showConnectionErrorDialog(Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(getStringId("fz_label_information"))
                .setMessage(getStringId("fz_alert_title_errorConnect"))
                .create();
        alertDialog.show();
    }

    public static void showMessage(Context context, int messageRid) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(messageRid)
                .setTitle(getStringId("fz_label_information"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        alertDialog.show();
    }

	public static void showMessage(Context context, String message) {
		// Uses the generic information title.
		FZTools.showMessage(context, getStringId("fz_label_information"), message);
	}
    
    public static void showMessage(Context context, int titleRid, String message) {
    	AlertDialog alertDialog = new AlertDialog.Builder(context)
			.setMessage(message)
			.setTitle(titleRid)
			.setPositiveButton(android.R.string.ok, null)
			.create();
		alertDialog.show();
    }

    public static void showMessage(Context context, int titleRid, int messageRid) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(messageRid)
                .setTitle(titleRid)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        alertDialog.show();
    }

    public static void showConfirmDialog(Context context, int messageRid,
            DialogInterface.OnClickListener listener) {
        // One listener gets both buttons. It tells them apart by the which argument,
        // DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new AlertDialog.Builder(context).setMessage(messageRid)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener).show();
    }

    /**
     * Formats a price adding the currency and the double precision
     * 
     * @param price
     *            The price to format
     * @return A formatted price
     */
    @SuppressLint("DefaultLocale")
    public static String formatPrice(double price) {
        // Uses the default locale, so the decimal separator may be a comma. 12.5 gives "12.50"
        // followed by a space and the currency symbol.
        return String.format("%.2f %s", price, new FZLocaleInfo().getCurrencySymbol());
    }

    /**
     * Formats a size adding the unit and the double precision
     * 
     * @param size
     *            The size to format
     * @param postfix
     *            The unit appended to the size
     * @return A formatted size
     */
    @SuppressLint("DefaultLocale")
    public static String formatSize(double size, String postfix) {
        // One decimal and no space before the unit: 2.5 with "MB" gives "2.5MB".
        return String.format("%.1f%s", size, postfix);
    }

    /**
     * Formats a decimal with precision with double
     * 
     * @param decimal
     * @return A formatted decimal string
     */
    @SuppressLint("DefaultLocale")
    public static String formatDouble(double decimal) {
        // Two decimals in the default locale: 3.14159 gives "3.14".
        return String.format("%.2f", decimal);
    }

    public static void setLogo(FZActivity main) {

        try {
            // Any failure, such as a missing fz_logo id or a view that is not an ImageView, is
            // only printed.
            ImageView image = (ImageView) main.findViewById(getId("fz_logo"));
            FZTools.setLogo(main, image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setLogo(Activity activity, View img) {
        try {
            ImageView image = (ImageView) img;
            String packageName = BrateroShop.getAppPackageName();
            Resources res = activity.getResources();
            // getIdentifier() returns 0 when no drawable has that name in the app package.
            int resID = res.getIdentifier(FZTools.logoResName, "drawable", packageName);
            image.setImageResource(resID);
            image.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // A failure, such as img not being an ImageView, hides the view when there is one.
            if (img != null)
                img.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up a field of the generated R class by reflection. The name is looked up in a nested
     * class such as R$string. Returns 0 when the class or field is not found.
     */
    public static int getResourseIdByName(String packageName, String className, String name) {
        int id = 0;
        try {
            Class rClass = Class.forName(packageName + ".R");

            Class[] classes = rClass.getClasses();
            Class desiredClass = null;

            for (int i = 0; i < classes.length; ++i) {
                // Nested class names have the form "package.R$string", so the part after '$' is
                // the resource type.
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                    desiredClass = classes[i];
                    break;
                }
            }

            if (desiredClass != null)
                id = desiredClass.getField(name).getInt(desiredClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        FZLogger.d("Bratero", "resource name:" + name + " id:" + id);
        return id;
    }

    public static int getId(String resName) {
        return getResourseIdByName(BrateroShop.getAppPackageName(), "id", resName);
    }

    public static int getStringId(String resName) {
        return getResourseIdByName(BrateroShop.getAppPackageName(), "string", resName);
    }

    public static int getLayout(String resName) {
        return getResourseIdByName(BrateroShop.getAppPackageName(), "layout", resName);
    }

    public static int getDrawable(String resName) {
        return getResourseIdByName(BrateroShop.getAppPackageName(), "drawable", resName);
    }

    public static int getStyleable(String resName) {
        return getResourseIdByName(BrateroShop.getAppPackageName(), "styleable", resName);
    }

    public static int getRaw(String resName) {
        return getResourseIdByName(BrateroShop.getAppPackageName(), "raw", resName);
    }

    public static int getColor(String resName) {
        return getResourseIdByName(BrateroShop.getAppPackageName(), "color", resName);
    }

    public static int[] getStyleables(String resName) {
        try {
            Field[] fields = Class.forName(BrateroShop.getAppPackageName() + ".R$styleable").getFields();
            for (Field f : fields) {
                if (f.getName().equals(resName)) {
                    // Styleable arrays are int[] fields, so they cannot go through the int lookup
                    // above.
                    return (int[]) f.get(null);
                }
            }
        } catch (Throwable t) {
        }
        // Null when the name is missing or any error occurs, since every Throwable is swallowed.
        return null;
    }

    /**
     * Tells whether the device screen size is small.
     * 
     * @param context
     *            The application context.
     * @return true if the screen layout size is small.
     */
    public static boolean isScreenSmall(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static boolean isPriorToHoneycomb() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }
}
