/*
 * Drives the reserve button. A release inside the button either logs in and requests a reservation
 * or, when already reserved, asks for confirmation before cancelling and logging out. Login, the
 * reserve request, cancel and logout each run in an AsyncTask, and login, reserve and logout
 * results return on the UI thread through onPostExecute. The flags reserved, connecting and
 * playing are shared across these tasks, and a cancel confirmed during login is put off until the
 * login result arrives. As a GameSession.Reserver, it also relays play start and server messages
 * to the Callback.
 */
package com.solnovik.toreba.widget2;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.solnovik.toreba.R;
import com.solnovik.toreba.TBSpectateActivity;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.GameSession;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.ServerConnection;
import com.solnovik.toreba.util.TBTracker;

/**
 * 予約ボタンを操作するクラス
 *
 */
public class ReserveController extends HandlerButton implements GameSession.Reserver {
    // ------------------------------------------------------------------------
    public interface Callback {
        void onReserved();          // 予約成功時
        /**
         * Receives 256 when the login fails, or the nonzero result of the reserve request when
         * that fails (1 if the request threw).
         */
        void onError(int error);    // エラー発生時
        void onReserveCanceled();   // 予約キャンセル時
        void onMessage(String msg); // メッセージ受信時
        void onPlayStart();         // プレイ開始時
    }

    /**
     * Static, so the debounce window is shared by every instance rather than kept per button.
     */
    private static long lastClickTime = 0;

    /**
     * Taken once at construction. Login later calls serviceHub.getConnection() again, while
     * reserve, cancel, connection checks and logout all use this field.
     */
    private ServerConnection reservation = null;
    /**
     * Set as soon as connect starts and cleared by disconnect. It picks the button image and
     * decides whether a release connects or asks to cancel.
     */
    private boolean reserved = false;
    /**
     * True while the login request is in flight; during that time disconnect only clears reserved.
     */
    private boolean connecting = false;
    private Callback callback = null;

    private AppConfig serviceHub = null;
    private String serverUrl = null;
    private Context context = null;
    // 連続クリックとみなす間隔(ミリ秒)
    private long debounceMillis = 350L;
    /**
     * Set by startPlay and cleared only by resetPlaying. While it is set, every button release is
     * ignored.
     */
    private boolean playing = false;
    private boolean busy = false;

    public ReserveController(Context context, Handler handler, Callback callback, String serverUrl) {

        super(context, handler);
        serviceHub = AppConfig.getInstance();
        reservation = serviceHub.getConnection();
        this.callback = callback;
        this.serverUrl = serverUrl;
        this.context = context;
    }

    @Override
    protected void onPress() {

        // context must be a TBSpectateActivity, or this cast throws a ClassCastException.
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.button_pressed);
        ((TBSpectateActivity)context).findViewById(R.id.reserveButton).startAnimation(anim);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onRelease(boolean isInside) {

        // アニメーション開始
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.button_release);
        ((TBSpectateActivity)context).findViewById(R.id.reserveButton).startAnimation(anim);

        // 連続クリックは無視
        long now = System.currentTimeMillis();
        // A release within 350 ms of the last accepted one is dropped. For example, a last release
        // at 1000 and this one at 1300 gives 300 <= 350, so the method returns without updating
        // lastClickTime.
        if (now - lastClickTime <= debounceMillis) {
            return;
        }
        if (busy || playing) {
            return;
        }
        busy = true;

