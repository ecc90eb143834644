/*
 * Gives GameScreen static entry points that it calls on each key press and release and at the end
 * of each paint, but every body here is empty, so these calls change nothing. When suppressInput
 * is set, GameScreen skips controller painting and key forwarding.
 */
package com.EvleRex;

import javax.microedition.lcdui.Graphics;

/**
 * Hooks for canvas, key and paint events; every hook is empty here.
 */
public class EventHooks
{
    public static boolean suppressInput = ( false );
    
    public static void onCanvasEvent
    (
        GameScreen canvas,
        int x,
        int y
    )
    {
    }
    
    public static void onKeyPressed
    (
        int keyCode,
        int action
    )
    {
    }
    
    public static void onKeyReleased
    (
        int keyCode,
        int action
    )
    {
    }
    
    private static void clearState()
    {
    }
    
    public static void tick()
    {
    }
    
    public static void drawOverlay( Graphics gameGraphics )
    {
    }
    
    public static void logMessage
    (
        String message
    )
    {
    }

    public static void onPause()
    {
    }
}
