/*
 * Each test builds the real activity through start, then drives it like a user: tap and drag send
 * window touches to the buttons and sliders, hear sets what the microphone returns, and view.draw
 * runs a frame, after which the torch is read from the activity's camera parameters. The audio
 * source runs on the activity's reading threads while the test thread changes its samples, so
 * head, rest and reads are shared under lock. setUp must install the source before start builds
 * the activity, and tearDown pauses the activity before clearing the source.
 */
package com.torretec.sound2light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Runs the real MainActivity with Robolectric as the phone: its camera shadow holds the torch and
 * the microphone is fed by an AudioRecord source that each test sets. The timers keep reading the
 * microphone, so each step changes the input and waits for a read of it before drawing a frame.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Amplitude of loud input; head and rest start at minus this, so the microphone hears steady
	 * loud sound before any call to hear.
	 */
	private static final int LOUD = 10000;
	/**
	 * Guards head, rest and reads together, so a read never mixes an old first sample with new
	 * others, and hear's snapshot of reads matches the values it set.
	 */
	private final Object lock = new Object();
	private short head = -LOUD, rest = -LOUD;
	/**
	 * Volatile because hear polls it outside the lock while the source increments it on another
	 * thread.
	 */
	private volatile int reads;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private MainActivity.CanvasView view;
	private Canvas canvas;

	@Before
	public void setUp() {
		// Installed before any activity is built, so every AudioRecord the activity makes,
		// including after a restart, reads from this source.
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] b, int off, int n, boolean blocking) {
				synchronized (lock) {
					// The first sample is head and all others rest: hear(1650, 0) yields a buffer
					// of 1650, 0, 0 and so on.
					for (int i = 0; i < n; i++)
						b[off + i] = i == 0 ? head : rest;
					reads++;
				}
				// Always reports a full read of n samples.
				return n;
			}
		});
	}

	@After
	public void tearDown() {
		// Pausing first stops the activity's reads, as pauseAndStopLetGoAndComeBack checks, before
		// the source goes away.
		controller.pause();
		ShadowAudioRecord.clearSource();
	}

	private void start(boolean flash) {
		// Set before the activity is built, because without the flash feature the activity shows
		// its error dialog at setup.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		activity = controller.get();
		// The activity's content view holds the CanvasView as its first child.
		view = (MainActivity.CanvasView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// An offscreen bitmap of the view's size, so tests can run frames by drawing into it.
		canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
	}

	/** Sets the microphone's input (first sample, every other sample) and waits for a read of it. */
	private void hear(int first, int others) throws InterruptedException {
		int seen;
		synchronized (lock) {
			head = (short) first;
			rest = (short) others;
			// Taken under the same lock as the new values, so any later increment comes from a
			// read that saw them.
			seen = reads;
		}
		// Waits at most five seconds; if no read happens, the assertion below fails the test.
		long until = System.currentTimeMillis() + 5000;
		while (reads == seen && System.currentTimeMillis() < until)
			Thread.sleep(1);
		assertNotEquals("the microphone is read", seen, reads);
	}

	private String torch() {
		// Reads the flash mode from the parameters the activity keeps, not from the camera itself.
		return activity.params.getFlashMode();
	}

	@SuppressWarnings("unchecked")
	private <T> T field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	private List<Button> buttons() throws Exception {
		return field(view, "buttons");
	}

	private List<Slider> sliders() throws Exception {
		return field(view, "sliders");
	}

	/** Sends a touch at view coordinates to the activity, as the window does. */
	private void touch(int action, float x, float y) {
		Rect r = new Rect();
		// Shifts view coordinates by the view's place on screen, since the activity dispatches
		// touches in window coordinates.
		view.getGlobalVisibleRect(r);
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x + r.left, y + r.top, 0));
	}

	private void tap(Button b) {
		// Five pixels inside the button's top-left corner, so the touch lands on it.
		touch(MotionEvent.ACTION_DOWN, b.getX() + 5, b.getY() + 5);
		touch(MotionEvent.ACTION_UP, b.getX() + 5, b.getY() + 5);
	}

	private void drag(Slider s, float x) {
		// Starts on the knob, then moves and lifts at x, so the slider follows the drag.
		touch(MotionEvent.ACTION_DOWN, s.drawX() + 5, s.getY() + 5);
		touch(MotionEvent.ACTION_MOVE, x, s.getY() + 5);
		touch(MotionEvent.ACTION_UP, x, s.getY() + 5);
	}

	/**
	 * Draws frames, of loud input that flips sign each frame or of silence, until the torch has
	 * switched the given number of times; returns, for each switch, the earliest time it can have happened (before its
	 * frame) and the latest (after it).
	 */
	private List<long[]> switches(int count, boolean loud) throws Exception {
		List<long[]> found = new ArrayList<>();
		// Capped at 2000 frames so a torch that never switches ends in the count assertion rather
		// than looping forever.
		for (int frame = 0; found.size() < count && frame < 2000; frame++) {
			// Loud input alternates +10000 and -10000 from frame to frame, so it keeps changing.
			int sign = frame % 2 == 0 ? 1 : -1;
			hear(loud ? sign * LOUD : 0, loud ? sign * LOUD : 0);
			String was = torch();
			// Times taken just before and after the draw bound when the switch of this frame
			// happened.
			long pre = System.currentTimeMillis();
			view.draw(canvas);
			if (!was.equals(torch()))
				found.add(new long[] { pre, System.currentTimeMillis() });
		}
		assertEquals("torch switches", count, found.size());
		return found;
	}

	@Test
	public void startsWithTorchLitAndControlsShown() throws Exception {
		start(true);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch());
		assertTrue(view.getKeepScreenOn());
		assertEquals(2, buttons().size());
		String[] names = { "strobe speed", "strobe speed 2", "sensitivity" };
		assertEquals(names.length, sliders().size());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], sliders().get(i).getName());
			assertTrue(sliders().get(i).isVisible());
		}
		for (Button b : buttons())
			assertTrue(b.isVisible() && b.isEnabled());
	}

	@Test
	public void withoutFlashShowsErrorAndOkCloses() {
		start(false);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(alert).getTitle());
		assertEquals("Sorry, your device doesn't support flash light!", shadowOf(alert).getMessage());
		assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, torch());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void soundSwitchesTorchWithStrobeOff() throws Exception {
		start(true);
		tap(buttons().get(1));
		assertFalse(buttons().get(1).isEnabled());
		assertFalse(sliders().get(0).isVisible() || sliders().get(1).isVisible());
		// steady loud sound keeps its mean: no switch
		for (int i = 0; i < 5; i++)
			view.draw(canvas);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch());
		// changing loud sound switches it at once, frame after frame
		List<long[]> at = switches(4, true);
		// Four switches, from before the first frame to after the fourth, fit in under 250 ms.
		assertTrue(at.get(3)[1] - at.get(0)[0] < 250);
		// quiet sound puts it out
		switches(1, false);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, torch());
		// just under the level (1650 of 1700): switches, then not again within 250 ms
		hear(1650, 0);
		long pre = System.currentTimeMillis();
		view.draw(canvas);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch());
		long post = System.currentTimeMillis();
		view.draw(canvas);
		// Only checked if the second draw came within 250 ms of the first, so a slow run cannot
		// fail here.
		if (System.currentTimeMillis() - pre <= 250)
			assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch());
		// Waits until more than 250 ms have passed since the switch, then the next frame must put
		// the torch out.
		while (System.currentTimeMillis() - post <= 250)
			Thread.sleep(5);
		view.draw(canvas);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, torch());
	}

	@Test
	public void soundStrobeKeepsBothIntervalsInTurn() throws Exception {
		start(true);
		Slider speed = sliders().get(0), speed2 = sliders().get(1);
		// Dragging far past the end pins strobe speed at its maximum of 500; one fifth of strobe
		// speed 2's width gives about 100.
		drag(speed, 10000);
		drag(speed2, speed2.getX() + speed2.getWidth() / 5);
		assertEquals(500, speed.value);
		assertTrue(speed2.value >= 90 && speed2.value <= 110);
		List<long[]> at = switches(4, true);
		long least = Long.MAX_VALUE;
		for (int i = 1; i < at.size(); i++) {
			// The longest the interval between two consecutive switches can have been; each must
			// exceed strobe speed 2, and one under strobe speed shows the intervals take turns.
			long most = at.get(i)[1] - at.get(i - 1)[0];
			assertTrue("no faster than strobe speed 2: " + most, most > speed2.value);
			least = Math.min(least, most);
		}
		assertTrue("strobe speed 2 takes its turn: " + least, least < speed.value);
	}

	@Test
	public void bulbOffBlinksAtStrobeSpeedWhateverTheSound() throws Exception {
		start(true);
		tap(buttons().get(0));
		assertFalse(buttons().get(0).isEnabled());
		assertFalse(buttons().get(1).isVisible());
		assertTrue(sliders().get(0).isVisible());
		assertFalse(sliders().get(1).isVisible() || sliders().get(2).isVisible());
		Slider speed = sliders().get(0);
		// Two fifths of the width gives a strobe speed of about 200.
		drag(speed, speed.getX() + speed.getWidth() * 2 / 5);
		assertTrue(speed.value >= 190 && speed.value <= 210);
		// Silent input, so every switch comes from the strobe alone.
		List<long[]> at = switches(4, false);
		for (int i = 1; i < at.size(); i++)
			assertTrue(at.get(i)[1] - at.get(i - 1)[0] > speed.value);
	}

	@Test
	public void controlsFollowTouches() throws Exception {
		start(true);
		Slider sensitivity = sliders().get(2);
		int x = sensitivity.getX(), width = sensitivity.getWidth();
		drag(sensitivity, x + width / 2);
		// Value is 2 plus the touch's share of the width times 18: with a width of 256, 2 + 128 *
		// 18 / 256 = 11.
		assertEquals(2 + (width / 2) * 18 / width, sensitivity.value);
		// Past the right end clamps to 20; x = 0, left of the track, clamps to 2.
		drag(sensitivity, x + 2 * width);
		assertEquals(20, sensitivity.value);
		drag(sensitivity, 0);
		assertEquals(2, sensitivity.value);
		// a tap on nothing, and a drag from it, changes nothing
		touch(MotionEvent.ACTION_DOWN, view.getWidth() - 5, view.getHeight() - 5);
		touch(MotionEvent.ACTION_MOVE, x + width, sensitivity.getY() + 5);
		touch(MotionEvent.ACTION_UP, x + width, sensitivity.getY() + 5);
		assertEquals(2, sensitivity.value);
		// The two strobe speed sliders keep their starting values of 25 and 225.
		assertEquals(25, sliders().get(0).value);
		assertEquals(225, sliders().get(1).value);
		for (Button b : buttons())
			assertTrue(b.isVisible() && b.isEnabled());
	}

	@Test
	public void pauseAndStopLetGoAndComeBack() throws Exception {
		start(true);
		// One pixel shorter lays the view out again, which per the comment below starts timers of
		// the resize.
		view.layout(0, 0, view.getWidth(), view.getHeight() - 1);
		Camera camera = field(activity, "camera");
		controller.pause();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, torch());
		// neither the first timers nor those of the resize read the microphone once paused
		Thread.sleep(20);
		int seen = reads;
		Thread.sleep(50);
		assertEquals(seen, reads);
		controller.stop();
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, view.audioRecord.getState());
		controller.restart().resume();
		hear(LOUD, LOUD);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch());
		// Coming back opens a new camera instead of reusing the released one.
		assertNotSame(camera, field(activity, "camera"));
	}
}
