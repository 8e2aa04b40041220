/*
 * An EditText that reads an isMandatory flag from the FZTextView styleable. When a mandatory field
 * loses focus while empty, it shows a "fields not blank" error, and every other focus change
 * clears that error.
 */
package com.bratero.shop.utils.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.bratero.shop.utils.FZTools;

/**
 * This class is used to provide common styles for the EditText
 * elements as well as some useful feedback to users in the app.
 */
public class FZEditText extends EditText {

	private boolean mandatory;
	private CharSequence errorMessage; 
	
	public FZEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);

	    TypedArray ta = context.obtainStyledAttributes(attrs,
	    		FZTools.getStyleables("FZTextView"), 
	        	0, 0);

		mandatory = ta.getBoolean(FZTools.getStyleable("FZTextView_isMandatory"), false);
		ta.recycle();
		
		setCursorVisible(true);
		setMandatory( mandatory );
		setBackgroundResource(android.R.drawable.editbox_dropdown_light_frame);
	}
	
	public void setMandatory( boolean isMandatory )
	{
		mandatory = isMandatory;
		// The message is loaded whatever the flag, so showError and getErrorMessage work for
		// optional fields as well.
		errorMessage = getContext().getString( FZTools.getStringId("fz_alert_msg_fieldsNotBlank") );
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
	    // The error is set only when focus leaves an empty mandatory field; gaining focus or
	    // having text clears it before super handles the change.
	    if ( mandatory && !focused && ( (this.getText() == null) || this.getText().toString().equals("") ) )
	    {
	    	setError( errorMessage );
	    }
	    else
	    {
	    	setError( null );
	    }
		super.onFocusChanged( focused, direction, previouslyFocusedRect);
	}
	
	public void showError()
	{
		this.setError( errorMessage );
	}
	
	public String getErrorMessage()
	{
		return errorMessage.toString();
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
	    // Stops the keyboard from opening its full-screen extract editor, so typing stays in this
	    // view.
	    outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI; 
	    return super.onCreateInputConnection(outAttrs);
	}
	
	public boolean isEmpty()
	{
		return ( this.getText() == null ||
				 this.getText().toString().equals("") );
	}
	
	public boolean isFilled()
	{
		return !isEmpty();
	}
	
	public String getTextString()
	{
		// Null text is returned as "", matching how isEmpty treats it.
		return ( this.getText() != null ) ? this.getText().toString() : "";
	}
}
