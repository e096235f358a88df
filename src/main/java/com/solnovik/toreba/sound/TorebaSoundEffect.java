/*
 * Plays short sound effects from bundled raw clips, with one MediaPlayer per seList entry. The
 * constructor maps each entry to its clip id. load must run with a non-null context before any
 * play or pause call, because load creates the players, and release stops and frees them. Playing
 * an effect that is already playing pauses it instead.
 */
package com.solnovik.toreba.sound;

import android.content.Context;
import android.media.MediaPlayer;

import com.solnovik.toreba.R;

public class TorebaSoundEffect {

	public enum seList {
		coin,
		bar,
		right,
		open,
		play_start,
		/**
		 * Sentinel whose ordinal is the count of real effects and sizes both arrays; it has no
		 * clip and must not be passed to play or pause.
		 */
		max,
	}

	private MediaPlayer[] players = null;
	private final int[] soundIds = new int[seList.max.ordinal()];
	private Context context = null;
	
	public TorebaSoundEffect(){
		soundIds[seList.coin.ordinal()] = R.raw.coin;
		soundIds[seList.bar.ordinal()] = R.raw.bar;
		soundIds[seList.right.ordinal()] = R.raw.right;
		soundIds[seList.open.ordinal()] = R.raw.open3;
		soundIds[seList.play_start.ordinal()] = R.raw.play_start;
	}
	
	public void load(Context context){
		this.context = context;
		// With a null context no players are created; play then does nothing, but pause, pauseAll
		// and release still index the array.
		if(this.context != null){
			// 生成数だけループ
			players = new MediaPlayer[seList.max.ordinal()];
			for(int i=0; i < seList.max.ordinal(); i++){
				players[i] = MediaPlayer.create(context, soundIds[i]);
				players[i].setVolume(1.0f, 1.0f); //デフォルトの音量
			}
		}
	}

	public void release(){

		pauseAll();

        // リソースを解放
        for(int i = 0; i < seList.max.ordinal(); i++){
        	players[i].stop();
        	players[i].release();
        	players[i] = null;
        }
        context = null;
	}

	/**
	 * 指定したSEを再生する（再生中の場合は一時停止する）
	 */
	public void play(seList se, boolean looping){
		playSound(se.ordinal(), looping);
	}

	/**
	 * 指定したSEを再生する（再生中の場合は一時停止する）
	 * @param index SE
	 */
	private void playSound(int index, boolean looping){
		if(this.context != null){
        	//既に再生中の場合は一時停止する
        	if(this.players[index].isPlaying()){
        		pauseSound(index);
        	}else{
	            this.players[index].setLooping(looping);
	            this.players[index].start(); // 再生
        	}
        }
	}

	public void pause(seList se) {
		pauseSound(se.ordinal());
	}

	/**
	 * 指定したSEの再生を停止する
	 * @param index SE
	 */
	private void pauseSound(int index){
		if(this.players[index].isPlaying()){
			this.players[index].pause();
		}
	}

	/**
	 * 全てのSEを停止する
	 */
	public void pauseAll(){
        for(int i = 0; i < seList.max.ordinal(); i++){
        	if(players[i].isPlaying()){
        		players[i].pause();
        	}

        }
	}
}
