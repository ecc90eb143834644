/*
 * Plays sound effects through MediaTrack and holds at most one track at a time. init maps the ids
 * MENU, GAGNE and PERDU to resource ids 1, 2 and 3, and play builds its track from that map, so
 * init must run first. Every id shares the slot s_soundData[MENU], so the stop, mute and query
 * methods ignore their id argument. Exceptions are caught and logged instead of being passed to
 * callers.
 */
package com.EvleRex;

public class Audio {
	
    public static final int    MENU			= 0;
    public static final int    GAGNE		= 1;
    public static final int    PERDU	    	= 2;

    /**
     * Size of both tables. Ids passed to play must be below it, because they index s_soundIndex.
     */
    public static final int    SND_NB       = 3;
    private static int[]        s_soundIndex = new int[SND_NB];
    private static MediaTrack[]    s_soundData = new MediaTrack[SND_NB];
	
    private Audio() {
	
    }

    public final static synchronized void init() {
        EventHooks.logMessage("Audio.init()");
        s_soundIndex[MENU] = 1;
        s_soundIndex[GAGNE] = 2;
        s_soundIndex[PERDU] = 3;
        try {
            if (MediaTrack.supportsMute()) {
                MediaTrack.setVolume(100);
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
            EventHooks.logMessage("ex: " + ex );
        }
        EventHooks.logMessage("Audio.init() -->" );
    }

    /**
     * Stops and releases every track, then removes track 0. It does not clear s_soundData.
     */
    public final static synchronized void free() {
        try
        {
            MediaTrack.stopAllTracks();
            MediaTrack.releaseAllTracks();
            MediaTrack.removeTrack(0);
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
            EventHooks.logMessage("ex: " + ex );
        }
    }

    public static void load(int _iSound) {
    }

    /**
     * Does nothing unless GameCanvas.Game_SoundStatus is true. _loop goes straight to
     * setLoopCount.
     */
    public static void play(int _iSound, int _loop)
    {
        try {
        	if (GameCanvas.Game_SoundStatus){
	            try {
	            	// The old track is stopped and released, and track 0 removed, before a new one
	            	// is made. A failure here is ignored, so the new sound still starts.
	            	if (s_soundData[MENU] != null) {
		            	s_soundData[MENU].stop();
		            	s_soundData[MENU].release();
		                MediaTrack.removeTrack(0);
		            }
	            } catch (Exception exe) { }            
	    		s_soundData[MENU] = MediaTrack.createFromResource(s_soundIndex[_iSound]);
	            s_soundData[MENU].setLoopCount(_loop);
	    	    s_soundData[MENU].play();
        	}
        } catch (Exception ex) {
        	ex.printStackTrace();
            EventHooks.logMessage("ex: " + ex );
        }
    	EventHooks.logMessage("Audio.play() -->" );
    }
    
    public static void incomingplay(int sound, int loop) {
		play(sound, loop);
    }

    public static void stopSound(int _iSound) {
        EventHooks.logMessage("Audio.stopSound(" + _iSound + ")" );
        try
        {
            if (s_soundData[MENU] != null) s_soundData[MENU].stop();
        } catch (Exception ex) {
        	ex.printStackTrace();
            EventHooks.logMessage("ex: " + ex );
        }
        EventHooks.logMessage("Audio.stopSound() -->" );
    }

    public static void stopAllSound() {
        EventHooks.logMessage("Audio.stopAllSound()");
        try {
            if (s_soundData[MENU] != null) s_soundData[MENU].stop();
        } catch (Exception ex) {
        	ex.printStackTrace();
            EventHooks.logMessage("ex: " + ex );
        }
        EventHooks.logMessage("Audio.stopAllSound() -->" );
    }

    /**
     * Ignores _iSound and reports whether track 0 is in state 2. An exception gives false.
     */
    public static boolean getPlaying(int _iSound) {
        EventHooks.logMessage("Audio.getPlaying(" + _iSound + ")" );
        boolean sortie = false;
        try {
        	// state 2: track is playing
        	if (MediaTrack.getTrackState(0) == 2) sortie = true;
        } catch (Exception ex){
            EventHooks.logMessage("ex: " + ex );
        }
        return(sortie);
    }
    
    /**
     * true stops the current track and false restarts it with play. If no track has been made yet,
     * nothing happens.
     */
    public static void muteSound(boolean mute) {
    	try {
            if (s_soundData[MENU] != null) {
                if (mute) s_soundData[MENU].stop();
                else s_soundData[MENU].play();
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
}
