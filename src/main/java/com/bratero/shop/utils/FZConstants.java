package com.bratero.shop.utils;

/**
 * Provides the FZConstants instance specified to all the project.
 * 
 */
public class FZConstants {
    /**
     * The HelveticaNeue condensed bold font
     */
    public static final String FONT_HelveticaNeue = "fonts/helveticaneue_condensedbold.otf";
    /**
     * Handsean font this font is used for Hand written fonts
     */
    public static final String FONT_Handsean = "fonts/handsean.ttf";
    /**
     * describe if the sdk does allow all ssl data.
     */
    public static boolean SSL_ACCEPT_ALL = false;	
    
    /**
     * Indicate if we authorize the debug log.
     */
    public static boolean VERBOSE_DEBUG = false;
    
    /**
     * this indicate the phone screen size.
     */
    public static int SCREEN_SIZE = 0;
	
    /**
     * Being final, this is a compile-time constant, so code guarded by it is dropped from the
     * build when it is false.
     */
    public static final boolean RENDERER_TEST = false;
}
