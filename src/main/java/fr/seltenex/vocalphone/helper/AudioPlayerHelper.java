/*
 * Static wrappers around MediaPlayer for playing audio files. startPlaying and createMediaPlayer
 * each build a player on the music stream from a file descriptor and prepare it; only startPlaying
 * also starts playback. The caller then owns the returned player and drives it with the other
 * methods until it calls release. Each control method ignores a null player, and the two getters
 * return null for one.
 */
package fr.seltenex.vocalphone.helper;

import android.media.AudioManager;
import android.media.MediaPlayer;

import fr.seltenex.vocalphone.exceptions.AudioPlayerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class AudioPlayerHelper {

	public static MediaPlayer startPlaying(File file) throws AudioPlayerException {
		MediaPlayer mediaPlayer = new MediaPlayer();

		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// The stream can be closed as soon as setDataSource returns, because the player keeps
			// its own reference to the descriptor.
			try (FileInputStream fis = new FileInputStream(file)) {
				mediaPlayer.setDataSource(fis.getFD());
			}

			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			// Any IOException, including a missing file, releases the half-built player before the
			// checked exception is thrown.
			mediaPlayer.release();
			throw new AudioPlayerException("httphelper.io.error");
		}
		return mediaPlayer;
	}

	public static MediaPlayer createMediaPlayer(File file) throws AudioPlayerException {
		MediaPlayer mediaPlayer = new MediaPlayer();

		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try (FileInputStream fis = new FileInputStream(file)) {
				mediaPlayer.setDataSource(fis.getFD());
			}

			mediaPlayer.prepare();
		} catch (IOException e) {
			mediaPlayer.release();
			throw new AudioPlayerException("httphelper.io.error");
		}
		return mediaPlayer;
	}

	public static void justPlay(MediaPlayer player) {
		if (player != null) {
			player.start();
		}
	}

	public static void release(MediaPlayer player) {
		if (player != null) {
			player.release();
		}
	}

	public static void stopPlaying(MediaPlayer player) {
		if (player != null) {
			player.stop();
		}
	}

	public static void pausePlaying(MediaPlayer player) {
		if (player != null) {
			player.pause();
		}
	}

	public static void seekPlayingTo(MediaPlayer player, int position) {
		if(player != null) {
			player.seekTo(position);
		}
	}
	
	public static Integer getCurrentPosition(MediaPlayer player) {
		Integer result = null;
		if(player != null) {
			result = player.getCurrentPosition();
		}
		return result;
	}
	
	public static Integer getDuration(MediaPlayer player) {
		Integer result = null;
		if(player != null) {
			result = player.getDuration();
		}
		return result;
	}
	
}
