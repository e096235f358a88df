/*
 * Sends UI tap events to the Adjust SDK, picking a token according to the screen orientation
 * stored earlier. loadConfiguration must run first with a context; until it does, trackEvent does
 * nothing. trackEvent maps the TrackingEvents constant by name to the portrait or landscape token
 * enum, wraps that token in an AdjustEvent and passes it to Adjust.trackEvent. The three enums are
 * linked only by constant names, so adding or renaming an event means changing all three.
 */
package com.solnovik.toreba.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

public class TBTracker {
	
	/**
	 * Null until loadConfiguration runs; its orientation field decides which token table is used.
	 */
	private Configuration configuration = null;
	
	/**
	 * 画面の向きを取得する
	 * @param context	Context
	 */
	public void loadConfiguration(Context context){
		Resources res = context.getResources();
		// Only this Configuration's orientation field is read later.
		configuration = res.getConfiguration();
	}

	/**
	 * トラッキングイベントを追加する
	 * @param event	TrackingEvents定数
	 */
	public void trackEvent(TrackingEvents event) {
		// Without a loaded configuration, the event is dropped without any error.
		if(this.configuration != null){
			String eventStr = event.name();
			String token;
			
			// 画面の向きで別のトークンにする
			if(this.configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
				// valueOf looks up by name and throws IllegalArgumentException if the token enum
				// has no constant with this event's name. Example: UI_PLAY_START in portrait
				// selects TokenAdjustPortrait.UI_PLAY_START and its token string.
				TokenAdjustPortrait token_name = TokenAdjustPortrait.valueOf(eventStr);
				token = token_name.getString();
			} else {
				TokenAdjustLandscape token_name = TokenAdjustLandscape.valueOf(eventStr);
				token = token_name.getString();
			}
	
			Logger.logDebug("event : " + eventStr);
			Logger.logDebug("token : " + token);
			
			// Each call sends exactly one event, and the token alone tells Adjust which tap and
			// orientation it was.
			final AdjustEvent adjustEvent = new AdjustEvent(token);
			Adjust.trackEvent(adjustEvent);
		}
	}
	
	/**
	 * Tokens used in portrait; the constant names must match TrackingEvents exactly.
	 */
	private enum TokenAdjustPortrait {
		UI_PLAY_BACK_INAPP ("YOUR_ADJUST_TOKEN_P01"),
		UI_PLAY_BACK_PHONE ("YOUR_ADJUST_TOKEN_P02"),
		UI_PLAY_CAMERA ("YOUR_ADJUST_TOKEN_P03"),
		UI_PLAY_MOVE_BACK ("YOUR_ADJUST_TOKEN_P04"),
		UI_PLAY_MOVE_RIGHT ("YOUR_ADJUST_TOKEN_P05"),
		UI_PLAY_PRIZE_DETAIL ("YOUR_ADJUST_TOKEN_P06"),
		UI_PLAY_PURCHASE ("YOUR_ADJUST_TOKEN_P07"),
		UI_PLAY_START ("YOUR_ADJUST_TOKEN_P08"),
		UI_PLAY_TICKET_CANCEL ("YOUR_ADJUST_TOKEN_P09"),
		UI_PLAY_TICKET_USE ("YOUR_ADJUST_TOKEN_P10"),
		
		UI_SPECTATE_BACK_INAPP ("YOUR_ADJUST_TOKEN_P11"),
		UI_SPECTATE_BACK_PHONE ("YOUR_ADJUST_TOKEN_P12"),
		UI_SPECTATE_CAMERA ("YOUR_ADJUST_TOKEN_P13"),
		UI_SPECTATE_MENU ("YOUR_ADJUST_TOKEN_P14"),
		UI_SPECTATE_MENU_QUALITY_SELECT ("YOUR_ADJUST_TOKEN_P15"),
		UI_SPECTATE_MENU_QUALITY_SELECT_HIGH ("YOUR_ADJUST_TOKEN_P16"),
		UI_SPECTATE_MENU_QUALITY_SELECT_LOW ("YOUR_ADJUST_TOKEN_P17"),
		UI_SPECTATE_MENU_TICKET ("YOUR_ADJUST_TOKEN_P18"),
		UI_SPECTATE_MENU_TWITTER ("YOUR_ADJUST_TOKEN_P19"),
		UI_SPECTATE_MENU_TWITTER_OFF ("YOUR_ADJUST_TOKEN_P20"),
		UI_SPECTATE_MENU_TWITTER_ON ("YOUR_ADJUST_TOKEN_P21"),
		UI_SPECTATE_PRIZE_DETAIL ("YOUR_ADJUST_TOKEN_P22"),
		UI_SPECTATE_PURCHASE ("YOUR_ADJUST_TOKEN_P23"),
		UI_SPECTATE_RESERVE ("YOUR_ADJUST_TOKEN_P24"),
		UI_SPECTATE_RESERVE_CANCEL ("YOUR_ADJUST_TOKEN_P25");