        // onClick処理
        if (isInside) {
            // 接続
            if (!reserved) {
                // セッションログ送信
                AppConfig.getInstance().getTracker()
                        .trackEvent(TBTracker.TrackingEvents.UI_SPECTATE_RESERVE);
                connect();

            } else { // 切断
                // Cancelling needs confirmation: the green button disconnects and closes the
                // dialog, while the red button only closes it.
                final MessageDialog dialog = new MessageDialog(context,
                        context.getString(R.string.reserve_cancel));
                final Button greenButton = (Button)dialog.findViewById(R.id.green_button);
                if (greenButton != null) {
                    greenButton.setText(context.getString(R.string.yes));
                    greenButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.button_pressed);
                                    greenButton.startAnimation(anim);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    anim = AnimationUtils.loadAnimation(context, R.anim.button_release);
                                    greenButton.startAnimation(anim);
                                    // Only a finger lifted inside the button's bounds counts, so
                                    // dragging off the button before lifting does nothing.
                                    if (HandlerButton.isInside(view.getWidth(), view.getHeight(),
                                            event.getX(), event.getY())) {
                                        //停止
                                        disconnect();
                                        dialog.dismiss();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Returning false leaves the event unconsumed, so the button's own
                            // touch handling still runs.
                            return false;
                        }
                    });
                }
                final Button redButton = (Button)dialog.findViewById(R.id.red_button);
                if (redButton != null) {
                    redButton.setText(R.string.no);
                    redButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.button_pressed);
                                    redButton.startAnimation(anim);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    anim = AnimationUtils.loadAnimation(context, R.anim.button_release);
                                    redButton.startAnimation(anim);
                                    if (HandlerButton.isInside(view.getWidth(), view.getHeight(),
                                            event.getX(), event.getY())) {
                                        dialog.dismiss();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return false;
                        }
                    });
                }
                dialog.show();
            }
        }
        // Reached for both branches and for a release outside the button, so any release that
        // passed the checks restarts the debounce window.
        lastClickTime = now;
        busy = false;
    }

    /**
     * 状態に対応するボタンの画像にセットする。
     */
    public void updateButtonImage() {

        boolean isPortrait = (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT);
        int id = isPortrait ? R.drawable.button_play : R.drawable.button_play_land;
        if (reserved) {
            id = isPortrait ? R.drawable.button_reserved : R.drawable.button_reserved_land;
        }
        setResource(id);
    }

    /**
     * login to server with config param.
     */
    private void connect() {
        Logger.logInfo("connect");
        // reserved is set before the login starts, so a cancel confirmed during login can clear
        // it, and onLoginResult then sees the change.
        reserved = true;

        // update resources
        boolean isPortrait = (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT);
        setResource(isPortrait ? R.drawable.button_reserved : R.drawable.button_reserved_land);

        AsyncTask login = new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                return loginInBackground(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                onLoginResult(result);
            }

            // ログイン開始準備
            protected Integer loginInBackground(String... params) {
                // Cleared in onLoginResult. While it is set, disconnect only clears reserved and
                // leaves the logout to onLoginResult.
                connecting = true;
                return serviceHub.getConnection().login(serviceHub.level, serviceHub.authKey,
                        serviceHub.language, serverUrl);
            }

            // ログイン認証後処理
            protected void onLoginResult(Integer result) {
                Logger.logDebug("result : " + result);
                connecting = false;

                // Any nonzero login result counts as a failure: it reports 256, then disconnects,
                // which logs out and resets the button image.
                if (result != 0) {
                    callback.onError(256);
                    disconnect();
                    return;
                }
                // A cancel confirmed during the login logs out now, with no reservation.
                if (!reserved) {
                    disconnect();
                    return;
                }
                // Registers this controller as the connection's receiver callback before the
                // reservation is requested.
                reservation.setReceiverCallback(ReserveController.this);

                checkReservation();
            }
        };
        login.execute(new String[0]);
    }

    /**
     * サーバーからログアウトする
     */
    public void disconnect() {
        Logger.logInfo("disConnect");
        // Cleared first, so even a deferred disconnect is seen by onLoginResult when the login
        // ends.
        reserved = false;

        // During login, no cancel or logout is sent; only the reserved flag changes, and the logout
        // follows when the login ends.
        if (connecting) {
            Logger.logDebug("connecting...");
            return;
        }

        // The cancel request goes out only when the connection reports it is connected; the logout
        // below runs either way.
        if (reservation.isConnected()) {
            Logger.logDebug("cancel reserve");
            cancelReservation();
        }

        AsyncTask logout = new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                return disconnectInBackground(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                onDisconnected(result);
            }

            // ログアウト
            protected Integer disconnectInBackground(String... params) {
                // onDisconnected only refreshes the image, which shows the play state unless a new
                // connect has set reserved again in the meantime.
                reservation.disconnect();
                return 1;
            }

            // ログアウト後処理
            protected void onDisconnected(Integer result) {
                updateButtonImage();
            }
        };
        logout.execute(new String[0]);
    }

    /**
     * 予約状態をチェックする
     */
    private void checkReservation() {
        AsyncTask check = new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                return checkInBackground(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                onChecked(result);
            }

            // 予約状態をチェック
            protected Integer checkInBackground(String... params) {
                int result;
                try {
                    // A result of 0 means the reservation succeeded. A thrown RuntimeException or
                    // RemoteException becomes 1, which leads to onError(1) and a disconnect.
                    result = reservation.getLoginService().reserve(0);
                } catch (RuntimeException | RemoteException e) {
                    e.printStackTrace();
                    result = 1;
                }
                return result;
            }

            // チェック完了後のコールバック処理
            protected void onChecked(Integer result) {
                if (result == 0) {
                    callback.onReserved();
                } else {
                    callback.onError(result);
                    disconnect();
                }
            }
        };
        check.execute(new String[0]);
    }

    /**
     * 予約をキャンセルする
     */
    private void cancelReservation() {
        AsyncTask cancel = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                return cancelInBackground(params);
            }

            // 通信処理
            protected Void cancelInBackground(String... params) {
                try {
                    // Any exception from the cancel request is logged and swallowed.
                    reservation.getLoginService().cancelReserve();
                } catch (Exception e) {
                    Logger.logError(e.toString());
                }
                // onReserveCanceled is called on the background thread after the cancel attempt,
                // whether or not it threw.
                callback.onReserveCanceled();
                return null;
            }
        };
        cancel.execute(new String[0]);
    }

    /**
     * プレイ開始をコールバックに通知する
     */
    @Override
    public void startPlay() {
        Logger.logInfo("startPlay");
        // onPlayStart fires once per game; later calls are ignored until resetPlaying.
        if (!playing) {
            playing = true;
            callback.onPlayStart();
        }
    }

    /**
     * メッセージをコールバックに転送する
     *
     * @param msg 転送するメッセージ
     */
    @Override
    public void sendMessage(String msg) {
        Logger.logInfo("sendMessage");
        Logger.logDebug("message : " + msg);
        callback.onMessage(msg);
    }

    /**
     * Clears playing, so button releases are accepted again and the next startPlay fires
     * onPlayStart.
     */
    public void resetPlaying() {
        playing = false;
    }
}
