/*
 * Wraps one MMAPI Player per MIDI resource and keeps every created track in a shared static list
 * whose size can be capped. Each track moves through its own state field: 0 unloaded, 1 loaded and
 * stopped, 2 playing, -1 failed to load; play and stop also accept 3. create only stores the
 * bytes; play loads synchronously through prepare and run, applies the loop count, starts the
 * player and waits for it to start. stop returns to 1 and then releases, closing the player and
 * going back to 0, so the next play reloads from the stored bytes. playerUpdate keeps the state in
 * step with end of media and loss of the audio device.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class MidiTrack implements Runnable, PlayerListener {
  /**
   * Shared list of tracks; index 0 is what firstTrackState and removeFirst act on, and a track's
   * index is compared with videoTrackIndex.
   */
  private static Vector tracks = new Vector();
  private static int videoTrackIndex = -1;
  private static boolean playbackFlag = false;
  private static boolean scaleVideo = true;
  private static int waitCount = 0;
  private static int counter = 0;
  private static int videoHeight = -1;
  private static int videoWidth = -1;
  /**
   * -1 means the list has no cap.
   */
  private static int maxTracks = -1;
  /**
   * Upper bound on the device level; a track's 0–100 volume is scaled into 0..maxVolume.
   */
  private static int maxVolume = 50;
  private static boolean mutedFlag = false;
  private String locator = null;
  private byte[] data = null;
  private InputStream stream = null;
  private String contentType = null;
  private int state = 0;
  private long mediaTime = 0L;
  private int loopCount = 1;
  private int volume = 100;
  private boolean mute = false;
  private Exception error = null;
  private Player player;
  private VolumeControl volumeControl;
  private static VideoControl videoControl;

  /**
   * Caps the list at one entry; create then throws once an entry exists and no slot is null.
   */
  public static int limitTracks(final int n) {
    maxTracks = 1;
    return maxTracks;
  }

  public static int firstTrackState(final int dummy) {
    if (0 < tracks.size()) {
      final MidiTrack track = (MidiTrack) tracks.elementAt(0);
      if (track != null) {
        return track.state;
      }
    }
    return -1;
  }

  /**
   * Registers the bytes without creating a Player. With a cap set and the list full, a null slot
   * is reused; with cap 1 and one live entry it throws "The media array is full".
   */
  public static MidiTrack create(final int resId) throws Exception {
    MidiTrack track;
    final String contentType = "audio/midi";
    final byte[] data = ResourceLoader.loadBytes(resId);
    (track = new MidiTrack()).data = data;
    track.stream = null;
    track.locator = null;
    track.contentType = contentType;
    if (maxTracks == -1) {
      tracks.addElement(track);
    } else {
      if (tracks.size() >= maxTracks) {
        for (int i = 0; i < tracks.size(); ++i) {
          if (tracks.elementAt(i) == null) {
            tracks.setElementAt(track, i);
            return track;
          }
        }
        throw new Exception("The media array is full");
      }
      tracks.addElement(track);
    }
    return track;
  }

  public static boolean removeFirst(final int dummy) {
    if (0 < tracks.size()) {
      tracks.removeElementAt(0);
      return true;
    }
    return false;
  }

  public final void playerUpdate(final Player player, final String event, final Object data) {
    if (player != this.player) {
      return;
    }
    try {
      // Rewinds; a single-play track falls back to loaded (1), while a looping track stays at 2.
      if ("endOfMedia".equals(event)) {
        this.mediaTime = 0L;
        if (this.loopCount == 1) {
          this.state = 1;
        }
      } else if (event.equals("deviceUnavailable")) {
        // Saves the position and stops when the audio device is taken; deviceAvailable restarts
        // only a track still marked playing.
        this.mediaTime = player.getMediaTime();
        player.stop();
      } else if (event.equals("deviceAvailable")) {
        if (this.state == 2) {
          player.setLoopCount(this.loopCount);
          player.start();
        }
      } else if ("durationUpdated".equals(event)) {
        ((Long) data).longValue();
      }
    } catch (Exception ex) {
      new StringBuffer().append("MADMedia::playerUpdate: ").append(ex.getMessage()).toString();
    }
  }

  /**
   * Synchronous load: builds the Player from the stored bytes, waits for REALIZED (200), sets up
   * video for the video track, prefetches and waits for PREFETCHED (300), then applies volume and
   * mute and marks the track loaded.
   */
  public final void run() {
    this.error = null;
    try {
      if (this.data == null) {
        throw new Exception("Unsupported datas");
      }
      this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), this.contentType);
      this.player.addPlayerListener(this);
      this.player.realize();
      this.waitForState(200);
      // Video setup runs only when this track's list index equals videoTrackIndex and the player
      // offers a VideoControl; each display call is tried separately so one failure does not skip
      // the rest.
      if (tracks.indexOf(this) == videoTrackIndex && (videoControl = (VideoControl) this.player.getControl("VideoControl")) != null) {
        try {
          videoControl.initDisplayMode(1, GameHost.canvas);
        } catch (Exception ex) {
        }
        try {
          videoControl.setDisplayLocation(0, 0);
        } catch (Exception ex2) {
        }
        if (videoWidth == -1) {
          videoWidth = videoControl.getSourceWidth();
        }
        if (videoHeight == -1) {
          videoHeight = videoControl.getSourceHeight();
        }
        try {
          videoControl.setDisplaySize(videoWidth, videoHeight);
        } catch (Exception ex3) {
        }
        try {
          videoControl.setDisplayFullScreen(false);
        } catch (Exception ex4) {
        }
        if (scaleVideo) {
          GameScreen.score = 0;
          GameScreen.lives = 0;
          GameScreen.currentLevel = videoWidth;
          GameScreen.selectedItem = videoHeight;
        } else {
          GameScreen.score = 0;
          GameScreen.lives = 0;
          GameScreen.currentLevel = 0;
          GameScreen.selectedItem = 0;
        }
        GameHost.canvas.repaint();
        GameHost.canvas.serviceRepaints();
      }
      this.player.prefetch();
      this.waitForState(300);
      this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
      final int maxVol = maxVolume;
      final int vol = this.volume;
      final boolean mute = this.mute;
      int finalVol = vol;
      final int max = maxVol;
      // Clamps, then scales: volume 100 with maxVolume 50 gives level 50, volume 150 clamps to 100
      // and also gives 50, volume 40 gives 20.
      if (finalVol > 100) {
        finalVol = 100;
      } else if (finalVol < 0) {
        finalVol = 0;
      }
      final int newLevel = finalVol * max / 100;
      this.volumeControl.setLevel(newLevel);
      this.volume = finalVol;
      this.volumeControl.setMute(mute);
      this.mute = mute;
      this.mediaTime = 0L;
      this.state = 1;
    } catch (Exception ex5) {
      // Any load failure leaves state -1, keeps the error for play to rethrow, and closes a partly
      // built player.
      this.error = new Exception(new StringBuffer().append("Load error : ").append(ex5.getMessage()).toString());
      if (this.player != null) {
        this.player.removePlayerListener(this);
        this.player.close();
        this.player = null;
      }
      this.state = -1;
    }
  }

  /**
   * Polls once a second for up to 3000000 ms; an interrupt ends the wait early, and the state is
   * checked once more before throwing.
   */
  private void waitForState(final int state) throws Exception {
    final long limit = System.currentTimeMillis() + 3000000L;
    while (this.getPlayerState() != state && System.currentTimeMillis() <= limit) {
      try {
        Thread.sleep(1000L);
      } catch (Exception ex) {
        break;
      }
    }
    if (this.getPlayerState() != state) {
      throw new Exception("Waiting for state - Timeout");
    }
  }

  private int getPlayerState() {
    return this.player.getState();
  }

  /**
   * Also retries after a failed load by resetting -1 to 0; loaded or playing tracks are left
   * alone.
   */
  private synchronized void prepare() {
    if (this.state == 0 || this.state == -1) {
      this.state = 0;
      this.run();
    }
  }

  public final synchronized void play() throws Exception {
    // Restarting a playing track goes through stop, which releases it to state 0, so the prepare
    // below reloads it from the bytes.
    if (this.state == 2) {
      this.stop();
    }
    if (this.state == 0) {
      this.prepare();
    }
    // A failed load in prepare surfaces here as the stored error.
    if (this.state == -1 && this.error != null) {
      throw this.error;
    }
    if (this.state == 1 || this.state == 3) {
      try {
        if (tracks.indexOf(this) == videoTrackIndex && videoControl != null) {
          videoControl.setVisible(scaleVideo);
        }
        this.setLoopCount(this.loopCount);
        this.ensureReady();
        this.player.start();
        // Waits for STARTED (400) before marking the track playing.
        this.waitForState(400);
        this.state = 2;
      } catch (Exception ex) {
        throw new Exception(new StringBuffer().append("[Track ").append(tracks.indexOf(this)).append("] Play error : ").append(ex.getMessage()).toString());
      }
    }
  }

  public final synchronized void stop() throws Exception {
    if (this.state != 2 && this.state != 3) {
      return;
    }
    this.mediaTime = 0L;
    try {
      this.player.stop();
      if (tracks.indexOf(this) == videoTrackIndex && videoControl != null) {
        videoControl.setVisible(false);
      }
      // Setting 1 before release matters: release calls stop again, which now returns at once
      // instead of recursing.
      this.state = 1;
      this.release();
    } catch (Exception ex) {
      throw new Exception(new StringBuffer().append("[Track ").append(tracks.indexOf(this)).append("] Stop error : ").append(ex.getMessage()).toString());
    }
  }

  public final synchronized void release() throws Exception {
    if (this.state == -1 || this.state == 0) {
      return;
    }
    this.stop();
    try {
      this.player.deallocate();
      this.player.removePlayerListener(this);
      this.player.close();
      this.player = null;
      if (tracks.indexOf(this) == videoTrackIndex) {
        videoControl = null;
      }
      this.state = 0;
    } catch (Exception ex) {
      throw new Exception(new StringBuffer().append("[Track ").append(tracks.indexOf(this)).append("] Release error : ").append(ex.getMessage()).toString());
    }
  }

  public final void setLoopCount(final int n) throws Exception {
    int loops = n;
    try {
      // Player does not accept a loop count of 0, so it becomes 1; -1 loops without end.
      if (n == 0) {
        loops = 1;
      }
      this.loopCount = loops;
      // The player is updated only while it exists and is not started; during playback the value
      // is only stored, and play applies it next time.
      if (this.state != 2 && this.state != 0) {
        this.player.setLoopCount(this.loopCount);
      }
    } catch (Exception ex) {
      throw new Exception(new StringBuffer().append("[Track ").append(tracks.indexOf(this)).append("] ").append(ex.getMessage()).toString());
    }
  }

  private synchronized void ensureReady() {
  }
}