		private final String text;
		
		private TokenAdjustPortrait(String text){ 
			this.text = text; 
		}
		
		public String getString(){ 
			return text; 
		}
	}
	
	/**
	 * Tokens for landscape and every other non-portrait orientation, using the same constant names
	 * as the portrait table.
	 */
	private enum TokenAdjustLandscape {
		UI_PLAY_BACK_INAPP ("YOUR_ADJUST_TOKEN_L01"),						/* インアプリの【戻る】タップ　(プレイ画面) */
		UI_PLAY_BACK_PHONE ("YOUR_ADJUST_TOKEN_L02"),						/* 端末の戻るタップ　(プレイ画面) */
		UI_PLAY_CAMERA ("YOUR_ADJUST_TOKEN_L03"),							/* カメラアイコンをタップ (プレイ画面) */
		UI_PLAY_MOVE_BACK ("YOUR_ADJUST_TOKEN_L04"),						/* 左ボタンのタップ	(プレイ画面) */
		UI_PLAY_MOVE_RIGHT ("YOUR_ADJUST_TOKEN_L05"),						/* 右ボタンのタップ (プレイ画面) */
		UI_PLAY_PRIZE_DETAIL ("YOUR_ADJUST_TOKEN_L06"),					/* 景品の写真タップ (プレイ画面) */
		UI_PLAY_PURCHASE ("YOUR_ADJUST_TOKEN_L07"),						/* チケットを購入する (プレイ画面) */
		UI_PLAY_START ("YOUR_ADJUST_TOKEN_L08"),							/* 再生のタップ (プレイ画面) */
		UI_PLAY_TICKET_CANCEL ("YOUR_ADJUST_TOKEN_L09"),					/* 予約を待ち受けるをタップ (プレイ画面) */
		UI_PLAY_TICKET_USE ("YOUR_ADJUST_TOKEN_L10"),						/* チケットを使ってプレイするをタップ (プレイ画面) */
		
		UI_SPECTATE_BACK_INAPP ("YOUR_ADJUST_TOKEN_L11"),					/* インアプリの【戻る】タップ (観戦画面) */
		UI_SPECTATE_BACK_PHONE ("YOUR_ADJUST_TOKEN_L12"),					/* 端末の戻るタップ (観戦画面) */
		UI_SPECTATE_CAMERA ("YOUR_ADJUST_TOKEN_L13"),						/* カメラアイコンをタップ (観戦画面) */
		UI_SPECTATE_MENU ("YOUR_ADJUST_TOKEN_L14"),						/* 黒いアイコンをタップして、【メニューを開くをタップ】 (観戦画面) */
		UI_SPECTATE_MENU_QUALITY_SELECT ("YOUR_ADJUST_TOKEN_L15"),			/* 【画質の切り替え】をタップする (観戦画面) */
		UI_SPECTATE_MENU_QUALITY_SELECT_HIGH ("YOUR_ADJUST_TOKEN_L16"),	/* 【高画質】をタップする (観戦画面) */
		UI_SPECTATE_MENU_QUALITY_SELECT_LOW ("YOUR_ADJUST_TOKEN_L17"),		/* 【低画質】をタップする (観戦画面) */
		UI_SPECTATE_MENU_TICKET ("YOUR_ADJUST_TOKEN_L18"),					/* 【チケット使用予約をする】をタップする (観戦画面) */
		UI_SPECTATE_MENU_TWITTER ("YOUR_ADJUST_TOKEN_L19"),				/* 表示中: Twitter投稿をタップ (観戦画面) */
		UI_SPECTATE_MENU_TWITTER_OFF ("YOUR_ADJUST_TOKEN_L20"),			/* Twitter投稿をオフにする (観戦画面) */
		UI_SPECTATE_MENU_TWITTER_ON ("YOUR_ADJUST_TOKEN_L21"),				/* Twitter投稿をオンにする (観戦画面) */
		UI_SPECTATE_PRIZE_DETAIL ("YOUR_ADJUST_TOKEN_L22"),				/* 景品の写真タップ (観戦画面) */
		UI_SPECTATE_PURCHASE ("YOUR_ADJUST_TOKEN_L23"),					/* チケットを購入する (観戦画面) */
		UI_SPECTATE_RESERVE ("YOUR_ADJUST_TOKEN_L24"),						/* 予約をタップ (観戦画面) */
		UI_SPECTATE_RESERVE_CANCEL ("YOUR_ADJUST_TOKEN_L25");				/* 予約キャンセルをタップ (観戦画面) */
		
