/*
 * Keeps a registry of media players in one shared Vector, where each slot holds a MediaTrack or
 * null, and plays audio or video from byte arrays, bundled resources or URLs. Static methods take
 * a slot index, catch failures, store the message in lastError and return -2. Instance methods run
 * a small state machine on the state field: 0 none, 1 ready, 2 playing, 3 paused, -1 error.
 * Loading is synchronous: load runs run on the caller's thread, which realizes and then prefetches
 * the player, polling until each state is reached. Effective loudness combines the global volume
 * and mute with each track's own, and the one selected video track copies its display rectangle
 * into GameScreen fields.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public class MediaTrack implements Runnable, PlayerListener {
    /**
     * These values match the int state field, which the instance methods compare against the bare
     * literals instead of these names.
     */
    public static final int STATE_ERROR = -1;

    public static final int STATE_NONE = 0;

    public static final int STATE_READY = 1;

    public static final int STATE_PLAYING = 2;

    public static final int STATE_PAUSED = 3;

    public static final boolean SUPPORTS_PLAYBACK = true;

    public static final boolean SUPPORTS_PAUSE = true;

    public static final boolean SUPPORTS_VOLUME = true;

    public static final boolean SUPPORTS_MUTE = true;

    public static final boolean SUPPORTS_LOOP = true;

    public static final long MICROS_PER_SECOND = 1000000L;

    public static final long TIME_UNKNOWN = -1L;

    /**
     * When false, vibrateDevice and clearVibrationTimer return without doing anything.
     */
    private static boolean vibrationEnabled = true;

    private static long lastVibration = 0L;

    private static void prepare() {
    }

    static void init() {
    }

    static void noOp() {
    }

    public static boolean supportsMidi() {
        return true;
    }

    public static boolean supportsVolume() {
        return true;
    }

    public static boolean supportsMute() {
        return true;
    }

    public static boolean supportsLoop() {
        return true;
    }

    private static boolean legacyFlag = false;

    private static boolean playbackEnabled = true;

    /**
     * Disabling stops every track first, which also rewinds them to zero, and enabling starts
     * nothing. The flag changes only after stopAllTracks returns, so if a stop throws, the flag
     * keeps its old value and the message goes to lastError.
     */
    public static void setPlaybackEnabled(boolean b) {
        try {
            if (playbackEnabled != b) {
                if (!b) {
                    stopAllTracks();
                }
                playbackEnabled = b;
            }
        } catch (Exception e) {
            lastError = new StringBuffer().append("[All tracks] ").append(e.getMessage()).toString();
        }
    }

    public static boolean isPlaybackEnabled() {
        return playbackEnabled;
    }

    /**
     * Returns the stored global volume after clamping, so 150 gives 100 and -20 gives 0; -2 means
     * the update threw.
     */
    public static int setVolume(int volumeValue) {
        try {
            applyVolumeAndMute(volumeValue, muted);
            return getVolume();
        } catch (Exception e) {
            lastError = new StringBuffer().append(e.getMessage()).append(" : ").append(e.toString()).toString();
            return -2;
        }
    }

    public static int getCurrentVolume() {
        return getVolume();
    }

    /**
     * Keeps the current global volume and changes only the global mute, returning 0 on success.
     */
    public static int applyMute(boolean muteFlag) {
        try {
            applyVolumeAndMute(volume, muteFlag);
            return 0;
        } catch (Exception e) {
            lastError = new StringBuffer().append(e.getMessage()).append(" : ").append(e.toString()).toString();
            return -2;
        }
    }

    public static boolean getMuteState() {
        return isMuted();
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    /**
     * Returns 1 when vibrateDevice returns normally, including when vibration is disabled and
     * nothing happens.
     */
    public static int vibrate2(int intensity, int duration) {
        try {
            vibrateDevice(intensity, duration);
            return 1;
        } catch (Exception e) {
            lastError = new StringBuffer().append(e.getMessage()).append(" : ").append(e.toString()).toString();
            return -1;
        }
    }

    public static void resetVibration() {
        clearVibrationTimer();
    }

    /**
     * Slot index equals Vector position; releaseTrack leaves a null hole so other indices stay
     * valid, while removeTrack shifts later tracks down by one.
     */
    private static Vector tracks = new Vector();

    /**
     * -1 means no video track; run and the playback methods compare a track's current index
     * against this value.
     */
    private static int videoTrackIndex = -1;

    private static boolean fullScreen = false;

    private static boolean videoVisible = true;

    private static int displayX = 0;

    private static int displayY = 0;

    /**
     * -1 means not set; run replaces it with the video source height when the video track loads.
     */
    private static int displayHeight = -1;

    /**
     * -1 means not set; run replaces it with the video source width when the video track loads.
     */
    private static int displayWidth = -1;

    public static String lastError = "No error";

    /**
     * -1 means unlimited; any other value caps how large addTrack lets the Vector grow before it
     * starts reusing null slots.
     */
    private static int maxTracks = -1;

    public static int setMaxTracks(int maxValue) {
        maxTracks = maxValue;
        return 1;
    }

    /**
     * With no cap (-1) this gives a cap of 1, not the current track count plus one.
     */
    public static void incrementMaxTracks() {
        if (maxTracks == -1) {
            maxTracks = 1;
        } else {
            maxTracks++;
        }
    }

    /**
     * Creates and loads the track but does not start it; the returned slot index is what playTrack
     * and the other static calls take. load already runs synchronously, so the state is normally 1
     * or -1 before the wait loop is reached.
     */
    public static int playUrl(String soundUrl, String mimeType) {
        try {
            MediaTrack track = createFromUrl(soundUrl, mimeType);
            track.load();
            while (track.state == 0) {
                Thread.sleep(100L);
            }
            if (track.loadError != null) {
                // On failure the slot is cleared and the opened resource stream closed, so a
                // failed load holds no slot or stream.
                tracks.setElementAt(null, track.getTrackIndex());
                if (track.mediaStream != null) {
                    track.mediaStream.close();
                }
                throw track.loadError;
            }
            return track.getTrackIndex();
        } catch (Exception e) {
            lastError = e.getMessage();
            return -2;
        }
    }

    /**
     * Defaults the MIME type to MIDI even for a URL, whereas createFromUrl's one-argument form
     * passes null.
     */
    public static int playUrl(String soundUrl) {
        return playUrl(soundUrl, "audio/midi");
    }

    public static int playData(byte[] data, String mimeType) {
        try {
            MediaTrack track = createFromData(data, mimeType);
            track.load();
            while (track.state == 0) {
                Thread.sleep(100L);
            }
            if (track.loadError != null) {
                // Clears the slot on failure; a byte-array track holds no stream that would need
                // closing.
                tracks.setElementAt(null, track.getTrackIndex());
                throw track.loadError;
            }
            return track.getTrackIndex();
        } catch (Exception e) {
            lastError = e.getMessage();
            return -2;
        }
    }

    public static int playData(byte[] data) {
        return playData(data, "audio/midi");
    }

    /**
     * The resource is read into memory by createFromResource, so this takes the byte-array path of
     * run.
     */
    public static int playResource(int resourceId, String mimeType) {
        try {
            MediaTrack track = createFromResource(resourceId, mimeType);
            track.load();
            while (track.state == 0) {
                Thread.sleep(100L);
            }
            if (track.loadError != null) {
                tracks.setElementAt(null, track.getTrackIndex());
                throw track.loadError;
            }
            return track.getTrackIndex();
        } catch (Exception e) {
            lastError = e.getMessage();
            return -2;
        }
    }

    public static int playResource(int resourceId) {
        return playResource(resourceId, "audio/midi");
    }

    /**
     * Releases the player and nulls the slot without shifting other slots. An index out of range
     * throws inside the try and is reported as -2; an already empty slot returns 0.
     */
    public static int releaseTrack(int trackIndex) {
        try {
            MediaTrack track = (MediaTrack)tracks.elementAt(trackIndex);
            if (track != null) {
                track.release();
                tracks.setElementAt(null, trackIndex);
            }
            return 0;
        } catch (Exception e) {
            lastError = e.getMessage();
            return -2;
        }
    }

    /**
     * Every track is released before the Vector is replaced, so every earlier index becomes
     * invalid and the next track goes into slot 0.
     */
    public static int releaseAllTracks() {
        try {
            deallocateAllTracks();
            tracks = new Vector();
            return 0;
        } catch (Exception e) {
            lastError = new StringBuffer().append("[All tracks] ").append(e.getMessage()).toString();
            return -2;
        }
    }

    public static int playTrack(int trackIndex) {
        return playTrack(trackIndex, false);
    }

    /**
     * Looping forever maps to MMAPI's loop count -1; otherwise the track plays once.
     */
    public static int playTrack(int trackIndex, boolean loopForever) {
        try {
            MediaTrack track = (MediaTrack)tracks.elementAt(trackIndex);
            if (track == null) {
                throw new Exception(new StringBuffer().append("[Track ").append(trackIndex).append("] not loaded").toString());
            }
            // A paused track is stopped first, which zeroes its saved position, so playTrack
            // always restarts from the beginning, unlike resumeTrack.
            if (track.state == 3) {
                track.stop();
            }
            // The loop count is stored even when playback is disabled, and the call still returns
            // 1 without playing.
            track.setLoopCount(loopForever ? -1 : 1);
            if (playbackEnabled) {
                track.play();
            }
            return 1;
        } catch (Exception e) {
            lastError = e.getMessage();
            return -2;
        }
    }

    public static int stopTrack(int trackIndex) {
        try {
            MediaTrack track = (MediaTrack)tracks.elementAt(trackIndex);
            if (track != null && playbackEnabled) {
                track.stop();
            }
            return 0;
        } catch (Exception e) {
            lastError = e.getMessage();
            return -2;
        }
    }

    /**
     * An empty slot makes the cast value null, and the resulting NullPointerException is caught
     * and reported as -2.
     */
    public static int pauseTrack(int trackIndex) {
        try {
            if (playbackEnabled) {
                ((MediaTrack)tracks.elementAt(trackIndex)).pause();
            }
            return 0;
        } catch (Exception e) {
            lastError = e.getMessage();
            return -2;
        }
    }

    /**
     * Only a paused track restarts, from the position pause saved; ready or playing tracks are
     * left as they are.
     */
    public static int resumeTrack(int trackIndex) {
        try {
            MediaTrack track = (MediaTrack)tracks.elementAt(trackIndex);
            if (track != null && track.state == 3 && playbackEnabled) {
                track.play();
            }
            return 0;
        } catch (Exception e) {
            lastError = e.getMessage();
            return -2;
        }
    }

    public static void pauseAll() {
        try {
            if (playbackEnabled) {
                pauseAllTracks();
            }
        } catch (Exception e) {
            lastError = new StringBuffer().append("[All tracks] ").append(e.getMessage()).toString();
        }
    }

    public static void playAll() {
        try {
            if (playbackEnabled) {
                playAllTracks();
            }
        } catch (Exception e) {
            lastError = new StringBuffer().append("[All tracks] ").append(e.getMessage()).toString();
        }
    }

    /**
     * -1 is returned for an index out of range and for an empty slot, which matches STATE_ERROR,
     * so callers cannot tell these cases apart from a failed load.
     */
    public static int getTrackState(int trackIndex) {
        if (trackIndex >= 0 && trackIndex < tracks.size()) {
            MediaTrack track = (MediaTrack)tracks.elementAt(trackIndex);
            return track != null ? track.getState() : -1;
        } else {
            return -1;
        }
    }

    /**
     * Only duration reaches the device, passed to MIDP Display.vibrate, which takes milliseconds.
     */
    public static void vibrateDevice(int intensity, int duration) {
        if (!vibrationEnabled) {
            return;
        }
        Display.getDisplay(GameApplication.application).vibrate(duration);
    }

    public static void clearVibrationTimer() {
        if (!vibrationEnabled) {
            return;
        }
        lastVibration = 0L;
    }

    /**
     * Global volume from 0 to 100; applyLevels multiplies each track's own level by it.
     */
    private static int volume = 50;

    private static boolean muted = false;

    public static boolean isMuted() {
        return muted;
    }

    /**
     * Keeps the current global volume and changes only the mute flag.
     */
    public static void setMuted(boolean muteFlag) {
        applyVolumeAndMute(volume, muteFlag);
    }

    public static int getVolume() {
        return volume;
    }

    public static void setVolumeOnly(int volumeValue) {
        applyVolumeAndMute(volumeValue, muted);
    }

    public static boolean isVideoVisible() {
        return videoVisible;
    }

    /**
     * The flag is stored even with no video control, so run applies it when the video track next
     * plays, and the GameScreen rectangle is updated either way.
     */
    public static void setVideoVisible(boolean visible) {
        videoVisible = visible;
        if (videoControl != null) {
            videoControl.setVisible(videoVisible);
        }
        applyDisplayRect();
    }

    /**
     * The previous video track is released before the new slot is checked, so an empty slot leaves
     * no video track playing while videoTrackIndex keeps its old value. run fetches the video
     * control only for the selected index, so the chosen track must be loaded after this call to
     * show video.
     */
    public static MediaTrack selectVideoTrack(int trackIndex) {
        try {
            try {
                MediaTrack mediaTrack = getTrack(videoTrackIndex);
                if (mediaTrack != null) {
                    mediaTrack.release();
                }
                MediaTrack track = getTrack(trackIndex);
                if (track == null) {
                    throw new Exception("Empty media");
                }
                videoTrackIndex = trackIndex;
                return track;
            } catch (Exception e) {
                // Failures are wrapped with the track number and rethrown unchecked through
                // sneakyThrow.
                throw new Exception(new StringBuffer().append("Track ").append(trackIndex).append(" setVideo error : ").append(e.getMessage()).toString());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static int getDisplayY() {
        return displayY;
    }

    public static int getDisplayYPosition() {
        return displayY;
    }

    /**
     * With a live control, the stored position is read back from the control so it holds what was
     * actually applied. Without one, the values are only stored, and run applies them when the
     * video track loads.
     */
    public static void setDisplayLocation(int x, int y) {
        if (videoControl != null) {
            videoControl.setDisplayLocation(x, y);
            displayX = videoControl.getDisplayX();
            displayY = videoControl.getDisplayY();
            applyDisplayRect();
        } else {
            displayX = x;
            displayY = y;
        }
    }

    public static int getDisplayWidth() {
        return displayWidth;
    }

    public static int getDisplayHeight() {
        return displayHeight;
    }

    /**
     * Needs a loaded video track, since videoControl is set only in run.
     */
    public static int getSourceWidth() {
        return videoControl.getSourceWidth();
    }

    public static int getSourceHeight() {
        return videoControl.getSourceHeight();
    }

    /**
     * Works like setDisplayLocation: the control's accepted size is read back, or the values are
     * kept for the next load.
     */
    public static void setDisplaySize(int width, int height) {
        if (videoControl != null) {
            try {
                videoControl.setDisplaySize(width, height);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
            displayWidth = videoControl.getDisplayWidth();
            displayHeight = videoControl.getDisplayHeight();
            applyDisplayRect();
        } else {
            displayWidth = width;
            displayHeight = height;
        }
    }

    public static boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * The control is touched only when the video track's player is not in MMAPI's CLOSED state
     * (0). The flag is recorded either way, and run applies it on the next load.
     */
    public static void setFullScreen(boolean full) {
        MediaTrack track = getTrack(videoTrackIndex);
        if (videoControl != null && track.player.getState() != 0) {
            try {
                videoControl.setDisplayFullScreen(full);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }
        fullScreen = full;
        applyDisplayRect();
    }

    /**
     * Copies the video area into GameScreen: eventCountC is x, D is y, B is width and A is height.
     * Full screen uses the whole canvas, and hidden video gives an all-zero rectangle.
     * serviceRepaints blocks until the repaint has been painted.
     */
    private static void applyDisplayRect() {
        if (videoVisible) {
            if (!fullScreen) {
                GameScreen.eventCountC = displayX;
                GameScreen.eventCountD = displayY;
                GameScreen.eventCountB = displayWidth;
                GameScreen.eventCountA = displayHeight;
            } else {
                GameScreen.eventCountC = 0;
                GameScreen.eventCountD = 0;
                GameScreen.eventCountB = GameApplication.canvas.getWidth();
                GameScreen.eventCountA = GameApplication.canvas.getHeight();
            }
        } else {
            GameScreen.eventCountC = 0;
            GameScreen.eventCountD = 0;
            GameScreen.eventCountB = 0;
            GameScreen.eventCountA = 0;
        }
        GameApplication.canvas.repaint();
        GameApplication.canvas.serviceRepaints();
    }

    /**
     * load ignores tracks that are already ready, playing or paused, so this only loads tracks
     * that are new, released or failed.
     */
    public static void loadAllTracks() {
        int count = tracks.size();
        for (int i = 0; i < count; i++) {
            MediaTrack track = (MediaTrack)tracks.elementAt(i);
            if (track != null) {
                track.load();
            }
        }
    }

    public static void playAllTracks() {
        int count = tracks.size();
        for (int i = 0; i < count; i++) {
            MediaTrack track = (MediaTrack)tracks.elementAt(i);
            // Only paused tracks resume, from their saved position; idle ones stay idle.
            if (track != null && track.state == 3) {
                track.play();
            }
        }
    }

    /**
     * pause acts only on playing tracks, so paused or ready tracks are unchanged and keep their
     * positions.
     */
    public static void pauseAllTracks() {
        int count = tracks.size();
        for (int i = 0; i < count; i++) {
            MediaTrack track = (MediaTrack)tracks.elementAt(i);
            if (track != null) {
                track.pause();
            }
        }
    }

    /**
     * stop zeroes each playing or paused track's saved position, so playAllTracks cannot resume
     * them afterwards.
     */
    public static void stopAllTracks() {
        int count = tracks.size();
        for (int i = 0; i < count; i++) {
            MediaTrack track = (MediaTrack)tracks.elementAt(i);
            if (track != null) {
                track.stop();
            }
        }
    }

    /**
     * Slots keep their tracks, now back in state 0, so loadAllTracks can rebuild them;
     * releaseAllTracks also drops the Vector.
     */
    public static void deallocateAllTracks() {
        int count = tracks.size();
        for (int i = 0; i < count; i++) {
            MediaTrack track = (MediaTrack)tracks.elementAt(i);
            if (track != null) {
                track.release();
            }
        }
    }

    /**
     * Each factory sets one source (url, mediaData or mediaStream with resourcePath), and run
     * checks them in that order: data, stream, url.
     */
    private String url = null;

    private byte[] mediaData = null;

    private InputStream mediaStream = null;

    /**
     * Kept so run can reopen the resource after release, because release discards the stream.
     */
    private String resourcePath = null;

    private String mimeType = null;

    private int state = 0;

    /**
     * Resume position in microseconds (MMAPI media time); stop and endOfMedia reset it to 0, and
     * pause saves the player's position into it.
     */
    private long mediaTime = 0L;

    /**
     * -1 loops forever; setLoopCount never stores 0.
     */
    private int loopCount = 1;

    /**
     * Per-track level from 0 to 100, before scaling by the global volume.
     */
    private int volumeLevel = 100;

    private boolean trackMuted = false;

    /**
     * -1 means unknown; getDuration and the durationUpdated event fill it in.
     */
    private long duration = -1L;

    private Thread playerThread = null;

    private Exception loadError = null;

    private Player player;

    private VolumeControl volumeControl;

    /**
     * Static because only one track, at videoTrackIndex, owns the video output at a time.
     */
    private static VideoControl videoControl;

    /**
     * Only registers the track in a slot; nothing is played or loaded until load or play.
     */
    public static MediaTrack createFromData(final byte[] theData) {
        return createFromData(theData, "audio/midi");
    }

    public static MediaTrack createFromData(final byte[] theData, final String theType) {
        MediaTrack track = new MediaTrack();
        track.mediaData = theData;
        track.mediaStream = null;
        track.url = null;
        track.mimeType = theType;
        addTrack(track);
        return track;
    }

    public static MediaTrack createFromResource(int originalResourceId) {
        return createFromResource(originalResourceId, "audio/midi");
    }

    public static MediaTrack createFromResource(int originalResourceId, String theType) {
        return createFromData(ResourceLoader.getBytes(originalResourceId), theType);
    }

    public static MediaTrack createFromUrl(String resourceAddress) {
        return createFromUrl(resourceAddress, null);
    }

    /**
     * Addresses containing "://" go straight to Manager.createPlayer. Any other address is taken
     * as a bundled resource with "/" prepended, so "music.mid" opens "/music.mid" immediately, and
     * a null stream fails with "Cannot load url".
     */
    public static MediaTrack createFromUrl(final String resourceAddress, final String theType) {
        try {
            MediaTrack track = new MediaTrack();
            if (resourceAddress.indexOf("://") != -1) {
                track.url = resourceAddress;
                track.mediaStream = null;
                track.mediaData = null;
            } else {
                String alteredAddress = new StringBuffer().append("/").append(resourceAddress).toString();
                InputStream stream = ResourceLoader.openResource(alteredAddress);
                if (stream != null) {
                    track.mediaStream = stream;
                    track.resourcePath = alteredAddress;
                    track.mediaData = null;
                    track.url = null;
                } else {
                    throw new Exception(new StringBuffer().append("Cannot load url : ").append(resourceAddress).toString());
                }
            }
            track.mimeType = theType;
            addTrack(track);
            return track;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Without a cap, tracks are appended. Below the cap they are also appended, and at the cap the
     * first null slot is reused. If no null slot is free, an unchecked exception is raised and the
     * track is not registered.
     */
    private static void addTrack(MediaTrack track) {
        try {
            if (maxTracks == -1) {
                tracks.addElement(track);
            } else if (tracks.size() < maxTracks) {
                tracks.addElement(track);
            } else {
                for (int i = 0; i < tracks.size(); i++) {
                    if (tracks.elementAt(i) == null) {
                        tracks.setElementAt(track, i);
                        return;
                    }
                }
                throw new Exception("The media array is full");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Clamps to 0..100, e.g. -5 becomes 0. Tracks are updated before the static fields change,
     * because applyLevels compares its arguments against the current volume and muted to decide
     * what changed; assigning first would hide the change.
     */
    private static void applyVolumeAndMute(int volumeValue, boolean muteFlag) {
        if (volumeValue > 100) {
            volumeValue = 100;
        } else if (volumeValue < 0) {
            volumeValue = 0;
        }
        if (muted != muteFlag || volume != volumeValue) {
            for (int i = 0; i < tracks.size(); i++) {
                MediaTrack track = (MediaTrack)tracks.elementAt(i);
                // Tracks without a volume control (not yet loaded) are skipped; run pushes the
                // current global levels onto them when they load.
                if (track != null && track.volumeControl != null) {
                    track.applyLevels(volumeValue, track.volumeLevel, muteFlag, track.trackMuted, false);
                }
            }
            muted = muteFlag;
            volume = volumeValue;
        }
    }

    /**
     * Unlike releaseTrack this removes the slot, so every later track's index drops by one,
     * including a selected video track's position.
     */
    public static boolean removeTrack(final int index) {
        if (index >= 0 && index < tracks.size()) {
            MediaTrack track = (MediaTrack)tracks.elementAt(index);
            if (track != null) {
                track.release();
            }
            tracks.removeElementAt(index);
            return true;
        }
        return false;
    }

    public static MediaTrack getTrack(final int index) {
        if (index < 0 || index >= tracks.size()) {
            return null;
        }
        return (MediaTrack)tracks.elementAt(index);
    }

    /**
     * Enumerates the live Vector, including null slots.
     */
    public static Enumeration enumerateTracks() {
        return tracks.elements();
    }

    public static int getTrackCount() {
        return tracks.size();
    }

    /**
     * Integer percentage truncated toward zero, e.g. 30 of 120 gives 25 and 1 of 3 gives 33; a
     * totalValue of 0 throws ArithmeticException.
     */
    public static int computePercent(long sourceValue, long totalValue) {
        int v1 = (int)(sourceValue * 100L / totalValue);
        return v1;
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        // Events from a player this track no longer holds are ignored.
        if (player != this.player) {
            return;
        }
        try {
            // While the player is still STARTED it keeps looping by itself, so only the
            // position is reset.
            if ("endOfMedia".equals(event)) {
                mediaTime = 0L;
                // Marks the track ready without calling stop, so the next play starts from the
                // zeroed mediaTime.
                if (loopCount == 1 || player.getState() != Player.STARTED) {
                    state = 1;
                    return;
                }
            } else if (event.equals("deviceUnavailable")) {
                // Saves the position before stopping so deviceAvailable can restart from it; state
                // stays 2 for that check.
                mediaTime = player.getMediaTime();
                player.stop();
                lastError = "DEVICE_UNAVAILABLE";
                return;
            } else if (event.equals("deviceAvailable")) {
                if (state == 2) {
                    player.setLoopCount(loopCount);
                    player.setMediaTime(mediaTime);
                    player.start();
                }
                lastError = "DEVICE_AVAILABLE";
                return;
            } else if ("durationUpdated".equals(event)) {
                // eventData is unboxed from Long; non-positive values such as MMAPI's TIME_UNKNOWN
                // (-1) leave the stored duration as it was.
                long checkDuration = (Long)eventData;
                if (checkDuration > 0L) {
                    duration = checkDuration;
                }
                return;
            } else if ("error".equals(event)) {
                // A player error stops and releases the track, returning it to state 0 so a later
                // play reloads it.
                stop();
                release();
            }
        } catch (Exception e) {
            lastError = new StringBuffer().append("MADMedia::playerUpdate: ").append(e.getMessage()).toString();
        }
        return;
    }

    public boolean isTrackMuted() {
        return trackMuted;
    }

    /**
     * Like setTrackVolume, needs a loaded track, since volumeControl is set only in run.
     */
    public void setTrackMuted(boolean flag) {
        applyLevels(volume, volumeLevel, muted, flag, false);
    }

    public int getTrackVolume() {
        return volumeLevel;
    }

    /**
     * Looks the track up in the Vector each time, so the result follows removeTrack shifts and is
     * -1 once the track is no longer registered.
     */
    public int getTrackIndex() {
        return tracks.indexOf(this);
    }

    public void setTrackVolume(int level) {
        applyLevels(volume, level, muted, trackMuted, false);
    }

    /**
     * Clamps the track level to 0..100 and scales it by the global volume, so track 80 at global
     * 50 gives 40. The control is written only when a value differs from the stored one, or always
     * when forced, as after a fresh load. The effective mute is on if either the track or the
     * global flag is set.
     */
    private void applyLevels(int parentTrackVolume, int trackV, boolean parentMuted, boolean trackMuted, boolean forced) {
        if (trackV > 100) {
            trackV = 100;
        } else if (trackV < 0) {
            trackV = 0;
        }
        // effective level is the track volume scaled by the global volume
        int level = trackV * parentTrackVolume / 100;
        if (parentTrackVolume != volume || trackV != volumeLevel || forced) {
            volumeControl.setLevel(level);
            volumeLevel = trackV;
        }
        if (parentMuted != muted || trackMuted != this.trackMuted || forced) {
            volumeControl.setMute(trackMuted || parentMuted);
            this.trackMuted = trackMuted;
        }
    }

    public void run() {
        loadError = null;
        try {
            // After release the stream is null, so a resource-backed track opens its resource
            // again here.
            if (mediaStream == null && resourcePath != null) {
                mediaStream = ResourceLoader.openResource(resourcePath);
            }
            if (mediaData != null) {
                player = Manager.createPlayer(new ByteArrayInputStream(mediaData), mimeType);
            } else if (mediaStream != null) {
                player = Manager.createPlayer(mediaStream, mimeType);
            } else if (url != null) {
                // URL tracks let Manager work out the content type from the locator.
                player = Manager.createPlayer(url);
            } else {
				throw new Exception("Unsupported datas");
            }
            player.addPlayerListener(this);
            // The player must reach REALIZED before getControl can return a VideoControl, and
            // PREFETCHED before the volume control is read below.
            player.realize();
            waitForState(Player.REALIZED);
            if (getTrackIndex() == videoTrackIndex) {
                videoControl = (VideoControl)player.getControl("VideoControl");
                if (videoControl != null) {
                    try {
                        // Mode 1 is VideoControl.USE_DIRECT_VIDEO, drawing onto the game canvas.
                        // Each display call has its own catch, so one unsupported setting does not
                        // stop the load.
                        videoControl.initDisplayMode(1, GameApplication.canvas);
                    } catch (Exception e) {
                    }
                    try {
                        videoControl.setDisplayLocation(displayX, displayY);
                    } catch (Exception e) {
                    }
                    if (displayWidth == -1) {
                        displayWidth = videoControl.getSourceWidth();
                    }
                    if (displayHeight == -1) {
                        displayHeight = videoControl.getSourceHeight();
                    }
                    try {
                        videoControl.setDisplaySize(displayWidth, displayHeight);
                    } catch (Exception e) {
                    }
                    try {
                        videoControl.setDisplayFullScreen(fullScreen);
                    } catch (Exception e) {
                    }
                    applyDisplayRect();
                }
            }
            player.prefetch();
            waitForState(Player.PREFETCHED);
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            // forced is true because the new control has none of the stored levels yet, while the
            // stored values already equal the arguments.
            applyLevels(volume, volumeLevel, muted, trackMuted, true);
            mediaTime = 0L;
            state = 1;
        } catch (Exception e) {
            // On failure the player is closed and dropped and state becomes -1, so load may retry
            // and play rethrows loadError.
            loadError = new Exception(new StringBuffer().append("Load error : ").append(e.getMessage()).toString());
            if (player != null) {
                player.removePlayerListener(this);
                player.close();
                player = null;
            }
            state = -1;
        }
    }

    /**
     * Polls once a second with a limit of 3,000,000 ms (50 minutes). If the sleep is interrupted,
     * the loop stops early and the final check throws when the state was not reached.
     */
    private void waitForState(int expectedState) {
        try {
            long timeout = System.currentTimeMillis() + 3000000L;
            while (getPlayerState() != expectedState) {
                if (System.currentTimeMillis() > timeout) {
                    break;
                }
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    break;
                }
            }
            if (getPlayerState() != expectedState) {
                throw new Exception("Waiting for state - Timeout");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private int getPlayerState() {
        return player.getState();
    }

    /**
     * Only a new, released or failed track is loaded. The work runs synchronously on the caller's
     * thread, so this returns with state 1 or -1.
     */
    public void load() {
        if (state == 0 || state == -1) {
            state = 0;
            run();
        }
    }

    /**
     * A ready track starts from mediaTime 0 and a paused one from its saved position. A playing
     * track is stopped first, which zeroes the position, so it restarts from the beginning.
     */
    public void play() {
        try {
            if (state == 0) {
                load();
            }
            // A failed load is rethrown here; a state of -1 with no stored error does nothing.
            if (state == -1 && loadError != null) {
                throw loadError;
            }
            if (state == 2) {
                stop();
            }
            if (state == 1 || state == 3) {
                try {
                    if (getTrackIndex() == videoTrackIndex && videoControl != null) {
                        videoControl.setVisible(videoVisible);
                    }
                    setLoopCount(loopCount);
                    setMediaTime(mediaTime);
                    player.start();
                    // state becomes 2 only once the player reports STARTED.
                    waitForState(Player.STARTED);
                    state = 2;
                } catch (Exception e) {
                    throw new Exception(new StringBuffer().append("[Track ").append(getTrackIndex()).append("] Play error : ").append(e.getMessage()).toString());
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * MMAPI's stop on a started player returns it to PREFETCHED, which is awaited before the track
     * counts as paused.
     */
    public void pause() {
        try {
            if (state == 2) {
                try {
                    mediaTime = getMediaTime();
                    player.stop();
                    waitForState(Player.PREFETCHED);
                    state = 3;
                } catch (Exception e) {
                    throw new Exception(new StringBuffer().append("[Track ").append(getTrackIndex()).append("] Pause error : ").append(e.getMessage()).toString());
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The player's own position is not rewound; the next play sets it from the zeroed mediaTime
     * instead.
     */
    public void stop() {
        try {
            if (state == 2 || state == 3) {
                mediaTime = 0L;
                try {
                    player.stop();
                    if (getTrackIndex() == videoTrackIndex && videoControl != null) {
                        videoControl.setVisible(false);
                    }
                    state = 1;
                } catch (Exception e) {
                    throw new Exception(new StringBuffer().append("[Track ").append(getTrackIndex()).append("] Stop error : ").append(e.getMessage()).toString());
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Only a loaded track is released. It returns to state 0 so load or play can rebuild the
     * player from the same source.
     */
    public void release() {
        try {
            if (state != -1 && state != 0) {
                stop();
                try {
                    player.deallocate();
                    player.removePlayerListener(this);
                    player.close();
                    player = null;
                    // The stream went with the player; load opens the resource again.
                    mediaStream = null;
                    if (getTrackIndex() == videoTrackIndex) {
                        videoControl = null;
                    }
                    playerThread = null;
                    state = 0;
                } catch (Exception e) {
                    throw new Exception(new StringBuffer().append("[Track ").append(getTrackIndex()).append("] Release error : ").append(e.getMessage()).toString());
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void setLoopCount(int count) {
        try {
            try {
                // MMAPI rejects a loop count of 0, so it becomes 1. The player is not touched
                // while playing, where MMAPI refuses loop changes, or in state 0, where no player
                // exists; play applies the stored count later.
                if (count == 0) {
                    count = 1;
                }
                loopCount = count;
                if (state != 2 && state != 0) {
                    player.setLoopCount(loopCount);
                }
            } catch (Exception e) {
                throw new Exception(new StringBuffer().append("[Track ").append(getTrackIndex()).append("] ").append(e.getMessage()).toString());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Refreshes the cached position from the player when one exists; otherwise returns the last
     * stored value.
     */
    public long getMediaTime() {
        if (player != null) {
            mediaTime = player.getMediaTime();
        }
        return mediaTime;
    }

    public void setMediaTime(long position) {
        // 100 is Player.UNREALIZED, where MMAPI does not allow seeking, so the call is skipped in
        // that state.
        if (player.getState() != 100) {
            try {
                player.setMediaTime(position);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }
    }

    public void rewindSeconds(final int secondsOfRewind) {
        seekBySeconds(-secondsOfRewind);
    }

    /**
     * Seconds become microseconds, so 5 adds 5,000,000 to the current position and a negative
     * value rewinds.
     */
    public void seekBySeconds(final int qSeconds) {
        setMediaTime(getMediaTime() + ((long)qSeconds) * 1000000L);
    }

    public int getState() {
        return state;
    }

    /**
     * The player's value is cached only once it is known; TIME_UNKNOWN (-1) leaves the field at
     * -1, so the next call asks again.
     */
    public long getDuration() {
        if (duration == -1L && player != null) {
            duration = player.getDuration();
        }
        return duration;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
