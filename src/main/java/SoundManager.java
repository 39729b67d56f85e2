/*
 * Keeps one media Player per sound index; resourcePaths, loopCounts and mimeTypes are parallel
 * arrays read with that same index. load must run for an index before play or stop2 can act on it,
 * because both skip empty slots. close2 releases every player.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundManager {
    public GameCanvas game = null;
    public Player[] players;
    private String[] resourcePaths = {"/music_menu.mid", "/game_bomb.WAV", "/game_danjia.WAV", "/game_gun.WAV", "/shot.wav", "/msg.wav", "/msg.wav", "/GameOver.mid", "/GameOverFinish.mid","/fly2.wav"};
    /**
     * Index 0 uses -1, which setLoopCount takes as looping without end; the others play once.
     */
    private byte[] loopCounts = {-1, 1, 1, 1, 1, 1, 1, 1, 1,1};
    private String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/x-wav", "audio/x-wav", "audio/x-wav", "audio/x-wav","audio/x-wav", "audio/midi", "audio/midi","audio/x-wav"};

    SoundManager(GameCanvas game) {
		this.game = game;
		players = new Player[resourcePaths.length];
    }

    /**
     * Does nothing when sound is off or the index was never loaded, and does not restart a player
     * that is already started.
     */
    public void play(int soundType) {
		System.out.println("soundType=" + soundType);
		if (!game.soundEnabled) return;
		if (players[soundType] == null) return;
		if (players[soundType].getState() != Player.STARTED) {
	    	try {
				players[soundType].start();
	    	} catch (MediaException e) {
				System.out.println("sound start error  " + e);
	    	}
		}
    }

    /**
     * Realizes and prefetches the player so a later start has less setup to do; the input stream
     * is closed in finally whether or not this succeeds.
     */
    public void load(int soundType) {
		InputStream inputStream = null;
		try {
	    	if (inputStream == null) {
				inputStream = this.getClass().getResourceAsStream(resourcePaths[soundType]);
			}
	    	players[soundType] = Manager.createPlayer(inputStream, mimeTypes[soundType]);
	    	players[soundType].realize();
	    	players[soundType].prefetch();
	    	players[soundType].setLoopCount(loopCounts[soundType]);
		} catch (Exception ex) {
	    	(new Alert("错误", "不能够播放 WAV 文件!...", null, AlertType.ERROR)).setTimeout(Alert.FOREVER);
		} finally {
	    	if (inputStream != null) {
				try {
		    		inputStream.close();
				} catch (IOException ex1) {
				}
	    	}
		}
    }

    public void stop2(int soundType) {
		// stop returns a started player to the prefetched state, so players already prefetched are
		// skipped.
		if (players[soundType] != null&&players[soundType].getState() != Player.PREFETCHED) {
		    try {
				players[soundType].stop();
            } catch (MediaException ex1) {
                GraphicsUtil.logMessage("********** Close Error *********" + ex1 + getClass());
            }
		}
    }

    public void close2() {
		// Closes and clears each loaded slot, and calls GraphicsUtil.pause(30) after every slot,
		// loaded or not.
		for (int i = 0; i < players.length; i++) {
	    	if (players[i] != null) {
				players[i].close();
				players[i] = null;
	    	}
	        GraphicsUtil.pause(30);
		}

    }
}