		private final String text;
		
		private TokenAdjustLandscape(String text){ 
			this.text = text; 
		}
		
		public String getString(){ 
			return text; 
		}
	}
	
	/**
	 * The public names callers pass to trackEvent; each must also exist in both token enums.
	 */
	public enum TrackingEvents {
		UI_PLAY_BACK_INAPP,						/* インアプリの【戻る】タップ　(プレイ画面) */
		UI_PLAY_BACK_PHONE,						/* 端末の戻るタップ　(プレイ画面) */
		UI_PLAY_CAMERA,							/* カメラアイコンをタップ (プレイ画面) */
		UI_PLAY_MOVE_BACK,						/* 左ボタンのタップ	(プレイ画面) */
		UI_PLAY_MOVE_RIGHT,						/* 右ボタンのタップ (プレイ画面) */
		UI_PLAY_PRIZE_DETAIL,					/* 景品の写真タップ (プレイ画面) */
		UI_PLAY_PURCHASE,						/* チケットを購入する (プレイ画面) */
		UI_PLAY_START,							/* 再生のタップ (プレイ画面) */
		UI_PLAY_TICKET_CANCEL,					/* 予約を待ち受けるをタップ (プレイ画面) */
		UI_PLAY_TICKET_USE,						/* チケットを使ってプレイするをタップ (プレイ画面) */
		
		UI_SPECTATE_BACK_INAPP,					/* インアプリの【戻る】タップ (観戦画面) */
		UI_SPECTATE_BACK_PHONE,					/* 端末の戻るタップ (観戦画面) */
		UI_SPECTATE_CAMERA,						/* カメラアイコンをタップ (観戦画面) */
		UI_SPECTATE_MENU,						/* 黒いアイコンをタップして、【メニューを開くをタップ】 (観戦画面) */
		UI_SPECTATE_MENU_QUALITY_SELECT,		/* 【画質の切り替え】をタップする (観戦画面) */
		UI_SPECTATE_MENU_QUALITY_SELECT_HIGH,	/* 【高画質】をタップする (観戦画面) */
		UI_SPECTATE_MENU_QUALITY_SELECT_LOW,	/* 【低画質】をタップする (観戦画面) */
		UI_SPECTATE_MENU_TICKET,				/* 【チケット使用予約をする】をタップする (観戦画面) */
		UI_SPECTATE_MENU_TWITTER,				/* 表示中: Twitter投稿をタップ (観戦画面) */
		UI_SPECTATE_MENU_TWITTER_OFF,			/* Twitter投稿をオフにする (観戦画面) */
		UI_SPECTATE_MENU_TWITTER_ON,			/* Twitter投稿をオンにする (観戦画面) */
		UI_SPECTATE_PRIZE_DETAIL,				/* 景品の写真タップ (観戦画面) */
		UI_SPECTATE_PURCHASE,					/* チケットを購入する (観戦画面) */
		UI_SPECTATE_RESERVE,					/* 予約をタップ (観戦画面) */
		UI_SPECTATE_RESERVE_CANCEL,				/* 予約キャンセルをタップ (観戦画面) */
	}
}
