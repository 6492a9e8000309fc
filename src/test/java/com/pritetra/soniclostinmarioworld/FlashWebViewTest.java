/*
 * Robolectric tests that start the FlashWebView activity on an 800x480 landscape mdpi screen and
 * check its on-screen buttons, touch routing, menus, quit dialog and lifecycle hand-off to the
 * webview. Most tests build the activity through start(), which uses RecordingFlashWebView so that
 * every key the buttons send is logged, and can pick a button layout from the intent. Synthetic
 * multi-pointer MotionEvents from touch() and pointerAction() go into buttonsView. The tests then
 * read button state and fields such as webviewPointer and touchDown. Listeners the activity set on
 * the webview are pulled out by reflection and called directly. yesQuitsTheProcess swaps the JVM
 * security manager and must put the previous one back.
 */
package com.pritetra.soniclostinmarioworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import java.io.InputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The qualifiers give every test an 800x480 landscape screen at mdpi, so dp equal pixels and the
 * button coordinates below are plain pixels, unless a test overrides the qualifiers as the
 * portrait test does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FlashWebViewTest
{
    /** Records the keys the buttons send, and takes buttonLayout from the intent when given. */
    public static class RecordingFlashWebView extends FlashWebView
    {
        /**
         * Each entry is "DOWN " or "UP " followed by the numeric key code, in dispatch order;
         * tests compare it against lists such as "DOWN 29", "UP 29".
         */
        public List<String> keys = new ArrayList<String>();

        /**
         * The extra is read after super.initializeGame, so it replaces whatever layout is set at
         * that point; when the intent has no extra, getIntExtra returns the current value and the
         * layout is unchanged.
         */
        @Override public void initializeGame(){
            super.initializeGame();
            buttonLayout = getIntent().getIntExtra("buttonLayout", buttonLayout);
        }

        /**
         * Any action other than ACTION_DOWN is logged as "UP". The event is still passed on to
         * super, so the activity behaves as in production.
         */
        @Override public boolean dispatchKeyEvent(KeyEvent event){
            keys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "DOWN " : "UP ") + event.getKeyCode());
            return super.dispatchKeyEvent(event);
        }
    }

    /** Records what the game-area listener dispatches back into its view, and feeds it back in. */
    static class ReplayView extends View
    {
        /**
         * Holds the masked action of every event dispatched into this view, both the test's own
         * and those the listener dispatches back, in call order.
         */
        List<Integer> actions = new ArrayList<Integer>();
        View.OnTouchListener listener;

        ReplayView(Context context, View.OnTouchListener listener){
            super(context);
            this.listener = listener;
        }

        /**
         * Calling the listener with this view means that any event the listener dispatches into
         * its view re-enters here, is recorded, and is handled again by the same listener.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent ev){
            actions.add(ev.getActionMasked());
            return listener.onTouch(this, ev);
        }
    }

    /** Blocks System.exit, which would end the test JVM. */
    static class NoExit extends SecurityManager
    {
        /**
         * Leaving checkPermission empty lets every other check pass, so only checkExit has an
         * effect.
         */
        @Override public void checkPermission(Permission permission) {}
        @Override public void checkExit(int status){ throw new SecurityException("exit " + status); }
    }

    static RecordingFlashWebView start(){
        // setup() runs the activity through create, start and resume and makes it visible, so
        // buttonsView and webview exist when the test begins.
        return Robolectric.buildActivity(RecordingFlashWebView.class).setup().get();
    }

    static RecordingFlashWebView start(int buttonLayout){
        Intent intent = new Intent().putExtra("buttonLayout", buttonLayout);
        return Robolectric.buildActivity(RecordingFlashWebView.class, intent).setup().get();
    }

    /** One MotionEvent with a pointer at each (x, y) pair. */
    static MotionEvent touch(int action, float... xy){
        // Coordinates come in x, y pairs, so the pointer count is half the varargs length; a
        // trailing odd value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for(int i = 0; i < count; i++){
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, so a test's pointer index also names the pointer
            // the activity tracks, as in the getPointer checks.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2*i];
            coords[i].y = xy[2*i+1];
        }
        // Arguments after coords are meta state, button state, x and y precision of 1, device id,
        // edge flags, source and flags, all zero; down and event times are 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static int pointerAction(int action, int index){
        // Packs the pointer index into the action's index bits; << binds tighter than |. For
        // example, ACTION_POINTER_DOWN (5) with index 1 gives 5 | 1 << 8 = 261.
        return action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }

    /** Each button in use as text, x, y and h for half size. */
    static String buttons(FlashWebView activity){
        StringBuilder out = new StringBuilder();
        for(int i = 0; i < activity.numberOfButtons; i++){
            FlashWebView.Button b = activity.button[i];
            // Each button is written as label, x, y and an "h" suffix when getHalfSized() is 1,
            // for example "A677,400h". Buttons are separated by spaces.
            out.append(b.buttonText).append(b.getX()).append(',').append(b.getY()).append(b.getHalfSized() == 1 ? "h " : " ");
        }
        // trim drops the trailing space, and a layout with zero buttons yields the empty string.
        return out.toString().trim();
    }

    /** A listener that onCreate set on the view, read from View's listener info. */
    static <T> T listener(View view, String field){
        // getListenerInfo is a hidden View method, so it is called by reflection; the field value
        // is cast to T unchecked, so a wrong type fails at the caller's assignment.
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(view, "getListenerInfo"), field);
    }

    static void pressBack(FlashWebView activity, int action){
        // Calls the webview's key listener directly with a bare KEYCODE_BACK event of the given
        // action, bypassing normal key dispatch.
        View.OnKeyListener listener = listener(activity.webview, "mOnKeyListener");
        listener.onKey(activity.webview, KeyEvent.KEYCODE_BACK, new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    }

    // The 140x80 placeholder button scales to 114x80 on the 791-px-wide strip (800 less 9/800).
    @Test public void startLoadsTheGameUnderSixButtons() throws Exception {
        FlashWebView activity = Robolectric.buildActivity(FlashWebView.class).setup().get();

        // The webview's last loaded URL must be exactly urlToSWF.
        assertEquals(activity.urlToSWF, shadowOf(activity.webview).getLastLoadedUrl());
        // The asset is found by the URL's last path segment, and its first three bytes must spell
        // FWS.
        try(InputStream swf = activity.getAssets().open(Uri.parse(activity.urlToSWF).getLastPathSegment())){
            byte[] signature = new byte[3];
            assertEquals(3, swf.read(signature));
            assertEquals("FWS", new String(signature, "US-ASCII"));
        }
        // This six-button string is the same as entry 4 of eachLayoutPlacesItsButtons, so a
        // default start uses layout 4.
        assertEquals("<0,400 >114,400 ^563,400h A677,400h v563,440h Z677,440h", buttons(activity));
        assertNotNull(activity.buttonsView);
        // The DKGRAY labels stand out from both the normal and the pressed art.
        for(int i = 0; i < 4; i++){
            int art = activity.bitmap[i].getPixel(activity.bitmap[i].getWidth()/2, activity.bitmap[i].getHeight()/2);
            // DKGRAY is 0xFF444444, so the middle pixel of each of the first four bitmaps must be
            // opaque with a green channel above 0x44 + 0x60 = 0xA4.
            assertTrue(Color.alpha(art) == 255 && Color.green(art) - Color.green(Color.DKGRAY) > 0x60);
        }
    }

    @Test public void buttonsSendKeysAndLeaveTheGameAreaToTheWebview(){
        RecordingFlashWebView activity = start();

        // Point 700,420 falls in button[3], the half-size A slot at 677,400, which spans 57x40.
        // The press sends key code 29 (KEYCODE_A) down and then up.
        assertTrue(activity.buttonsView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 700, 420)));
        assertTrue(activity.button[3].getPressed());
        assertTrue(activity.buttonsView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 700, 420)));
        assertFalse(activity.button[3].getPressed());
        assertEquals(List.of("DOWN 29", "UP 29"), activity.keys);

        // Point 400,200 lies in no button, so buttonsView returns false and leaves the touch to
        // the webview; no key is added.
        assertFalse(activity.buttonsView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 200)));
        assertEquals(2, activity.keys.size());
    }

    @Test public void pointersSlideBetweenButtonsAndReachTheWebview(){
        RecordingFlashWebView activity = start();

        // A pointer at 50,440 presses '<' (0..113 wide). Moving it to 170,440 lands in '>' at 114,
        // so the log shows release of 21 (DPAD_LEFT) before press of 22 (DPAD_RIGHT).
        activity.buttonsView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 440));
        activity.buttonsView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 170, 440));
        assertEquals(List.of("DOWN 21", "UP 21", "DOWN 22"), activity.keys);
        assertEquals(0, activity.button[1].getPointer());

        // The second pointer, index 1, lands in the game area, so webviewPointer records index 1;
        // lifting it resets webviewPointer to -1 while button[1] stays held by pointer 0.
        activity.buttonsView.dispatchTouchEvent(touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 170, 440, 400, 200));
        assertEquals(1, activity.webviewPointer);
        activity.buttonsView.dispatchTouchEvent(touch(pointerAction(MotionEvent.ACTION_POINTER_UP, 1), 170, 440, 400, 200));
        assertEquals(-1, activity.webviewPointer);
        assertTrue(activity.button[1].getPressed());
    }

    @Test public void liftingAPointerKeepsTheOthersTracked(){
        RecordingFlashWebView activity = start();

        // A game-area pointer lifted last ends the webview's gesture.
        activity.buttonsView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 440));
        activity.buttonsView.dispatchTouchEvent(touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 50, 440, 400, 200));
        // Lifting index 0, the button pointer, shifts the game-area pointer from index 1 down to
        // 0.
        activity.buttonsView.dispatchTouchEvent(touch(pointerAction(MotionEvent.ACTION_POINTER_UP, 0), 50, 440, 400, 200));
        assertEquals(0, activity.webviewPointer);
        assertTrue(activity.touchDown);
        activity.buttonsView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 400, 200));
        assertEquals(-1, activity.webviewPointer);
        assertFalse(activity.touchDown);

        // Only the indices above a lifted pointer move down, and only those from a new one up.
        activity.buttonsView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 440));
        activity.buttonsView.dispatchTouchEvent(touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 50, 440, 170, 440));
        activity.buttonsView.dispatchTouchEvent(touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 2), 50, 440, 170, 440, 700, 420));
        // A POINTER_UP event still lists all three pointers. Lifting index 1 shifts the A button's
        // pointer from 2 to 1, and '<' at index 0 is untouched.
        activity.buttonsView.dispatchTouchEvent(touch(pointerAction(MotionEvent.ACTION_POINTER_UP, 1), 50, 440, 170, 440, 700, 420));
        assertEquals(0, activity.button[0].getPointer());
        assertEquals(1, activity.button[3].getPointer());
        // A new pointer inserted at index 1 pushes the A button's pointer back up from 1 to 2.
        activity.buttonsView.dispatchTouchEvent(touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 50, 440, 170, 440, 700, 420));
        assertEquals(0, activity.button[0].getPointer());
        assertEquals(2, activity.button[3].getPointer());
    }

    @Test public void hapticToggleMakesPressesVibrate(){
        RecordingFlashWebView activity = start();

        // Pressing before haptic is turned on must not vibrate.
        activity.button[0].setPressed(true);
        assertFalse(shadowOf(activity.vibrator).isVibrating());
        activity.button[0].setPressed(false);

        // Menu item 1 toggles haptic on; after that, a real touch on '<' vibrates for exactly
        // vibrateTime milliseconds.
        assertTrue(shadowOf(activity).clickMenuItem(1));
        activity.buttonsView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 440));
        assertTrue(shadowOf(activity.vibrator).isVibrating());
        assertEquals(activity.vibrateTime, shadowOf(activity.vibrator).getMilliseconds());
    }

    @Test public void gameAreaOptionsReplayTouches(){
        FlashWebView activity = start();
        View.OnTouchListener gameArea = listener(activity.webview, "mOnTouchListener");
        ReplayView view = new ReplayView(activity, gameArea);

        // With rapidFire on, the test's own DOWN and six MOVEs are followed by an UP and a DOWN
        // that the listener dispatched after the sixth move. moveCount returns to 0 and touchDown
        // is set again.
        activity.rapidFire = true;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 200));
        for(int i = 0; i < 6; i++)
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 400, 200));
        assertEquals(List.of(0, 2, 2, 2, 2, 2, 2, 1, 0), view.actions);
        assertEquals(0, activity.moveCount);
        assertTrue(activity.touchDown);

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 400, 200));
        activity.rapidFire = false;
        // With onTouchMove on instead, a single DOWN makes the listener dispatch a MOVE, an UP and
        // a DOWN in turn, leaving touchDown true and dispatchedUp false.
        activity.onTouchMove = true;
        view.actions.clear();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 200));
        assertEquals(List.of(0, 2, 1, 0), view.actions);
        assertTrue(activity.touchDown);
        assertFalse(activity.dispatchedUp);
    }

    @Test public void backAsksBeforeQuitting(){
        FlashWebView activity = start();

        // A back key-up alone must not open the dialog; only key-down does.
        pressBack(activity, KeyEvent.ACTION_UP);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        pressBack(activity, KeyEvent.ACTION_DOWN);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit Game", shadowOf(dialog).getTitle());
        assertEquals("Are you sure you want to quit?", shadowOf(dialog).getMessage());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the button click posted, so the dismissal has taken
        // effect before the isShowing check.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertNotNull(activity.webview);
    }

    @Test public void yesQuitsTheProcess(){
        FlashWebView activity = start();
        pressBack(activity, KeyEvent.ACTION_DOWN);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The security manager is installed only after the click, so the exit happens in work that
        // runs when the looper idles.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try{
            // The exit status 0 reaches the test as the SecurityException message thrown from
            // NoExit.checkExit.
            assertEquals("exit 0", assertThrows(SecurityException.class, ShadowLooper::idleMainLooper).getMessage());
        }finally{
            // Restoring in finally keeps NoExit from blocking exits in later tests even if the
            // assertion fails.
            System.setSecurityManager(previous);
        }
        // By the time exit is attempted, the webview field has been cleared and the activity is
        // finishing.
        assertNull(activity.webview);
        assertTrue(activity.isFinishing());
    }

    @Test public void optionsMenuTogglesKeyboardAndIgnoresUnknownItems(){
        FlashWebView activity = start();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(3, menu.size());
        assertEquals("Toggle Keyboard", menu.findItem(0).getTitle());
        assertEquals("Toggle Haptic", menu.findItem(1).getTitle());
        assertEquals("Quit Game", menu.findItem(2).getTitle());

        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(activity).clickMenuItem(0));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        assertTrue(shadowOf(activity).clickMenuItem(0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // Clicking an id that is not in the menu returns false.
        assertFalse(shadowOf(activity).clickMenuItem(7));
    }

    @Test public void pauseAndResumeReachTheWebview(){
        ActivityController<FlashWebView> controller = Robolectric.buildActivity(FlashWebView.class).setup();
        FlashWebView activity = controller.get();
        controller.pause();
        assertTrue(shadowOf(activity.webview).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(activity.webview).wasOnResumeCalled());
    }

    @Test public void eachLayoutPlacesItsButtons(){
        String[] expected = {
            "",
            "<0,400",
            "<0,400 >114,400 ^563,400 A677,400",
            "<0,400 >114,400 ^563,400 A677,400h v677,440h",
            "<0,400 >114,400 ^563,400h A677,400h v563,440h Z677,440h",
            "<0,400 >677,400",
            "<0,400 >114,400 ^677,400",
        };
        // Each layout index from 0 to 6 starts a fresh activity with that extra; the message names
        // the failing layout.
        for(int layout = 0; layout < expected.length; layout++)
            assertEquals("layout " + layout, expected[layout], buttons(start(layout)));

        FlashWebView noButtons = start(0);
        assertNull(noButtons.buttonsView);
        RoboMenu menu = new RoboMenu(noButtons);
        noButtons.onCreateOptionsMenu(menu);
        // With layout 0 there is no buttons view and no haptic item (id 1), leaving two menu
        // items.
        assertNull(menu.findItem(1));
        assertEquals(2, menu.size());
    }

    // A pressed half-size button draws the pressed half-size art, which stays inside its slot.
    @Test public void pressedHalfButtonDrawsHalfSizeArt(){
        FlashWebView activity = start();
        // button[2] is the half-size '^' at 563,400. When pressed it draws bitmap[3], so that
        // bitmap's pixel 57,20 appears on screen at 620,420.
        activity.button[2].setPressed(true);
        Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        activity.buttonsView.draw(new Canvas(screen));

        int pressed = activity.bitmap[3].getPixel(57, 20);
        assertEquals(pressed, screen.getPixel(563+57, 420));
        // Row 439, the last row of the 40-pixel slot from 400, is left transparent.
        assertEquals(Color.TRANSPARENT, screen.getPixel(563+57, 439));
    }

    @Test @Config(qualifiers = "w480dp-h800dp-port-mdpi")
    public void portraitSizesAreSwappedToLandscape(){
        // A 480x800 portrait screen still gives a 791-wide, 480-high game area, the same as the
        // landscape default.
        FlashWebView activity = start();
        assertEquals(791, activity.screenWidth);
        assertEquals(480, activity.screenHeight);
    }
}
