/*
 * Callbacks a game implements: lifecycle (init, exit, load, save), event codes, screen format and
 * size changes, a per-tick update returning an int, and painting.
 */
package com.EvleRex;

import javax.microedition.lcdui.Graphics;

public interface Interface_Game
{
	void  GameEvent(int code);
	
	void  GameScreenChange(int f,int w,int h);
										
	void  GameInit();

    void  GameExit();
	
    void  GameLoad();

    void  GameSave();

	int   GameTick();

    void  GamePaint(Graphics g);
}
