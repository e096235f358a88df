/*
 * Drives PlayButton.changeState through a series of machine states and reads the private action
 * field and TorebaSoundEffect's private players array by reflection. Each state returns -1 or a
 * number (2 for 254, 1 for 242), and it may replace the button's action or start and stop sound
 * effects. State 205 brings back the StartAction the button is built with, and after the unknown
 * state 999 the action is EmptyAction. The order matters, since later checks rest on earlier
 * states, such as 201 stopping the right sound that 202 started.
 */
package com.solnovik.toreba.widget2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.solnovik.toreba.action.EmptyAction;
import com.solnovik.toreba.action.MoveBackAction;
import com.solnovik.toreba.action.MoveRightAction;
import com.solnovik.toreba.action.StartAction;
import com.solnovik.toreba.sound.TorebaSoundEffect;

import host.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayButtonTest {

	/** The machine states choose the button's action, its camera answer and its sounds. */
	@Test
	public void statesSetActionCameraAndSound() {
		StandIns.device();
		Context context = RuntimeEnvironment.getApplication();
		TorebaSoundEffect sound = new TorebaSoundEffect();
		// The third constructor argument is null; the sound object is passed in so the test can
		// inspect the same players the button uses.
		PlayButton button = new PlayButton(context, new Handler(Looper.getMainLooper()), null, sound);
		// One MediaPlayer per effect, indexed by the effect's seList ordinal.
		MediaPlayer[] players = ReflectionHelpers.getField(sound, "players");
		assertTrue(ReflectionHelpers.getField(button, "action") instanceof StartAction);

		assertEquals(-1, button.changeState(253));
		assertTrue(ReflectionHelpers.getField(button, "action") instanceof MoveRightAction);
		// 202 leaves the action as it was and starts the right sound.
		assertEquals(-1, button.changeState(202));
		assertTrue(players[TorebaSoundEffect.seList.right.ordinal()].isPlaying());
		assertEquals(2, button.changeState(254));
		assertTrue(ReflectionHelpers.getField(button, "action") instanceof MoveBackAction);
		assertEquals(1, button.changeState(242));
		assertTrue(ReflectionHelpers.getField(button, "action") instanceof EmptyAction);
		// 201 starts the bar sound and stops the right one.
		assertEquals(-1, button.changeState(201));
		assertTrue(players[TorebaSoundEffect.seList.bar.ordinal()].isPlaying());
		assertFalse(players[TorebaSoundEffect.seList.right.ordinal()].isPlaying());
		assertEquals(-1, button.changeState(203));
		assertTrue(players[TorebaSoundEffect.seList.open.ordinal()].isPlaying());
		// 204 stops the open sound that 203 started.
		assertEquals(-1, button.changeState(204));
		assertFalse(players[TorebaSoundEffect.seList.open.ordinal()].isPlaying());
		assertEquals(-1, button.changeState(999));
		assertTrue(ReflectionHelpers.getField(button, "action") instanceof EmptyAction);
		assertEquals(-1, button.changeState(205));
		assertTrue(ReflectionHelpers.getField(button, "action") instanceof StartAction);
	}
}
