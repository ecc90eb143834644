package com.EvleRex;

/**
 * Swaps player 0 for the sound at levelIndex and plays it with levelParam as the loop count, off
 * the caller's thread. Does nothing while sound is off.
 */
final class LoaderThread extends Thread {
	private final int levelIndex;
	
	private final int levelParam;

	LoaderThread(final int levelIndex, final int levelParam) {
		this.levelIndex = levelIndex;
		this.levelParam = levelParam;
	}

	public final void run() {
		try {
			if (GameCore.soundEnabled) {
				try {
					SoundManager.players()[0].stop();
					SoundManager.players()[0].close();
					PlayerFactory.release(0);
				} catch (Exception exception) {
					// a failed release of the previous player is ignored
				}
				SoundManager.players()[0] = PlayerFactory.create(SoundManager.sounds()[this.levelIndex]);
				SoundManager.players()[0].setLoopCount(this.levelParam);
				// starts playback; a failure is passed to the handler below
				SoundManager.players()[0].play();
			}
			return;
		} catch (Exception loadExTwo) {
			loadExTwo.printStackTrace();
			new StringBuffer().append("ex: ").append(loadExTwo).toString();
		}
	}
}
