/*
 * Builds a title-less, non-cancellable wait dialog holding an info text and a progress bar,
 * resolving its theme, layout and view ids by name against the app package through FZTools. The
 * constructor inflates the layout, sizes its container from the screen metrics and caches the two
 * views that setInfo, setProgress and setIndeterminate write to.
 */
package com.bratero.shop.activities;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratero.shop.BrateroShop;
import com.bratero.shop.utils.FZTools;

public class FZWaitDialog extends Dialog{

	Activity activity;
	
	TextView infoView;
	ProgressBar progressBar;
	
	public FZWaitDialog(Activity context) {
		super(context, 
				
				FZTools.getResourseIdByName(BrateroShop.getAppPackageName(), "style", "DialogTheme")
				);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        // Resolves the name through the String overload below; the layout has to be set before any
        // findViewById call can find the views.
        setContentView("fz_wait");
        
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        
        ViewGroup container = (ViewGroup) findViewById("fz_wait_container"); 

        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)container.getLayoutParams();
        
        // Integer division runs before the multiply: a 1080-pixel-wide screen gives 1080/4*3 =
        // 810, and 1081 also gives 810; the height is half the screen, e.g. 1920 gives 960.
        lp2.width = (metrics.widthPixels)/4*3;
        lp2.height = (metrics.heightPixels)/2;
        lp2.gravity = Gravity.CENTER;
        
        activity = context;
        
        infoView = (TextView)findViewById("fz_wait_info");
        progressBar = (ProgressBar)findViewById("fz_wait_progress");
        
        // Back presses and outside touches leave the dialog open, so the caller has to dismiss it.
        setCancelable(false);
        
	}

	public void setContentView(String layoutResID) {
		int res = FZTools.getResourseIdByName(BrateroShop.getAppPackageName(), "layout", layoutResID);

        super.setContentView(res);
	}

	public View findViewById(String id) {
		return super.findViewById(getId(id));
	}
	
	public int getId(String resName) {
    	return FZTools.getResourseIdByName(BrateroShop.getAppPackageName(), "id", resName);
    }
	
	public void setInfo(String info){
		infoView.setText(info);
	}
	
	public void setProgress(int percent){
		progressBar.setProgress(percent);
	}
	
	public void setIndeterminate(){
		progressBar.setIndeterminate(true);
	}

}
