/*
 * Plays one MIDI track at a time from the resource paths in trackPaths. play loads a track only
 * when it differs from the current one, resume starts playback, and stop releases the player.
 * applyVolume pushes the static volume through a VolumeControl kept in a static field, which stop
 * drops. getInstance lazily creates one shared instance.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    private static SoundManager instance;
    private Player player;
    private static VolumeControl volumeControl;
    public static int volume = 50;
    private int currentTrack;
    private String[] trackPaths;

    public SoundManager() {
        this.player = null;
        this.trackPaths = new String[]{"/music/menu.mid", "/music/zimu.mid", "/music/chengzh.mid", "/music/shengli.mid", "/music/didu.mid", "/music/dongx.mid", "/music/boss.mid", "/music/senlin.mid", "/music/logo.mid"};
    }

    private void loadTrack(int trackIndex) {
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(this.trackPaths[trackIndex]), "audio/midi");
            this.player.prefetch();
            // Tracks 3 and 8 play once; every other track loops without end.
            if (trackIndex != 3 && trackIndex != 8) {
                this.player.setLoopCount(-1);
            }
            applyVolume();
        } catch (IOException e) {
        } catch (MediaException e2) {
        }
    }

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    /**
     * Loads but doesn't start; asking for the current track again keeps the existing player and
     * its position.
     */
    public final void play(int trackIndex) {
        if (this.player == null) {
            loadTrack(trackIndex);
            this.currentTrack = trackIndex;
        } else if (this.currentTrack != trackIndex) {
            // The old player is released first, which also clears volumeControl so the new
            // player's control is fetched.
            stop();
            loadTrack(trackIndex);
            this.currentTrack = trackIndex;
        }
    }

    public final void resume() {
        // With volume 0 nothing starts; a stopped player is first reloaded from currentTrack.
        if (volume > 0) {
            try {
                if (this.player == null) {
                    loadTrack(this.currentTrack);
                }
                this.player.start();
            } catch (Exception e) {
            }
        }
    }

    public final void stop() {
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
                this.player = null;
                volumeControl = null;
            }
        } catch (Exception e) {
        }
    }

    public final void applyVolume() {
        if (this.player != null) {
            // The control is fetched once per player and reused until stop clears it.
            if (volumeControl == null) {
                volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
                volumeControl.setLevel(volume);
                return;
            }
            volumeControl.setLevel(volume);
        }
    }
}
