/*
 * Plays MIDI tunes through one MidiTrack slot, gated by the game's music setting. initSounds maps
 * sound indices 0–2 to resource ids 1–3 and caps the shared track list at one entry, so it must
 * run before play. Each play call tears down the track in slot 0 and drops the list's first entry
 * before loading the next tune.
 */
package com.EvleRex;

public final class AudioManager {
  private static int[] soundIds;
  private static MidiTrack[] players;

  static {
    AudioManager.soundIds = new int[3];
    AudioManager.players = new MidiTrack[3];
  }

  private AudioManager() {
  }

  public static final synchronized void initSounds() {
    AudioManager.soundIds[0] = 1;
    AudioManager.soundIds[1] = 2;
    AudioManager.soundIds[2] = 3;
    try {
      MidiTrack.limitTracks(1);
    } catch (Exception ex) {
      ex.printStackTrace();
      new StringBuffer().append("ex: ").append(ex).toString();
    }
  }

  public static void play(final int soundIndex, final int loopCount) {
    new StringBuffer().append("Audio.play(").append(soundIndex).append(", ").append(loopCount).append(")").toString();
    new StringBuffer().append("soundStatus = ").append(GameCanvas2.musicOn).toString();
    try {
      if (!GameCanvas2.musicOn) {
        return;
      }
      try {
        AudioManager.players[0].stop();
        AudioManager.players[0].release();
        // Frees the list entry so the create below stays within the one-track cap; on the first
        // call players[0] is null, and the exception skips this step.
        MidiTrack.removeFirst(0);
      } catch (Exception ex) {
      }
      AudioManager.players[0] = MidiTrack.create(AudioManager.soundIds[soundIndex]);
      AudioManager.players[0].setLoopCount(loopCount);
      AudioManager.players[0].play();
    } catch (Exception ex2) {
      ex2.printStackTrace();
      new StringBuffer().append("ex: ").append(ex2).toString();
    }
  }

  public static void playLooped(final int soundIndex, final int loopCount) {
    // Passes -1 to loop without end; the loopCount argument is not used.
    play(soundIndex, -1);
  }

  public static void stop() {
    try {
      if (AudioManager.players[0] != null) {
        AudioManager.players[0].stop();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      new StringBuffer().append("ex: ").append(ex).toString();
    }
  }

  public static boolean isPlaying(final int soundIndex) {
    new StringBuffer().append("Audio.getPlaying(").append(0).append(")").toString();
    try {
      // State 2 is MidiTrack's playing state; with no track, -1 gives false. Only the first track
      // is checked, whatever soundIndex is.
      if (MidiTrack.firstTrackState(0) != 2) {
        return false;
      }
      return true;
    } catch (Exception ex) {
      new StringBuffer().append("ex: ").append(ex).toString();
    }
    return false;
  }
}
