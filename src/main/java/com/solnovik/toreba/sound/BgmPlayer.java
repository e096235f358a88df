/*
 * Plays background music on two MediaPlayer slots: slot 0 holds either a whole looping track or an
 * intro, and slot 1 holds the loop that the intro's completion starts. playBgm fills the slots
 * from bundled raw tracks. playStreamingBgm fetches numbered mp3 files from the server base URL,
 * falling back to split intro and loop files and then to track 0. playBgm does nothing while any
 * slot is filled, and a streaming call skips a filled slot, so stopBgm must release the current
 * music before new music can start.
 */
package com.solnovik.toreba.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import com.solnovik.toreba.R;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.TorebaUrls;

import java.io.IOException;

public class BgmPlayer {

	/**
	 * Always null; the constructor copies these into the slot array, so both slots start empty.
	 */
	private final MediaPlayer introPlayer = null;
	private final MediaPlayer loopPlayer = null;

	/**
	 * Fills one slot synchronously: an empty type fills slot 0 with a whole looping track,
	 * "_intro" fills slot 0 and "_loop" fills slot 1. Example: bgmNo 3 with "_intro" fetches
	 * BGM03_intro.mp3 under the base URL. If the target slot is already occupied, the call does
	 * nothing.
	 */
	private void streamBgm(final int bgmNo, String bgmType) {
		Logger.logInfo("playBGMStreaming");

		int index = 0;

		if("_loop".equals(bgmType)){
			index = 1;
		}
		if(this.bgmPlayers[index] == null){
			try {
				final String fileUrl = new StringBuilder()
				.append(TorebaUrls.baseUrl)
				.append("data/crane/data/sound/BGM")
				.append(String.format("%1$02d", bgmNo))
				.append(bgmType)
				.append(".mp3")
				.toString();
				Logger.logDebug("url = " + fileUrl);
				this.bgmPlayers[index] = new MediaPlayer();
				this.bgmPlayers[index].setAudioStreamType(AudioManager.STREAM_MUSIC);
				this.bgmPlayers[index].setDataSource(fileUrl);
				// prepare() blocks the calling thread until the stream has buffered enough to
				// play.
				this.bgmPlayers[index].prepare(); // might take long! (for buffering, etc)
				this.bgmPlayers[index].setVolume(1.0f, 1.0f);
			} catch (IOException e) {
				// The failed player is released and its slot cleared, so the fallback calls below
				// can fill the slot again.
				this.bgmPlayers[index].release();
				this.bgmPlayers[index] = null;
				// A failed intro or loop file falls back to the whole track 0 unless bgmNo is
				// already 0. A failed whole-track file tries the split intro and loop files
				// instead.
				if(bgmType.length() > 0){
			    	Logger.logError(e.toString());
			    	e.printStackTrace();
			    	// 0番をプレイするようにする; when 0 itself fails, nothing plays
			        if (bgmNo != 0) playStreamingBgm(0);
				}else{
					Logger.logInfo(" intro loop BGM" + String.format("%1$02d", bgmNo) + ".mp3");
					// The loop is prepared first so slot 1 is already set when the intro finishes.
					// If the loop file fails, its fallback fills slot 0 with track 0, and the
					// intro call that follows finds slot 0 taken and does nothing.
					streamBgm(bgmNo, "_loop");
					// 再帰的に自分を呼び出す
					streamBgm(bgmNo, "_intro");
				}
				return;
			}

			Logger.logInfo("type = " + bgmType);
			if("_intro".equals(bgmType)){
				this.bgmPlayers[index].setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						Logger.logInfo("onCompletion _intro");
						if(BgmPlayer.this.bgmPlayers[1] != null){
							BgmPlayer.this.bgmPlayers[1].start();
						}
					}
				});
				this.bgmPlayers[index].setLooping(false);
				this.bgmPlayers[index].start();
			}else{
				if("_loop".equals(bgmType)){
					// Prepared but not started here; the intro's completion listener starts it.
					this.bgmPlayers[index].setLooping(true);
				}else{
					this.bgmPlayers[index].setLooping(true);
		            this.bgmPlayers[index].start();
				}
	        }
		}
	}

	/**
	 * Index 0 holds the whole-track or intro player and index 1 the loop player; a null entry
	 * means the slot is free.
	 */
	private MediaPlayer[] bgmPlayers = null;

	/**
	 *
	 * @param type BGM ストリーミング BGM のoffset
	 */
	public void playStreamingBgm(final int type) {
		streamBgm(type, "");
	}

	/**
	 * 指定したタイトルのBGMを再生する
	 * @param context
	 * @param bgm
	 */
	public void playBgm(Context context, int bgm){
		Logger.logInfo("playBGM");
		// A non-null slot means music is already set, so the call is ignored; stopBgm clears both
		// slots.
		if(this.bgmPlayers[0] == null && this.bgmPlayers[1] == null){
			switch (bgm) {
			case 1:
	        	this.bgmPlayers[0] = MediaPlayer.create(context, R.raw.bgm01_intro);
	        	this.bgmPlayers[1] = MediaPlayer.create(context, R.raw.bgm01_loop);
			break;

			case 2:
	        	this.bgmPlayers[0] = MediaPlayer.create(context, R.raw.bgm02_intro);
	        	this.bgmPlayers[1] = MediaPlayer.create(context, R.raw.bgm02_loop);
			break;

			case 0:
	        	this.bgmPlayers[0] = MediaPlayer.create(context, R.raw.bgm00);
	        break;

			// Any number other than 1 or 2 plays the single looping bgm00 track, the same as 0.
			default:
	        	this.bgmPlayers[0] = MediaPlayer.create(context, R.raw.bgm00);
			break;
			}

			if(bgm == 1 || bgm == 2){
	            this.bgmPlayers[1].setLooping(true); // ループさせる
	            this.bgmPlayers[1].setVolume(1.0f, 1.0f); //音量

				this.bgmPlayers[0].setLooping(false); // ループさせない
	            this.bgmPlayers[0].setVolume(1.0f, 1.0f); //音量
	            this.bgmPlayers[0].start();

	            this.bgmPlayers[0].setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						Logger.logInfo("onCompletion _intro");
						if(BgmPlayer.this.bgmPlayers[1] != null){
							BgmPlayer.this.bgmPlayers[1].start();
						}
					}
				});
			}else{
				this.bgmPlayers[0].setLooping(true); // ループさせる
	            this.bgmPlayers[0].setVolume(1.0f, 1.0f); //音量
	            this.bgmPlayers[0].start();
			}
		}
	}

	public BgmPlayer(){

		this.bgmPlayers = new MediaPlayer[2];  // intro/loop

		this.bgmPlayers[0] = this.introPlayer;
		this.bgmPlayers[1] = this.loopPlayer;

	}

	/**
	 * BGMの再生を停止する
	 * @note intro/loop の2つのプレイヤーを停止・解放する
	 */
	public void stopBgm(){
		Logger.logInfo("stopBGM");
		// Both slots are stopped and released in turn. If stop throws IllegalStateException, it is
		// logged and the player is still released.
		int[] bgmIndexes = {0, 1};
        for(int i = 0; i < bgmIndexes.length; i++){
        	if(this.bgmPlayers[i] !=null){
        		Logger.logInfo("stopBGM ref["+i+"]");
        		try {
					this.bgmPlayers[i].stop();
				} catch (IllegalStateException e) {
			    	Logger.logError(e.toString());
			    	e.printStackTrace();
				}
        		if(this.bgmPlayers[i] != null){
        			this.bgmPlayers[i].release();
	        		this.bgmPlayers[i] = null;
        		}
        	}
        }
	}
}
