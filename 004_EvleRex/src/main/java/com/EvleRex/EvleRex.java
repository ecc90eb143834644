/*
 * MIDlet lifecycle shell: it creates one GameCanvas on the first startApp and reuses it on later
 * starts. Pause is forwarded to the canvas, and the canvas is destroyed only on unconditional
 * destroy or exit.
 */
package com.EvleRex;

import javax.microedition.midlet.MIDlet;

public final class EvleRex extends MIDlet
{
	GameCanvas	gamecanvas;

	protected void startApp()
	{
		if (gamecanvas == null) gamecanvas = new GameCanvas(this); 
		gamecanvas.start();
	}
	protected void pauseApp()
	{
		if(gamecanvas!=null) 
		{
			gamecanvas.pause();
			notifyPaused();
			if(gamecanvas!=null)gamecanvas.hideNotify();
		}
	} 
	protected void destroyApp(boolean unconditional)
	{ 
		if (unconditional)
		{
			if(gamecanvas!=null) gamecanvas.destroy();
			gamecanvas=null;
		}
	} 
	public void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}

}
