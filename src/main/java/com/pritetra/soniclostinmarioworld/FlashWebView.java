package com.pritetra.soniclostinmarioworld;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;

import java.lang.reflect.InvocationTargetException;

public class FlashWebView extends Activity implements AdListener
{
 /* We scale the bitmaps based on a fixed screen size, however
  * we want to draw the bitmap to fit the screen not for a certain
  * size, but for a general ratio. So when we scale our bitmap, we
  * attempt to create a screen-size-invariant ratio (of the screen size
  * of the bitmap's designer to fit to any screen size).
  */
    public int desiredWidth = 800;
    public int desiredHeight = 480;
    
	public int screenWidth;
	public int screenHeight;
	public String urlToSWF;
	public ButtonsView buttonsView;
	public WebView webview;
	public Button button[] = new Button[10];
    public Bitmap bitmap[] = new Bitmap[4];
    public int numberOfButtons;
    public Vibrator vibrator;
    public FlashWebView flashWebView;
    public boolean onTouchMove;
    public int rapidCount;
    public boolean rapidFire;
    public int moveCount = 0;
    
    public int admobRefresh = 0;

    public boolean hapticEnabled = false;
    public int buttonLayout;
    public int vibrateTime;
    
    
    public class Button{
    	public int keycode;
    	public int secondaryControl;
    	public String buttonText;
    	public int x;
    	public int y;
    	public int offsetX;
    	public int offsetY;
    	/**
    	 * 0 means full size and 1 means half size. The value is used directly as an index into
    	 * bitmap.
    	 */
    	public int halfSize;
    	public boolean isPressed = false;
    	/**
    	 * Index of the pointer holding this button in the current touch event, or -1 when none.
    	 */
    	public int pointer = -1;
    	public Button(int _keycode, String _buttonText){
    		keycode = _keycode;
    		buttonText = _buttonText;
    	}
    	public void setPointer(int _pointer){ pointer = _pointer;}
    	public void setSecondary(int _secondary){ secondaryControl = _secondary;}
    	/**
    	 * Every call sends key events, even when the state is unchanged. Callers check getPressed
    	 * first so a button is not pressed or released twice.
    	 */
    	public void setPressed(boolean pressed)
    	{
    		isPressed = pressed;
    		if(isPressed == true){
                if(hapticEnabled){
                	vibrator.vibrate(vibrateTime);
                }
    			// The key goes through the activity's key dispatch as if it came from a hardware
    			// key. The secondary key, when non-zero, gets the same action.
    			flashWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
    			if(secondaryControl != 0)
    				flashWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, secondaryControl));
    			// Only this button's rectangle is redrawn, sized by its own bitmap. Both bitmap
    			// and buttonsView must exist before any button is pressed.
    			buttonsView.invalidate(x, y, x+bitmap[halfSize].getWidth(), y+bitmap[halfSize].getHeight());
    		}else{
    			flashWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keycode));
    			if(secondaryControl != 0)
    				flashWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, secondaryControl));
    			buttonsView.invalidate(x, y, x+bitmap[halfSize].getWidth(), y+bitmap[halfSize].getHeight());
    		}
    	}
    	public void setX(int _x){ x = _x;}
    	public void setY(int _y){ y = _y;}
    	public void setCoords(int _x, int _y){ x = _x; y = _y;}
    	public void setOffset(int _x, int _y){
    		// Offsets are given on the 800x480 design grid and scaled to the screen, so 40 px on a
    		// 1280-wide screen becomes 64. This uses the full screen width, because initializeGame
    		// runs before screenWidth is reduced for the buttons.
    		offsetX = (int) ((float)_x/desiredWidth*screenWidth);
    		offsetY = (int) ((float)_y/desiredHeight*screenHeight);
    	}
    	public void setHalfSized(int _halfSize){ halfSize = _halfSize;}
    	public int getX(){ return x;}
    	public int getY(){ return y;}
    	public int getHalfSized(){ return halfSize;}
    	public int getOffsetX(){return offsetX;}
    	public int getOffsetY(){return offsetY;}
    	public boolean getPressed(){ return isPressed;}
    	public int getPointer(){ return pointer;}
    }
    
    public void initializeGame(){
    	
    		/** Replace this for file:///android_asset/[name of Flash game]*/
    		urlToSWF = "file:///android_asset/sonic-lost-in-mario-world.swf";
    		
    		/** Time between adMob refreshes (in seconds) */
    		admobRefresh = 30;
    		
    		/*
    		 +--------------------------------------------------------------+
    		 | Want to move the rotation button somewhere where it actually |
    		 | looks like a directional pad?
    		 |                                                              |
    		 | Change the following value:                                  |
    		 |                                                              |
    		 |     buttonLayout                                             |
    		 |                                                              |
    		 | to one of the following numbers                              |
    		 |                                                              |
    		 |     0 = No control panel at all                              |
    		 |     1 = One button                                           |
    		 |     2 = Four buttons                                         |
    		 |     3 = Five buttons (two half size)                         |
    		 |     4 = Six buttons (four half size)                         |
    		 |     5 = Left right buttons (two buttons)                     |
    		 |     6 = Left right and down buttons (three buttons)          |
    		 +--------------------------------------------------------------+
    		*/
    		buttonLayout = 4;
    		
    		/*
    		 +--------------------------------------------------------------+
    		 | Want to change the text or position of a button??            |
    		 |                                                              |
    		 | First, choose a button to modify (button[0] to button[5])    |
    		 +--------------------------------------------------------------+
    		*/

    		button[0] = new Button(KeyEvent.KEYCODE_DPAD_LEFT, "<");
    		button[1] = new Button(KeyEvent.KEYCODE_DPAD_RIGHT, ">");
    		button[2] = new Button(KeyEvent.KEYCODE_DPAD_UP, "^");
    		button[3] = new Button(KeyEvent.KEYCODE_A, "A");
    		button[4] = new Button(KeyEvent.KEYCODE_DPAD_DOWN, "v");
    		button[5] = new Button(KeyEvent.KEYCODE_Z, "Z");
    		
    		/*
    		 +--------------------------------------------------------------+
    		 | Second, edit the text assigned above to the button for one   |
    		 | of these characters (any system font):                       |
    		 |                                                              |
    		 |      < > ^ v A B X Y Z L R                                   |
    		 |                                                              |
    		 +--------------------------------------------------------------+
    		*/      		
    		
    		/*
    		 +--------------------------------------------------------------+
    		 | Third, edit the offset value from the origin for each button |
    		 | (in px, remember button x and y have a 800x480 resolution)   |
    		 +--------------------------------------------------------------+
    		*/ 
    		
    		button[0].setOffset(0, 0);
    		button[1].setOffset(0, 0);
    		button[2].setOffset(0, 0);
    		button[3].setOffset(0, 0);
    		button[4].setOffset(0, 0);
    		button[5].setOffset(0, 0);
    		
    		/*
    		 +--------------------------------------------------------------+
    		 | Fourth and finally, add a secondary button if applicable     |
    		 | e.g. spacebar = jump                                         |
    		 |      2        = laser                                        |
    		 | note: secondary buttons are all virtual key-codes as well    |
    		 +--------------------------------------------------------------+
    		*/ 

    		button[0].setSecondary(0);
    		button[1].setSecondary(0);
    		button[2].setSecondary(0);
    		button[3].setSecondary(0);
    		button[4].setSecondary(0);
    		button[5].setSecondary(0);
    		
    		//Rapid fire movement for specific buttons (for things like wavy gate)
    		rapidFire = false;
    		//Make sure rapidCount is big enough! (as big as your avg touch movement by loosing contact)
    		rapidCount = 5;
    		//Let's you just press down on the button (implies no rapid fire!)
    		onTouchMove = false;
    		//Set to true to enable haptic feedback (adds vibrations instead of just color change on each button push)!
    		hapticEnabled = false;
    		//The miliseconds you vibrate when haptic feedback is on
    		vibrateTime = 25;
    		
    		// onTouchMove and rapidFire both inject UP/DOWN pairs, so only one may be active. This
    		// check must stay after both flags are assigned.
    		if(onTouchMove)
    			rapidFire = false;
    }
    
  
    
    
    //Activity setup
    @Override public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must come before any setContentView call, which happens further
        // down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        flashWebView = this;
        
      //Make sure Android knows we're looking at a landscape depending on API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	// SENSOR_LANDSCAPE exists only from API 9, so earlier versions get fixed landscape.
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        //Get the screen resolution
        Display display = getWindowManager().getDefaultDisplay(); 
        // During onCreate the landscape request may not have taken effect yet, so the measured
        // size can be portrait. The values are swapped so screenWidth is never less than
        // screenHeight.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        
        //In the unlikely scenario of portrait screen device
        if(screenWidth < screenHeight){
        	screenHeight = display.getWidth();
        	screenWidth = display.getHeight();
        }
        
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        //Give our game some characteristics
        initializeGame();
        
        /*
        * The ad banner below the game
        */
        AdView ad = new AdView(this);
        ad.setAdListener(new SimpleAdListener());
        ad.setVisibility(AdView.INVISIBLE);
        ad.setBackgroundColor(Color.BLACK);
        ad.setPrimaryTextColor(Color.WHITE);
        ad.setSecondaryTextColor(Color.GRAY);
        ad.setKeywords("Android Game");
        // The refresh interval is in seconds and comes from admobRefresh.
        ad.setRequestInterval(admobRefresh);

        LinearLayout mLinearLayout = new LinearLayout(this);
        mLinearLayout.addView(ad);
        
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

        // The ad sits in the control strip. Its top padding of screenHeight/6*5+2 puts it just
        // below the webview, and its left padding is a fifth of the reduced width. At 800x480 that
        // gives (int)791/5 = 158, minus 3 = 155 left and 402 top. Layout 6 adds 36/800 of the
        // width, which is 36 here. The 854 test below uses the unreduced width.
        int adOffset = 0;
        
        //Layout 6 shifts the ad further to the right
        if(buttonLayout == 6)
        	adOffset = (int)(36f/desiredWidth*screenWidth);
        
        /*
         * 854 pixel wide screens use a different left padding for the ad
         */
        if(screenWidth == 854)
        	ad.setPadding((int)(screenWidth-9f/desiredWidth*screenWidth)/5+15+adOffset, screenHeight/6*5+2, 0, 0);
        else
        	ad.setPadding((int)(screenWidth-9f/desiredWidth*screenWidth)/5-3+adOffset, screenHeight/6*5+2, 0, 0);
        
        
        // This layout becomes the base. The webview, the loading image and buttonsView are then
        // stacked over it with addContentView, each later one on top.
        setContentView(mLinearLayout, mLayoutParams);

        
        /*
         * Lets edit our webview to add settings accordingly!
         */        
        webview = new WebView(this);
        webview.setBackgroundColor(Color.BLACK);
        webview.getSettings().setJavaScriptEnabled(true);
        // Plugins must be enabled for the .swf to be handed to the Flash plugin.
        webview.getSettings().setPluginsEnabled(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webview.setSoundEffectsEnabled(false);
        
        
        /*
         * webview is finally ready to be shown to the public
         */
        webview.loadUrl(urlToSWF);
        
        /*
         * Intercept back button pressed to give pop dialog explaining to quit
         */
    	
        webview.setOnKeyListener(
        		new View.OnKeyListener(){
        	    public boolean onKey(View v, int keyCode, KeyEvent event){
        	        // Only ACTION_DOWN opens the dialog, so one back press shows one dialog.
        	        // Returning false leaves the key unconsumed.
        	        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        	            
        	            AlertDialog.Builder builder = new AlertDialog.Builder(flashWebView);
        	            builder.setCancelable(true);
        	            builder.setTitle("Quit Game");
        	            builder.setMessage("Are you sure you want to quit?");
        	            builder.setInverseBackgroundForced(true);
        	            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        	                @Override
        	                public void onClick(DialogInterface dialog, int which) {
        	                	// Destroys the webview and ends the process outright, not just the
        	                	// activity.
        	                	webview.destroy();
        	    	        	webview = null;
        	    	        	finish();
        	    	        	System.exit(0);
        	                }
        	            });

        	            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
        	                @Override
        	                public void onClick(DialogInterface dialog, int which) {
        	                        dialog.dismiss();
        	                }
        	            });

        	            AlertDialog alert = builder.create();
        	            alert.show();

        	        }

        	        return false;
        	    }
        	});

        /*
         * Add the webview and the loading image above the control area
         */
        
        //Loading the game screen
        addContentView(webview, new LinearLayout.LayoutParams(screenWidth, screenHeight/6*5));

        //Loading the Flash Game image
        addContentView(new LoadingFlashGame(this), new LinearLayout.LayoutParams(screenWidth, screenHeight/6*5));
        
        /*
         * Touch handling on the game area (touch move and rapid fire)
         */
        webview.setOnTouchListener(new View.OnTouchListener(){
        
        	public boolean onTouch(View view, MotionEvent ev)
        	{
        		
        		final int action = ev.getAction();
        	    // Masking strips the pointer index, so the multi-touch variants of an action fall
        	    // into the same cases.
        	    switch (action & MotionEvent.ACTION_MASK) {
        		//ACTION_DOWN = first touch down on game
        	    case MotionEvent.ACTION_DOWN: {
        	    	if(touchDown == false){
        	    		touchDown = true;
        	    		if(onTouchMove == true && ev.getY() < screenHeight/6*5){
        	    				// Replays the touch as MOVE, UP, then DOWN at the same point so
        	    				// the game sees a fresh press. Each dispatchTouchEvent re-enters
        	    				// this listener. dispatchedUp is set before the UP so the UP case
        	    				// swallows it instead of clearing touchDown. touchDown is already
        	    				// true when the replayed DOWN arrives, so the replay does not
        	    				// loop.
        	    				ev.setAction(MotionEvent.ACTION_MOVE);
        	    				view.dispatchTouchEvent(ev);
        	    				ev.setAction(MotionEvent.ACTION_UP);
        	    				dispatchedUp = true;
        	    				view.dispatchTouchEvent(ev);
		    				ev.setAction(MotionEvent.ACTION_DOWN);
		    				view.dispatchTouchEvent(ev);
        	    		}
        	    	}
        	    	break;
        	    }
        	    
        		//All non-primary pointers are up
        		case MotionEvent.ACTION_UP: {   
        			//The UP dispatched by onTouchMove is skipped once
        			if(dispatchedUp){
        				dispatchedUp = false;
        			}else{
        				touchDown = false;
        			}
        			break;
        		}
        		//At least one pointer is still down.
        		case MotionEvent.ACTION_MOVE: {         			
        	    	if(rapidFire == true && ev.getY() < screenHeight/6*5){
        	    		enterMovement:
        	    		{
    	    				// Rapid fire counts MOVE events inside the game area and re-presses
    	    				// after rapidCount of them. With rapidCount 5, the sixth MOVE injects
    	    				// UP then DOWN. The injected UP re-enters this listener and clears
    	    				// touchDown, and the DOWN sets it again. moveCount is not reset when a
    	    				// gesture ends, so the count carries over to the next one.
    	    				if(moveCount < rapidCount){
    	    					moveCount++;
    	    					break enterMovement;
    	    				}else{
    	    					ev.setAction(MotionEvent.ACTION_UP);
    	    					view.dispatchTouchEvent(ev);
      	    					ev.setAction(MotionEvent.ACTION_DOWN);
      	    					view.dispatchTouchEvent(ev);        	    					
    	    					moveCount = 0;
    	    				}
        	    		}
        	    	}
        			break;
        		}
        	    }

        	    // Returning false lets the webview handle every original event itself. This
        	    // listener only adds injected events.
        	    return false;
        	}
        });
    
        /*
         * Load our buttons
         */
        screenWidth = (int)(screenWidth-9f/desiredWidth*screenWidth);
        
        // normal button, full and half size
        bitmap[0] = loadBitmap(R.drawable.button);
        // Just above, screenWidth was reduced by 9/800 of itself (800 becomes 791), and loadBitmap
        // scales against it. Every button size and position below uses that reduced width. The
        // width is cut to 6/7 with integer division first (140/7*6 = 120). The height is one sixth
        // of the screen, the strip under the 5/6-high webview, so a 720-high screen gives
        // 120-pixel buttons.
        bitmap[0] = Bitmap.createScaledBitmap(bitmap[0], bitmap[0].getWidth()/7*6, screenHeight/6, true);
        // The half-size variant keeps the width and halves the height, so two fit stacked in the
        // strip. bitmap indices are 0 normal, 1 normal half, 2 pressed and 3 pressed half.
        bitmap[1] = Bitmap.createScaledBitmap(bitmap[0], bitmap[0].getWidth(), bitmap[0].getHeight()/2, true);
        
        // pressed button, full and half size
        bitmap[2] = loadBitmap(R.drawable.buttonpressed);
        bitmap[2] = Bitmap.createScaledBitmap(bitmap[2], bitmap[2].getWidth()/7*6, screenHeight/6, true);
        bitmap[3] = Bitmap.createScaledBitmap(bitmap[2], bitmap[2].getWidth(), bitmap[2].getHeight()/2, true);
        
        //Set the default button positions
        button[0].setCoords(0, screenHeight-bitmap[0].getHeight());
        // The default bottom row puts 0 and 1 from the left edge and 2 and 3 ending at the right
        // edge. The layouts below move some of these or restack them in half size.
        button[1].setCoords(bitmap[0].getWidth(), screenHeight-bitmap[0].getHeight());
        button[2].setCoords(screenWidth-bitmap[0].getWidth()*2, screenHeight-bitmap[0].getHeight());
        button[3].setCoords(screenWidth-bitmap[0].getWidth(), screenHeight-bitmap[0].getHeight());
        
        // numberOfButtons limits which entries of button are hit-tested and drawn. Layout 0 leaves
        // it at 0 and creates no buttonsView, and layout 1 uses only button[0].
        if(buttonLayout == 1){
        	numberOfButtons = 1;
        }else if (buttonLayout == 2){
        	// four buttons
        	numberOfButtons = 4;
        }else if (buttonLayout == 3){
        	// five buttons
        	button[3].setHalfSized(1);
        	// Button 3 takes the top half of the right slot and button 4 the bottom half beneath
        	// it.
        	button[4].setCoords(screenWidth-bitmap[0].getWidth(), screenHeight-bitmap[0].getHeight()/2);
        	button[4].setHalfSized(1);
        	numberOfButtons = 5;
        }else if (buttonLayout == 4){
        	// six buttons
        	button[2].setHalfSized(1);
        	button[3].setHalfSized(1);
        	// Buttons 2 and 3 take the top halves of the two right slots, and buttons 4 and 5 the
        	// bottom halves.
        	button[4].setCoords(screenWidth-bitmap[0].getWidth()*2, screenHeight-bitmap[0].getHeight()/2);
        	button[4].setHalfSized(1);
        	button[5].setCoords(screenWidth-bitmap[0].getWidth(), screenHeight-bitmap[0].getHeight()/2);
        	button[5].setHalfSized(1);
        	numberOfButtons = 6;
        }else if (buttonLayout == 5){
        	// two buttons
        	button[1].setCoords(screenWidth-bitmap[0].getWidth(), screenHeight-bitmap[0].getHeight());
        	numberOfButtons = 2;
        }else if (buttonLayout == 6){
        	// three buttons
        	button[2].setCoords(screenWidth-bitmap[0].getWidth(), screenHeight-bitmap[0].getHeight());
        	numberOfButtons = 3;
        }
        
        /*
         * Add the buttons to the webView!
         */
        if(buttonLayout != 0){
	        buttonsView = new ButtonsView(this);
	        addContentView(buttonsView, mLayoutParams);
	        
	        // buttonsView fills the whole window and was added last, so it sees touches first.
	        // Returning false on ACTION_DOWN leaves the gesture to the webview below. Once it
	        // returns true, it owns the gesture and forwards game-area pointers to the webview
	        // itself through webviewPointer.
	        buttonsView.setOnTouchListener(new View.OnTouchListener(){
	            public boolean onTouch(View view, MotionEvent ev)
	            {
	            	boolean _return = false;
	        		
	        			switch (ev.getAction() & MotionEvent.ACTION_MASK)
	        			{
	        			case MotionEvent.ACTION_DOWN:
	        				{
	        					float x = ev.getX();
	        					float y = ev.getY();
	        					for(int i = 0; i < numberOfButtons; i++){
	        						if ((x > button[i].getX() && x < button[i].getX()+bitmap[button[i].getHalfSized()].getWidth()) && (y > button[i].getY() && y < button[i].getY()+bitmap[button[i].getHalfSized()].getHeight())){
	        							if(button[i].getPressed() == false){
	        								button[i].setPressed(true);
	        								button[i].setPointer(0);
	        								_return = true;
	        							}
	
	        						}
	        					}
	        					break;
	        				}
	        			case MotionEvent.ACTION_POINTER_DOWN:
	        				{
	        					// Pointers are tracked by index, not id. The ID mask and shift
	        					// yield the index of the pointer that went down.
	        					int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
										>> MotionEvent.ACTION_POINTER_ID_SHIFT;
	        					Log.d("debug", "ACTION_POINTER_DOWN in key area???");

	        					//Coordinates of the new pointer
	        					float x = ev.getX(pointerIndex);
	        					float y = ev.getY(pointerIndex);
	        							        					
	        			        // When the new pointer's index is not the last, every tracked
	        			        // index from it up, for buttons and the webview, is shifted up by one.
	        			        if(pointerIndex < ev.getPointerCount()-1){
		        		    		//If pointers from the new one going forward, increment them
		        		    		for(int i = 0; i < numberOfButtons; i++){
		        		        		   
		        		        	   if(button[i].getPointer() >= pointerIndex)
		        		        		   button[i].setPointer(button[i].getPointer()+1);
		        		        		   
		        		           }
	        		    			if(webviewPointer >= pointerIndex)
	        		    				webviewPointer++;
							    }
	        					
	        					// If it is in a button area
	        					for(int i = 0; i < numberOfButtons; i++){
	        						if ((x > button[i].getX() && x < button[i].getX()+bitmap[button[i].getHalfSized()].getWidth()) && (y > button[i].getY() && y < button[i].getY()+bitmap[button[i].getHalfSized()].getHeight())){
	        							if(button[i].getPressed() == false){
	        								button[i].setPressed(true);
	        								button[i].setPointer(pointerIndex);
	        								_return = true;
	        							}
	
	        						}
	        					}

	        					//If in webview area
	        					if(y < screenHeight/6*5){
	        						ev.setAction(MotionEvent.ACTION_DOWN);
	        		    			ev.setLocation(ev.getX(pointerIndex), ev.getY(pointerIndex));
	        		    			webview.dispatchTouchEvent(ev);
	        					    webviewPointer = pointerIndex;
	        					    _return = true;
	        					}
	        			    			
	        					
	        					break;
	        				}
	        			case MotionEvent.ACTION_MOVE:
	        				{
		        					// A pointer holding a button that slides onto another,
		        					// unpressed button releases the first and presses the second,
		        					// keeping its pointer index. Sliding onto empty space keeps
		        					// the original button pressed.
		        					for(int i = 0; i < numberOfButtons; i++){
		        						   if(button[i].getPointer() != -1){
		        							   int thePointer = button[i].getPointer();
		        							   
		        							   float x = ev.getX(button[i].getPointer());
		        							   float y = ev.getY(button[i].getPointer());

				        					// If it is in a button area
				        					for(int i2 = 0; i2 < numberOfButtons; i2++){
				        						if ((x > button[i2].getX() && x < button[i2].getX()+bitmap[button[i2].getHalfSized()].getWidth()) && (y > button[i2].getY() && y < button[i2].getY()+bitmap[button[i2].getHalfSized()].getHeight())){
				        							
				        							if(button[i2].getPressed() == false){
				        								button[i].setPressed(false);
						        						button[i].setPointer(-1);
				        								button[i2].setPressed(true);
				        								button[i2].setPointer(thePointer);
				        							}
				        								
				        						}
				        					}
		        						   }
		        					}
				        					
	        					// MOVE is forwarded with the location of the webview's pointer. It
	        					// is always consumed, so the rest of the gesture keeps arriving
	        					// here.
	        					if(webviewPointer != -1){
		        					ev.setLocation(ev.getX(webviewPointer), ev.getY(webviewPointer));
		        					webview.dispatchTouchEvent(ev);
	        					}
	        					
	        					_return = true;
	        					
	        					break;
	        				}
	        			case MotionEvent.ACTION_UP:
	        			{	
	        				// ACTION_UP means the last pointer left, so every pressed button is
	        				// released whatever its pointer, and the webview's pointer gets its UP.
	        				if(webviewPointer != -1){
	        					webview.dispatchTouchEvent(ev);
	        					webviewPointer = -1;
	        					_return = true;
	        				}
	        				for(int i = 0; i < numberOfButtons; i++){
	    						   if(button[i].getPressed()){
	    							button[i].setPressed(false);
	    							button[i].setPointer(-1);
	        						_return = true;
	    						   }
	    					}
	        				
	        				break;
	        			}
	        			case MotionEvent.ACTION_POINTER_UP:
	        			  {
	        			     int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

						 // The lifted pointer is matched against webviewPointer and the button
						 // pointers using indices from before the removal. Only after that are the
						 // indices above it shifted down.
						 if(webviewPointer == pointerIndex){
							Log.d("debug", "wut pointer_up");
	        			    		ev.setAction(MotionEvent.ACTION_UP);
	        		    			ev.setLocation(ev.getX(pointerIndex), ev.getY(pointerIndex));
	        		    			webview.dispatchTouchEvent(ev);
	        					webviewPointer = -1;
	        					_return = true;
						 }
	        		           
	        		           for(int i = 0; i < numberOfButtons; i++){
	        		        	   if(button[i].getPointer() == pointerIndex && button[i].getPressed()){
	        		        		   button[i].setPressed(false);
			        				   button[i].setPointer(-1);
	        		        		   _return = true;
	        		        	   }
	        		           }

	        			        if(pointerIndex < ev.getPointerCount()-1){
		        		    		//If pointers above the lifted one going back, decrement them
		        		    		for(int i = 0; i < numberOfButtons; i++){
		        		        		   if(button[i].getPointer() > pointerIndex)
		        		        			   button[i].setPointer(button[i].getPointer()-1);
		        		        		   
		        		           		}
	        		    			if(webviewPointer > pointerIndex)
	        		    				webviewPointer--;
							    }
	        		    		
	        		           
	        			     break; 
	        			  }
	        			// Any other action, including cancel, is consumed.
	        			default:
	        			{
	        				_return = true;
	        				break;
	        			}
	        			}
	            	return _return;
	            }


	        });
       }
    }
    public class ButtonsView extends View
    {
      public Paint paint = new Paint();
      public Paint halfSizePaint;
      public ButtonsView(Context context)
      {
        super(context);
        paint.setAlpha(255);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(42);
        halfSizePaint = new Paint();
        halfSizePaint.setAlpha(255);
        halfSizePaint.setColor(Color.DKGRAY);
        halfSizePaint.setTextSize(30);
        // screenWidth is already the reduced width here. Text shrinks below 750.
        if(screenWidth < 750){
            paint.setTextSize(18);
            halfSizePaint.setTextSize(12);
        }
      }

      @Override
      protected void onDraw(Canvas canvas)
      {
	    int pressedOffset;  	
        for(int i = 0; i < numberOfButtons; i++){
    		pressedOffset = 0;
    		
    		if(button[i].getPressed()){
        		pressedOffset = 2;
    		}
    		
            canvas.drawBitmap(bitmap[button[i].getHalfSized()+pressedOffset], button[i].getX(), button[i].getY(), null);
            if(button[i].getHalfSized() == 0){
	            // Label positions are fractions of the full-size bitmap. Above 854 (reduced width)
	            // the label starts at 4/13 of its width; otherwise it starts at 1/3 and sits 4 px
	            // lower.
	            if(screenWidth > 854)
	            	canvas.drawText(button[i].buttonText, button[i].getX()+bitmap[0].getWidth()/13*4+button[i].getOffsetX(), button[i].getY()+bitmap[0].getHeight()/3*2+button[i].getOffsetY(), paint);
		        else
	            	canvas.drawText(button[i].buttonText, button[i].getX()+bitmap[0].getWidth()/3+button[i].getOffsetX(), button[i].getY()+bitmap[0].getHeight()/3*2+4+button[i].getOffsetY(), paint);
            }else{
            	// Half-size labels start at 3/8 of the full width and 4/5 down the half height,
            	// using the smaller halfSizePaint.
            	canvas.drawText(button[i].buttonText, button[i].getX()+bitmap[0].getWidth()*3/8+button[i].getOffsetX(), button[i].getY()+bitmap[1].getHeight()/5f*4f+button[i].getOffsetY(), halfSizePaint);
            }
        }
      }
    }
    public class LoadingFlashGame extends View
    {
    	Bitmap loadingFlashGame;
    	public LoadingFlashGame(Context context)
    	{
    		super(context);
    		loadingFlashGame = loadBitmap(R.drawable.loadingflashgame);
    	}
    	@Override
    	protected void onDraw(Canvas canvas)
    	{
    		// Centered using screenWidth at draw time, which by then is the reduced width, and the
    		// full screenHeight.
    		canvas.drawBitmap(loadingFlashGame, screenWidth/2-loadingFlashGame.getWidth()/2, screenHeight/2-loadingFlashGame.getHeight()/2, null);
    	}
    }
    
    /**
     * Treats each image as drawn for an 800x480 screen and keeps its share of the screen, so a
     * 200x80 image on 1280x720 becomes 320x120. It uses screenWidth at call time, so images loaded
     * after the reduction in onCreate come out slightly narrower.
     */
    public Bitmap loadBitmap(int resId){
        // load an image (use R.drawable if you have it in your project resources)
        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);

        float widthDivider = (float)bitmap.getWidth()/desiredWidth;
        float heightDivider = (float)bitmap.getHeight()/desiredHeight;
        
	    float scaledWidth = screenWidth*widthDivider;
	    float scaledHeight = screenHeight*heightDivider;
	    
	    return(Bitmap.createScaledBitmap(bitmap, (int)scaledWidth, (int)scaledHeight, true));
    }
    
	@Override
	public void onPause() {
			Log.d("FlashWebView", "onPause called");
		    super.onPause();
		    // WebView.onPause and onResume are public only from API 11, so they are called by
		    // reflection. On older platforms the NoSuchMethodException is printed and nothing else
		    // happens.
		    try {
		        Class
		        .forName("android.webkit.WebView")
		        .getMethod("onPause", (Class[]) null)
		        .invoke(webview, (Object[]) null);

		    } catch(ClassNotFoundException cnfe) {
		    	cnfe.printStackTrace();
		    } catch(NoSuchMethodException nsme) {
		    	nsme.printStackTrace();
		    } catch(InvocationTargetException ite) {
		    	ite.printStackTrace();
		    } catch (IllegalAccessException iae) {
		    	iae.printStackTrace();
		    } catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}

	}
	
	@Override
	public void onResume() {
			Log.d("FlashWebView", "onResume called");
			super.onResume();
		    // Same reflection path as in onPause.
		    try {
		        Class
		        .forName("android.webkit.WebView")
		        .getMethod("onResume", (Class[]) null)
		        .invoke(webview, (Object[]) null);

		    } catch(ClassNotFoundException cnfe) {
		    	cnfe.printStackTrace();
		    } catch(NoSuchMethodException nsme) {
		    	nsme.printStackTrace();
		    } catch(InvocationTargetException ite) {
		    	ite.printStackTrace();
		    } catch (IllegalAccessException iae) {
		    	iae.printStackTrace();
		    } catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}

	}
	
	/**
	 * These AdListener callbacks take no action on ad events.
	 */
	@Override
	public void onFailedToReceiveAd(AdView adview) {
	}

	@Override
	public void onFailedToReceiveRefreshedAd(AdView adview) {
	}

	@Override
	public void onReceiveAd(AdView adview) {
	}

	@Override
	public void onReceiveRefreshedAd(AdView adview) {
	}
	
	
    @Override   
    public boolean onCreateOptionsMenu(Menu menu) {   
           super.onCreateOptionsMenu(menu);   

           // Item ids 0, 1 and 2 must match the cases in onOptionsItemSelected. The haptic toggle
           // is offered only when buttons exist.
           menu.add(0, 0, 0, "Toggle Keyboard");
           if(buttonLayout != 0)
               menu.add(0, 1, 0, "Toggle Haptic");
           menu.add(0, 2, 0, "Quit Game");

           return true;   
    } 
    
    /**
     * touchDown and dispatchedUp are the game-area listener's state for the replayed onTouchMove
     * sequence.
     */
    public boolean touchDown = false;
    public boolean dispatchedUp = false;
    public int dispatchedTouchCount = 0;
    public int leftPointer = -1;
    public int rightPointer = -1;
    /**
     * Index of the pointer that buttonsView forwards to the webview, or -1 when none.
     */
    public int webviewPointer = -1;    
    
    
	@Override   
    public boolean onOptionsItemSelected(MenuItem item) {   
           switch (item.getItemId()) {   

           case 0: {   
        	   InputMethodManager mgr = (InputMethodManager) flashWebView.getSystemService(Context.INPUT_METHOD_SERVICE); 
        	   mgr.toggleSoftInput(0,0);
        	   
               return true;      
           }   
           case 1: {      
        	   if(hapticEnabled)
        		   hapticEnabled = false;
        	   else
        		   hapticEnabled = true;
               return true;          
           }   
           case 2: {       
        	   // Same shutdown as the quit dialog's Yes button.
        	   webview.destroy();
        	   webview = null;
        	   finish();
        	   System.exit(0); 
               return true;          
           }   
           default: {   
       
           }   
           }   

           return false;   
    }

}
