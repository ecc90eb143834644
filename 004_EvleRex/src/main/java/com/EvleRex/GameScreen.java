/*
 * Draws the game into an off-screen image, copies it to the screen, and forwards key, pointer,
 * visibility and resize events to the GameApplication controller given at construction, with
 * EventHooks told about key events and painting. Device key events arrive through the BlackBerry
 * KeyListener methods, are converted by mapKeyCode and then take the same keyPressed, keyRepeated
 * and keyReleased paths as canvas key events. One or two java.util.Timer objects run RepaintTask
 * and RepaintTask2 instances at a set period, while pauseUpdates and resumeUpdates only flip the
 * running flag. The static package-level accessors at the end expose that timing state and the
 * controller to other classes in the package.
 */
package com.EvleRex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.ui.Keypad;

/**
 *  Hosts the timer used in a MIDlet application.
 */
public class GameScreen extends GameCanvas implements

    GameConstants, KeyListener
    
{
    /**
     * Timing modes for startTimer and startTimers; only MODE_1 selects fixed-delay scheduling, and
     * any other value schedules at a fixed rate.
     */
    public static final int MODE_0 = ( 0 );
    public static final int MODE_1 = ( 1 );
    public static final int MODE_2 = ( 2 );
    public static final int MODE_4 = ( 4 );
    
    private GameApplication controller;
    private boolean running = ( false );
    private boolean dualTimer;
    private Timer timer;
    private Timer secondTimer;
    private TimerTask timerTask;
    private TimerTask secondaryTimerTask;
    /**
     * Period in milliseconds and mode of the main timer; with two timers only the first timer's
     * values are kept here.
     */
    private int period;
    private int timingMode;
    private int spareIntA; 
    private int spareIntB;
    private long spareLong;
    /**
     * Image the controller paints into; the constructor, sizeChanged and setFullScreenMode
     * recreate it so it follows the canvas size.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    
    /**
     * The first call to paint draws nothing and only clears this flag.
     */
    private boolean skipFirstPaint = ( true );
   
    private static boolean pendingFlag;
    
    public static Command softKeyLeft = null;
    public static Command softKeyRight = null;

    public static int eventCountA = ( 0 );
    public static int eventCountB = ( 0 );
    public static int eventCountC = ( 0 );
    public static int eventCountD = ( 0 );

    private static final int KEY_MASK_A = 268566528;
    private static final int KEY_MASK_B = 1769472;
    private static final int KEY_MASK_C = 1114112;
    private static final int KEY_MASK_D = 1179648;

    /**
     * Entry n lists the characters cycled by digit key n, with the digit itself last; entry 0
     * holds space, plus and newline, and the letter entries add accented letters after the plain
     * ones.
     */
    public static String[] T9_CHARS =
        {
            " +\n0",
            ".,-?!'@:;/\\()\"1{}_%",
            "abc\u00E7\u00E0\u00E2\u00E1\u00E4\u00E62",
            "def\u00E9\u00E8\u00EA\u00EB3",
            "ghi\u00EE\u00EF\u00ED4",
            "jkl5",
            "mno\u00F4\u00F3\u00F6\u00F16",
            "pqrs\u00DF7",
            "tuv\u00F9\u00FB\u00FA\u00FC8",
            "wxyz9"
        };

    public void onFrame
    (
        long frameTime
    )
    {
    }
    
    public GameScreen( GameApplication controller )
    {
        // Passing false leaves canvas key events enabled, so keyPressed, keyRepeated and
        // keyReleased are still called by the platform.
        super( false );
        
        backBuffer = Image.createImage( getWidth(), getHeight() );
        backGraphics = backBuffer.getGraphics();
        
        this.controller = controller;
        
        // Registering with the BlackBerry Application makes keyDown, keyRepeat and keyUp receive
        // raw device codes; key-up events must be switched on explicitly for keyUp to be called.
        Application.getApplication().addKeyListener( this );
        Application.getApplication().enableKeyUpEvents( true );
    }
    
    public void paint( Graphics g )
    {
        if ( skipFirstPaint )
        {
            skipFirstPaint = false;
            return;
        }
        
        // GameApplication.initialized is consumed here: the first paint after it is set turns
        // updates back on and clears it, so this happens once per setting.
        if ( GameApplication.initialized )
        {
            GameApplication.initialized = false;
            resumeUpdates();
        }
        
        // While suppressInput is set the back buffer is neither redrawn nor copied;
        // EventHooks.drawOverlay still runs on the screen Graphics.
        if ( !EventHooks.suppressInput )
        {
            // Both Graphics objects are reset to an untranslated origin so the controller draws in
            // canvas coordinates and the buffer lands at 0,0 whatever translation an earlier call
            // left behind.
            g.translate( -g.getTranslateX(), -g.getTranslateY() );
            backGraphics.translate
            (
                -backGraphics.getTranslateX(),
                -backGraphics.getTranslateY()
            );
        
            controller.paint( backGraphics );
            g.drawImage( backBuffer, 0, 0, ( Graphics.TOP | Graphics.LEFT ) );
        }

        EventHooks.drawOverlay(g);
    }
    
    protected void keyPressed
    (
        int keyCode
    )
    {
        // Exceptions from the controller, the hook or getGameAction, which rejects codes that are
        // not valid key codes, are swallowed so the event does not reach the platform.
        try
        {
            int code = ( keyCode );
            int key = ( keyCode );
            
            // With suppressInput set the controller sees no press, but EventHooks.onKeyPressed
            // still receives the code and its game action.
            if ( !EventHooks.suppressInput )
            {
                controller.keyPressed( key );
            }
            
            EventHooks.onKeyPressed
            (
                key,
                getGameAction
                (
                    key
                )
            );
        }
        catch ( final Exception e1 )
        {
        }
    }
    
    protected void keyRepeated
    (
        int keyCode
    )
    {
        int code = ( keyCode );
        // Unlike press and release, a repeat has no try block, ignores suppressInput and is not
        // passed to EventHooks.
        controller.keyRepeated( keyCode );
    }
    
    protected void keyReleased
    (
        int keyCode
    )
    {
        try
        {
            int code = ( keyCode );
            int key = ( keyCode );
            
            // Releases follow the same rules as keyPressed: suppressInput hides them from the
            // controller only, and exceptions are swallowed.
            if ( !EventHooks.suppressInput )
            {
                controller.keyReleased( key );
            }
            
            EventHooks.onKeyReleased
            (
                key,
                getGameAction
                (
                    key
                )
            );
        }
        catch ( final Exception e1 )
        {   
        }
    }

    /**
     * Always returns false, so character events are left to the system.
     */
    public boolean keyChar
    (
        char key,
        int status,
        int time
    )
    {
        return false;
    }

    public boolean keyDown
    (
        int keycode,
        int time
    )
    {
        // The device code is converted by mapKeyCode and then takes the same path as a canvas key
        // press.
        keyPressed
        (
            mapKeyCode(keycode)
        );
        // Returns true, consuming the event, for every code except KEY_MASK_C and KEY_MASK_D,
        // which are passed on to the system as well.
        return !((keycode == KEY_MASK_C) || (keycode == KEY_MASK_D));
    }

    public boolean keyRepeat
    (
        int keycode,
        int time
    )
    {
        keyRepeated
        (
            mapKeyCode(keycode)
        );
        // Repeats and releases always return false, so the system also receives them.
        return false;
    }

    public boolean keyStatus
    (
        int keycode,
        int time
    )
    {
        return false;
    }

    public boolean keyUp
    (
        int keycode,
        int time
    )
    {
        keyReleased
        (
            mapKeyCode(keycode)
        );
        return false;
    }
    
    private static int mapKeyCode
    (
        int keyCode
    )
    {
        // Keeps Keypad.map's value when it lies in 1 to 127. Otherwise the raw Keypad.key value
        // replaces it, unless that key is on the keypad, in which case the out-of-range mapped
        // value is returned unchanged; for example a map of 0 for a key not on the keypad returns
        // Keypad.key.
        int map = ( Keypad.map( keyCode ) );
            
        if
        (
            ( ( map <= 0 || map > 127 ) &&
              !( Keypad.isOnKeypad((char)Keypad.key( keyCode )) ) )
        )
        {
            map = ( Keypad.key( keyCode ) );
        }
            
        return map;
    }

    protected void pointerPressed( final int x, final int y )
    {
        // Touch events go straight to the controller, with no EventHooks call and no suppressInput
        // check.
        controller.pointerPressed(x, y);
    }
    protected void pointerReleased( final int x, final int y )
    {
        controller.pointerReleased(x, y);
    }
    protected void pointerDragged( final int x, final int y )
    {
        controller.pointerDragged(x, y);
    }
    
    protected void hideNotify()
    {
        // On hide the controller is told before updates pause; if controller.hideNotify throws,
        // pauseUpdates is skipped and the exception is swallowed.
        try {
            controller.hideNotify();
            pauseUpdates();
        } catch ( final Exception e2 ) { }
    }
    
    protected void showNotify()
    {
        try
        {
            
            // On show updates resume before the controller is told, so the running flag is already
            // set when its showNotify runs.
            resumeUpdates();
            controller.showNotify();
        }
        
        catch ( final Exception e3 )
        {
        }
    }

    protected void sizeChanged( final int width, final int height )
    {
        // The buffer is rebuilt from getWidth and getHeight rather than the parameters, and before
        // the controller hears of the change; the old image contents are lost.
        backBuffer = Image.createImage( getWidth(), getHeight() );
        backGraphics = backBuffer.getGraphics();
        controller.sizeChanged( width, height );
    }

    public void setFullScreenMode( final boolean mode )
    {
        // Switching full-screen mode changes the drawable area, so the buffer is recreated at the
        // new size; the controller is not notified here.
        super.setFullScreenMode( mode );
        backBuffer = Image.createImage( getWidth(), getHeight() );
        backGraphics = backBuffer.getGraphics();
    }
    
    public void startTimer( int timeSlice, int timeflow )
    {
        // An existing task triggers stopTimers first, so only one main timer runs.
        if ( timerTask != null ) stopTimers();
        
        timingMode = ( timeflow );
        period = ( timeSlice );
        running = ( true );
        dualTimer = ( false );
        timerTask = ( new RepaintTask( this ) );
        timer = ( new Timer() );
        
        // Each call creates a new Timer thread that runs the task at once and then every timeSlice
        // milliseconds. MODE_1 uses fixed delay, where a late run pushes later runs back; other
        // modes use a fixed rate, which runs extra times to catch up after a delay.
        if ( timeflow == MODE_1 )
        {
            timer.schedule( timerTask, 0, timeSlice );    
        }
        else
        {
            timer.scheduleAtFixedRate( timerTask, 0, timeSlice );
        }
    }
    
    public void startTimers
    (
        int timeSliceA,
        int timeflowA,
        int timeSliceB,
        int timeflowB
    )
    {
        // Either existing task triggers a stop first; only timer A's mode and period are stored,
        // while timer B's period exists only in its schedule.
        if ( timerTask != null || secondaryTimerTask != null ) stopTimers();
        
        timingMode = ( timeflowA );
        running = ( true );
        dualTimer = ( true );
        period = ( timeSliceA );
        timerTask = ( new RepaintTask( this ) );
        secondaryTimerTask = ( new RepaintTask2( this ) );
        timer = ( new Timer() );
        secondTimer = ( new Timer() );

        if ( timeflowA == MODE_1 ) {
            timer.schedule( timerTask, 0, timeSliceA );    
        } else {
            timer.scheduleAtFixedRate( timerTask, 0, timeSliceA );
        }
        
        // Timer B picks fixed delay or fixed rate on its own, by the same MODE_1 test.
        if ( timeflowB == MODE_1 ) {
            secondTimer.schedule( secondaryTimerTask, 0, timeSliceB );
        }
        else {
            secondTimer.scheduleAtFixedRate( secondaryTimerTask, 0, timeSliceB );
        }
    }
 
    public void stopTimers()
    {
        // Both the Timer and its task are cancelled so neither runs again; the second pair is
        // cancelled only while dualTimer is set.
        if ( timer != null ) timer.cancel();
        if ( timerTask != null ) timerTask.cancel();
        if ( dualTimer )
        {
            if ( secondTimer != null ) secondTimer.cancel();
            if ( secondaryTimerTask != null ) secondaryTimerTask.cancel();
        }
        
        secondaryTimerTask = null;
        // Clears running, so isRunning reports false until a new start or resumeUpdates.
        running = ( false );
        dualTimer = ( false );
        secondTimer = null;
        timer = null;
        secondTimer = null;
    }
    
    public void pauseUpdates()
    {
        // Only the flag changes; the timers keep firing, and any reaction to the flag depends on
        // callers of isRunning.
        running = ( false );
    }
    
    public void resumeUpdates()
    {
        running = ( true );
    }
  
    public static boolean isAvailable()
    {
        // Always reports true.
        return ( true );
    }
    
    public int getHeight()
    {
        return super.getHeight();
    }

    public static int noAction(int value)
    {
        // Returns -1 for any input.
        return -1;
    }
    
    private static int passThrough(int value)
    {
        return value;
    }
    
    static boolean isRunning(GameScreen screen)
    {
        // These package-level static accessors read a given screen's private fields; passTime
        // returns its time argument unchanged.
        return screen.running;
    }

    static int getTimingMode(GameScreen screen)
    {
        return screen.timingMode;
    }
    
    static int getPeriod(GameScreen screen)
    {
        return screen.period;
    }
    
    static long passTime(GameScreen screen, long time)
    {
        return time;
    }
    
    static GameApplication getController(GameScreen screen)
    {
        return screen.controller;
    }
    
    static boolean isDualTimer(GameScreen screen)
    {
        return screen.dualTimer;
    }
}
