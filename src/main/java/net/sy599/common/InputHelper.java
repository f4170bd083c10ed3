/*
 * Shows a text input dialog for the game and returns the typed text to JavaScript. getInputStr
 * builds the dialog on the UI thread, widens it to the screen, and blocks there in a nested
 * message loop until OK or cancel, then sends the URL-encoded text, or an empty string on cancel,
 * to SdkUtil.setTextInput on the GL thread. setLength limits input length on the open dialog or,
 * when none is open, stores the limit for the next one. The static dlg and pendingLength are
 * shared between these calls and reset after each dialog ends.
 */
package net.sy599.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dorbebex.hero.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class InputHelper {
    /**
     * Non-null only while a getInputStr dialog is running; setLength uses it to decide whether to
     * apply or defer a limit.
     */
    private static EnterDialog dlg;
	public static int OK = 0;
	public static int CANCEL = 1;
	/**
	 * Limit requested before a dialog existed; 0 means none, and it is cleared after each dialog.
	 */
	private static int pendingLength = 0;
	public static class EnterDialog extends Dialog  {
        /**
         * Static, so the text survives dismissal and is read by getInputStr after showDialog
         * returns.
         */
        public static String value = "";
		TextView promptLbl;
		int dialogResult;
		Handler mHandler;
		public EnterDialog(Activity context, String txt,  boolean retry) 
		{
			super(context, R.style.sy599_myDialogTheme);
     		setOwnerActivity(context);	
			onCreate();
			promptLbl = findViewById(R.id.promptLbl);
			if(!txt.equals("")) {
			   
	            // For prompts over 24 characters a length filter equal to the text's length is set
	            // before setText, so the filter admits the whole text.
	            if(txt.length() >24) {
	            	promptLbl.setFilters(new InputFilter[]{new InputFilter.LengthFilter(txt.length())});
		 		}
	            promptLbl.setText(txt);
	            Spannable spanText = (Spannable) promptLbl.getText();
	            try {
	                // Puts the cursor after the prefilled text, with position 0 as the fallback.
	                Selection.setSelection(spanText, txt.length());
	            } 
	            catch(Exception e) {
	            	Selection.setSelection(spanText, 0); 
	            }
			}
            promptLbl.setFocusable(true);
            promptLbl.requestFocus();
            onFocusChange(promptLbl.isFocused());
		}
		/**
		 * Acts 100 ms later: with focus it toggles the soft keyboard, without it hides the
		 * keyboard for the field's window.
		 */
		private void onFocusChange(final boolean hasFocus) {
			(new Handler()).postDelayed(new Runnable() {
				public void run() {
					Context context = promptLbl.getContext();
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (hasFocus) {
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					} else {
						imm.hideSoftInputFromWindow(promptLbl.getWindowToken(), 0);
					}
				}
			}, 100);
		}

		public int getDialogResult()
		{
			return dialogResult;
		}
		public void setDialogResult(int r)
		{
			this.dialogResult = r;
		}
		
		public void onCreate() {	
			
			setContentView(R.layout.sy599_input);
			findViewById(R.id.okBtn).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View paramView) {
							endDialog(OK);
						}
					});
			findViewById(R.id.cancelBtn).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View paramView) {
							endDialog(CANCEL);
						}
					});
			// The back key and a touch outside end the dialog as cancel does.
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					endDialog(CANCEL);
				}
			});
		}
		public void endDialog(int result) {
			// Text is captured before dismiss, and the result is set before the message is sent,
			// because the message ends showDialog's loop and the caller reads both right away.
			value = promptLbl.getText().toString();
			this.dismiss();
			setDialogResult(result);
			// mHandler is created in showDialog, so endDialog works only after showDialog has run.
			Message m = mHandler.obtainMessage();
			mHandler.sendMessage(m);

		}
        public void setLength(int len) {
           if(promptLbl != null) {
	           Log.d("sy599", "set setFilters:" + len);
               // Replaces any filter set earlier, including the one the constructor sets for long
               // prompts.
               promptLbl.setFilters(new InputFilter[]{new InputFilter.LengthFilter(len)});
               
           }
        }
		// Blocks in a nested loop until endDialog posts a message whose handler throws to exit it
		public int showDialog() {
			mHandler = new Handler() {

				public void handleMessage(Message mesg) {
					throw new RuntimeException();
				}
			};
			super.show();
			try {
				Looper.loop();
			} catch (RuntimeException re) {
			}
			return dialogResult;
		} 
	}
	public static void getInputStr(final String str) {
		AppActivity.app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dlg = new EnterDialog(AppActivity.app,str, false);
				// Applies a limit that setLength stored before this dialog existed.
				if(InputHelper.pendingLength != 0) {
				    dlg.setLength(InputHelper.pendingLength);
				}
			    Window dialogWindow = dlg.getWindow();
			    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			    dialogWindow.setGravity(Gravity.TOP);
			    WindowManager m = dialogWindow.getWindowManager();  
			    Display d = m.getDefaultDisplay();  //为获取屏幕宽、高    
			    lp.width = d.getWidth();
			    dialogWindow.setAttributes(lp);
			    // Blocks this UI-thread Runnable until the dialog ends.
			    if (dlg.showDialog() == OK) {
				    
                    try {
						final String inputStr  =  URLEncoder.encode(EnterDialog.value,"utf-8");
	                    AppActivity.app.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									// URLEncoder writes spaces as '+' and a typed '+' as "%2B", so
									// this only turns spaces into %20; e.g. "a b+c" becomes
									// "a%20b%2Bc".
									String tmp = inputStr.replace("+", "%20");
									Cocos2dxJavascriptJavaBridge
											.evalString("SdkUtil.setTextInput('"
													+ tmp + "')");
								}
							});
					} catch (UnsupportedEncodingException e) {
						Log.d("sy599", "输入出错");
					}
			    }
                else {
                	AppActivity.app.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							
							Cocos2dxJavascriptJavaBridge
									.evalString("SdkUtil.setTextInput('')");
						}
					});
                }
                dlg = null;
                InputHelper.pendingLength = 0;
            }
		});
	}
	/**
	 * With a dialog open the limit applies now; otherwise it is stored and used by the next
	 * getInputStr dialog.
	 */
	public static void setLength(int len) {
		if(dlg != null) {
            dlg.setLength(len);		
		}
		else {
			pendingLength = len;
		}
	}
}
