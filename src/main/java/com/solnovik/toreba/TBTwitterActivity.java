/*
 * Lets the user edit and post a prefilled tweet with a prize image, then reports the tweet to the
 * app's server. The tweet button starts postTweet and closes the screen at once; the background
 * task keeps running and shows its toast through the application context. After a successful
 * tweet, reportTweet sends level, userId and access key to ApiClient.tweet and tracks an Adjust
 * event.
 */
package com.solnovik.toreba;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.solnovik.toreba.data.TBServiceData;
import com.solnovik.toreba.util.ApiClient;
import com.solnovik.toreba.util.ApiResponseParser.ApiResult;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.TorebaUrls;
import com.solnovik.toreba.widget.CustomToast;

import java.io.File;
import java.io.IOException;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Twitter投稿の画面
 *
 */
public class TBTwitterActivity extends TBActivity {

  private EditText tweetText = null;
  private AppConfig session = null;

  /*
      ************************************
      *               メンバクラス        *
      ************************************
   */
  private class TweetResult {
    Status     status  = null;
    boolean    success = false;
  }

  @Override
  protected void initialize() {

    Logger.logInfo("create");

    setContentView(R.layout.tb_tweet);

    session = AppConfig.getInstance();
  }

  @Override
  protected void bindViews() {

    Logger.logInfo("layout");

    Intent intent = getIntent();
    TBServiceData serviceData = (TBServiceData)intent.getSerializableExtra("service_data");
    // Name used in the message when the intent carries no service_data extra.
    String serviceName = "トレバの景品";
    if (serviceData != null) serviceName = serviceData.serviceName;

    tweetText = (EditText)findViewById(R.id.tweet_text);
    // tweet_message is filled with the service name. The hashtag follows, then a blank line, the
    // app name and the site URL on their own lines.
    String msg = getString(R.string.tweet_message, serviceName)+ " " + getString(R.string.tweet_hash_tag) + " \n\nクレーンゲーム トレバ\n" + TorebaUrls.baseUrl;
    tweetText.setText(msg);

    /**
     * ツイート
     */
    Button okBtn = (Button)findViewById(R.id.tweet_btn);
    okBtn.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // postTweet reads the text and keys when it starts the task, so closing the screen right
        // after loses nothing.
        postTweet();
        finish();
      }
    });

    /**
     * 戻る
     */
    Button cancelBtn = (Button)findViewById(R.id.cancel_btn);
    cancelBtn.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  private void postTweet() {
    new AsyncTask<String, Void, TweetResult>(){

      /*
       * 画像付きでツイートを投稿する
       */
      @Override
      protected TweetResult doInBackground(String... params) {
        TweetResult result = new TweetResult();
        // The image must already exist at toreba_prizeImage.jpg on external storage when the task
        // runs.
        File image = new File(Environment.getExternalStorageDirectory().getPath() + "/toreba_prizeImage.jpg");

        // AccessTokenのセット
        AccessToken token = new AccessToken(params[1], params[2]);
        Twitter twitter = new TwitterFactory().getInstance();

        // oAuth Consumer Key / Secret Keyのセット
        twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        twitter.setOAuthAccessToken(token);

        // ステータスのセット
        StatusUpdate status = new StatusUpdate(params[0]);
        status.media(image);
        try {
          result.status = twitter.updateStatus(status);
          result.success = true;
        } catch (TwitterException e) {
          e.printStackTrace();
          Logger.logError(e.toString());
          result.success = false;
        }
        return result;
      }

      @Override
      protected void onPostExecute(TweetResult result) {
        Logger.logInfo("onPostExecute");

        if (!result.success) {
          // The application context is used because the activity was finished when the button was
          // pressed.
          CustomToast.show(getApplicationContext(), "Tweetに失敗しました");
        } else {
          CustomToast.show(getApplicationContext(), "Tweetしました");
          Logger.logDebug("result : " + result.status.getUser().toString());
          // サーバにツイートしたことを保存
          reportTweet();
        }
      }
    }.execute(tweetText.getText().toString(),  session.getTwitterAccessKey(), session.getTwitterSecretKey());
  }

  private void reportTweet() {
    new AsyncTask<String, Void, ApiResult>(){
      @Override
      protected ApiResult doInBackground(String... params) {
        ApiResult result = null;
        try {
          // params are the level as a string, userId and the Twitter access key, in that order.
          result = ApiClient.tweet(params[0], params[1], params[2]);
        } catch (IOException e) {
        }
        return result;
      }

      @Override
      protected void onPostExecute(ApiResult result) {
        // The Adjust event is tracked before the null check, so it fires even when the report
        // request failed.
        Adjust.trackEvent(new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN"));
        // 通信に失敗した場合は結果がない
        if (result == null) return;
        Logger.logDebug("code   : " + result.code);
        Logger.logDebug("result : " + result.body.toString());
      }
    }.execute("" + session.level, session.userId, session.getTwitterAccessKey());
  }

}
