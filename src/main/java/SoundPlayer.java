import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer extends Engine implements PlayerListener {
	private String[] names = new String[0];
	
	private String[] trackPaths = {"na", "/1.mid", "na", "na"};
	
	// volume levels
	private int volume = 100;
	private int limit = 250;
	
	private Vector players = new Vector(8);
	
	private Vector pending = new Vector(8);
	private int activeCount;
	
	public int currentTrack = -1;
	
	// string buffers
	private static StringBuffer[] buffers = new StringBuffer[4];
	
	// sound mode
	public byte mode = 5;
	
	// current player
	private Player player;
	private VolumeControl volumeControl;
	public int trackIndex = 0;
	
	// sound library version
	private final byte version;
		
	public SoundPlayer() {
		version = 1;
	}
	
	public void stopAll(boolean current) {
		if (current) {
			stop();
		}
		
		// Other players are only stopped here, never closed.
		for (int i = 0; i < players.size(); i++) {
			Player p = (Player) players.elementAt(i);
			if (p != null && p.getState() != Player.CLOSED) {
				try {
					p.stop();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Any playback failure sets limit to 0, which disables every later call; music plays only in
	 * modes 1, 3 and 5.
	 */
	public void playTrack(int n, int loops) {
		// if sound is disabled
		if (limit <= 0) {
			return;
		}
		
		// if track is off
		if (mode != 1 && mode != 3 && mode != 5) {
			return;
		}
		
		try {
			// if this track is already playing
			if (player != null && trackIndex == n) {
				// If the same track is already loaded, it is restarted when stopped, without
				// reloading.
				if (player.getState() != Player.STARTED) {
					player.start();
				}
				return;
			}
			
			// if another track is currently playing
			stop();
			
			// create new player
			player = createPlayer(trackPaths[n]);
			
			if (player != null) {
				trackIndex = n;
				player.realize();
				// The loop count must be set before start; -1 loops without end.
				player.setLoopCount(loops);
				
				// prefetch
				player.prefetch();
				
				// volume
				volumeControl = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
				if (volumeControl != null) {
					// Volume levels run from 0 to 100.
					volumeControl.setLevel(volume);
				}
				
				player.start();
			}
		} catch (Exception e) {
			trackIndex = -1;
			player = null;
			limit = 0; // no sound on this device: stop retrying
		}
	}
	
	public void stop() {
		if (player != null) {
			try {
				// A failing stop is ignored so that deallocate and close still run.
				player.stop();
			} catch (Exception e) {
			}
			
			player.deallocate();
			player.close();
			
			player = null;
			volumeControl = null;
			trackIndex = -1;
		}
	}
	
	// create player to play MIDI file
	private Player createPlayer(String path) {
		InputStream si = getClass().getResourceAsStream(path);
		if (si != null) {
			try {
				return Manager.createPlayer(si, "audio/midi");
			} catch (Exception e) {
				limit = 0; // no MIDI on this device
				try { si.close(); } catch (Exception ce) { }
			}
		}
		return null;
	}
	
	/**
	 * Events are compared by reference, so only the PlayerListener constants match.
	 */
	public void playerUpdate(Player player, String event, Object eventData)
	{
		// if a play event has been received
		if (event == PlayerListener.STARTED)
		{
			activeCount++;
		}
		else
		// if playback has ended or been stopped
		if ((event == PlayerListener.END_OF_MEDIA) ||
		    (event == PlayerListener.STOPPED))
		{
			activeCount--;
		}
	}
	
	/**
	 * Only 0, 1, 2 and 5 survive: other values above 2 become 0, and negatives become 2.
	 */
	public void setMode(int mode) {
		
		// set mode
		if (mode > 2 && mode != 5) {
			mode = 0;
		}
		
		if (mode < 0) {
			mode = 2; // wrap round
		}
		
		if (this.mode != mode) {
			this.mode = (byte) mode;
			
			// Mode 1 stops the other players but keeps the music; modes 0 and 2 stop everything;
			// mode 5 stops nothing.
			if (this.mode == 1) {
				stopAll(false);
			} else if (this.mode == 0 || this.mode == 2) {
				// pause complete sound
				stopAll(true);
			} else if (this.mode == 1) {
				// stop current player
				stop();
			}
		}
	}
	
	public int getMode() {
		return mode;
	}
}
