/*
 * Holds one page's auto-read state as three flags. startVideo, setAutoRead and refresh all keep
 * the rule that playing can be true only while a nonzero mode is set.
 */
package app.reader.page;

/**
 * Auto-reading state of one reader page (ReaderActivity.getReadConfig()): the auto-read mode
 * (0 = off), whether it is playing, and whether text-to-speech is on. Nothing in the app selects a
 * mode or turns speech on, so both stay off until something does.
 */
public class ReadConfig {
    private int autoReadType = 0;
    private boolean playing = false;
    private boolean ttsEnabled = false;

    /** Starts playing the chosen auto-read mode; with no mode set nothing plays. */
    public void startVideo() {
        playing = autoReadType != 0;
    }

    public void setAutoRead(int type, boolean isPlay) {
        autoReadType = type;
        // Asking to play with type 0 still leaves playing false, e.g. setAutoRead(0, true) stops
        // playback.
        playing = isPlay && type != 0;
    }

    /** Applies the stored mode again, e.g. after the menu closed. */
    public void refresh() {
        startVideo();
    }

    public boolean isTtsEnabled() {
        return ttsEnabled;
    }
}
