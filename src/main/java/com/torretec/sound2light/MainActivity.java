/*
 * Switches the camera torch on and off in time with microphone input. A read timer records one
 * short buffer at a time, and a redraw timer repaints a custom view. Each repaint draws a slice of
 * that buffer as a waveform, then decides from the slice's loudness and its count of non-positive
 * samples whether to toggle the torch. The buffer, recDisp, recFin, the timestamps and the flash
 * flag are shared between the timer threads and the UI thread. onStart opens the recorder and
 * camera, onResume restarts the timers and lights the torch, onPause stops them and switches it
 * off, and onStop releases both devices.
 */
package com.torretec.sound2light;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	/**
	 * Touch position relative to the view's visible area, set on every touch event.
	 */
	private float mX, mY;
	private Camera camera;
	MediaPlayer mp;
	private Freq longFreq, shortFreq;
	private boolean hasFlash;
	private boolean isFlashOn;
	private boolean blink;
	private boolean fast;
	Camera.Parameters params;
	/**
	 * Loudness threshold for one slice, recomputed in blinkSound from the sensitivity slider.
	 */
	private int level;
	/**
	 * Offset into buffer where the slice for the next repaint starts.
	 */
	private int recDisp;
	private CanvasView canvasView;
	/**
	 * recFin is how long the last recording took in ms. It sets both the read interval and the
	 * number of slices per recording. The other fields are timestamps used to throttle reads,
	 * repaints and torch toggles.
	 */
	private long recFin, lastRedraw, lastRead, lastBlink, lastStrobe;

	public class CanvasView extends View {
		private int sizeX, sizeY;
		/**
		 * Sample rate in Hz for the recorder.
		 */
		public static final int SAMPPERSEC = 8000;
		public int buflen;
		/**
		 * The byte count from getMinBufferSize is used as the length of the short buffer and as
		 * the number of samples read.
		 */
		public int buffersizebytes;
		public short[] buffer;
		public int mSamplesRead;
		public AudioRecord audioRecord;
		public int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
		public int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		private Paint paint;
		private Timer redrawTimer, readTimer;
		private Bitmap lightOn, lightOff, knob;
		private ArrayList<Button> buttons;
		private ArrayList<Slider> sliders;
		/**
		 * Index of the slider being dragged, or -1 when none is held.
		 */
		private int grabSlider;
		private int strobeTime;

		public CanvasView(Context context) {
			super(context);
			init();
			paint = new Paint(Color.BLACK);
			paint.setTextSize(36);
			// Records once right away so the buffer holds samples before the first repaint.
			// longFreq averages the last 20 slice counts and shortFreq the last 3.
			trigger();
			this.setKeepScreenOn(true);
			grabSlider = -1;
			longFreq = new Freq(20);
			shortFreq = new Freq(3);
			
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			paint.setColor(Color.BLACK);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
			// Each recording is split into about one slice per 25 ms of recording time. For
			// example, a 100 ms read gives step 4, so each repaint shows a quarter of the buffer.
			// A read under 25 ms gives step 0, which is raised to 1 to avoid dividing by zero.
			int step = (int) recFin / 25;
			if (step == 0) {
				step = 1;
			}
			// Wraps before a slice would run past the end. With a buffer of 640 and step 4, disp
			// is 160, so offsets above 480 go back to 0.
			if (recDisp > buffer.length - buffer.length / step) {
				recDisp = 0;
			}
			int disp = buffer.length / step;
			paint.setColor(Color.BLUE);
			
			// In sound mode the waveform is hidden while the torch is lit. In timed mode it is
			// always drawn.
			if (!isFlashOn || !buttons.get(0).isEnabled()) {
				for (int i = 0; i < disp; i++) {
					// This is the per-sample share of the blinkSound level. Samples above it are
					// drawn red.
					if (Math.abs(buffer[recDisp + i]) > 17000
							/ sliders.get(2).value / disp)
						paint.setColor(Color.RED);
					else
						paint.setColor(Color.BLUE);
					// Each sample becomes a horizontal line from the centre, offset by its raw
					// value in pixels, on rows getHeight()/disp apart.
					canvas.drawLine(
							buffer[recDisp + i] + getWidth() / 2 ,
							(getHeight() / (disp) * (i + 1)),
							(getWidth() / 2 ),
							(getHeight() / (disp) * (i + 1)), paint);
				}
			}
			// Button 0 selects sound mode. Otherwise the torch toggles on a fixed period of slider
			// 0's value in ms.
			if (buttons.get(0).isEnabled())
				blinkSound(step, disp);
			else {
				// lastBlink is shared with the 250 ms check in blinkSound.
				if (System.currentTimeMillis() > lastBlink + sliders.get(0).value) {
					lastBlink = System.currentTimeMillis();
					if (isFlashOn)
						turnOffFlash();
					else
						turnOnFlash();
				}

			}

			// Moves to the next slice, so successive repaints step through one recording until
			// trigger resets recDisp to 0.
			recDisp += buffer.length / step;
			for (int i = 0; i < buttons.size(); i += 1) {
				if (buttons.get(i).isVisible()) {
					if (buttons.get(i).isEnabled())
						canvas.drawBitmap(buttons.get(i).on, buttons.get(i)
								.getX(), buttons.get(i).getY(), paint);
					else
						canvas.drawBitmap(buttons.get(i).off, buttons.get(i)
								.getX(), buttons.get(i).getY(), paint);
				}
			}

			paint.setColor(Color.YELLOW);
			// Each slider draws its track 25 px below y from x to x+width, its name above the
			// track, and the knob centred on the current value.
			for (int i = 0; i < sliders.size(); i += 1) {
				if (sliders.get(i).isVisible()) {
					canvas.drawLine(sliders.get(i).getX(), sliders.get(i)
							.getY()
							+ 25, sliders.get(i)
							.getDrawWidth(), sliders.get(i).getY() + 25, paint);
					canvas.drawText(sliders.get(i).getName(), sliders.get(i)
							.getDrawWidth() / 3, sliders.get(i).getY() - 15,
							paint);
					canvas.drawBitmap(knob, sliders.get(i).drawX() - knob.getWidth() / 2, sliders.get(i)
							.getY(), paint);
				}
			}

		}

		/**
		 * Sums absolute amplitudes and counts non-positive samples in the current slice, then
		 * feeds that count into both averaging windows before choosing a branch.
		 */
		private void blinkSound(int step, int disp) {

			int amount = 0;
			int freq = 0;
			// A higher sensitivity gives a lower threshold: 10 gives 1700 and 20 gives 850.
			level = 17000 / sliders.get(2).value;
			for (int i = 0; i < disp; i++) {

				amount += Math.abs(buffer[recDisp + i]);
				if (buffer[recDisp + i] <= 0) {
					freq++;
				}
			}
			shortFreq.load(freq);
			longFreq.load(freq);
			if (amount > level) {//*** Jei per sensitivity
				// The torch reacts only when the short mean leaves a band around the long mean.
				// For example, a long mean of 80 with sensitivity 10 gives error 8, so short means
				// under 72 or over 88 trigger.
				int error = longFreq.getMean() / sliders.get(2).value;
				if (shortFreq.getMean() < longFreq.getMean() - error
						|| shortFreq.getMean() > longFreq.getMean() + error) {
					// With strobe off, the torch toggles on each such change with no time limit.
					// With strobe on, fast flips on each change, so the required gap alternates
					// between slider 0's and slider 1's intervals.
					if (!buttons.get(1).isEnabled()) {
						if (isFlashOn)
							turnOffFlash();
						else
							turnOnFlash();
					} else {

						if (fast)
							fast = false;
						else
							fast = true;
						if (fast) {
							if (System.currentTimeMillis() > lastStrobe
									+ sliders.get(0).value) {
								lastStrobe = System.currentTimeMillis();
								if (isFlashOn)
									turnOffFlash();
								else
									turnOnFlash();
							}
						} else {
							if (System.currentTimeMillis() > lastStrobe
									+ sliders.get(1).value) {
								lastStrobe = System.currentTimeMillis();
								if (isFlashOn)
									turnOffFlash();
								else
									turnOnFlash();
							}
						}
					}
				}
			} else {//****jei < per sensitivity
				// Quiet slices below half the threshold force the torch off. At most every 250 ms,
				// slices within the top twentieth below the threshold toggle it. With level 1700
				// that band is 1616 to 1700.
				if (isFlashOn && amount < level / 2){
					
					turnOffFlash();
				}
				if (System.currentTimeMillis() > lastBlink + 250) {
					if (amount > level - level / 20) {
						lastBlink = System.currentTimeMillis();
						if (isFlashOn)
							turnOffFlash();
						else
							turnOnFlash();
					}
				}
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			if (redrawTimer != null) {
				redrawTimer.cancel();
				readTimer.cancel();
			}
			redrawTimer = new Timer();
			// The 1 ms period is only a polling rate. RedrawTask redraws at most every 2 ms, and
			// ReadTask reads audio once per last read duration.
			redrawTimer.schedule(new RedrawTask(), 0, 1);
			readTimer = new Timer();
			readTimer.schedule(new ReadTask(), 0, 1);
			sizeX = this.getWidth();
			sizeY = this.getHeight();
			initButtons();
		}

		/**
		 * The index order is relied on elsewhere. Button 0 is sound mode and button 1 is strobe.
		 * Sliders 0 and 1 are strobe intervals from 0 to 500 ms, and slider 2 is sensitivity from
		 * 2 to 20, whose minimum of 2 keeps the divisions by it nonzero.
		 */
		private void initButtons() {
			int bulbHeight = sizeY / 10;
			Bitmap lightOn = openScaled(R.drawable.bulbon, bulbHeight);
			Bitmap lightOff = openScaled(R.drawable.bulboff, bulbHeight);
			Bitmap strobe = openScaled(R.drawable.strobe, sizeY / 16);
			Bitmap nostrobe = openScaled(R.drawable.nostrobe, sizeY / 16);
			knob = openScaled(R.drawable.slider, sizeY / 15);
			buttons = new ArrayList<Button>();
			sliders = new ArrayList<Slider>();
			buttons.add(new Button(sizeX / 10, sizeY / 10, true, lightOn,
					lightOff));
			buttons.add(new Button(sizeX / 12, sizeY / 10 * 3, true, strobe,
					nostrobe));
			sliders.add(new Slider(sizeX / 10, sizeY / 10 * 5,
					(int) (sizeX * 0.8), 0, 500, 25, true, "strobe speed"));
			sliders.add(new Slider(sizeX / 10, sizeY / 10 * 6,
					(int) (sizeX * 0.8), 0, 500, 225, true, "strobe speed 2"));
			sliders.add(new Slider(sizeX / 10, sizeY / 10 * 7,
					(int) (sizeX * 0.8), 2, 20, 10, true, "sensitivity"));
		}

		/**
		 * Scales to the given height and keeps the aspect ratio. For example, a 200x400 image at
		 * height 100 gives mult 0.25 and width 50.
		 */
		private Bitmap openScaled(int resId, int height) {
			Bitmap bitmap = BitmapFactory
					.decodeResource(this.getResources(), resId);
			double mult = (double) height / bitmap.getHeight();
			int width = (int) (bitmap.getWidth() * mult);
			return Bitmap.createScaledBitmap(bitmap, width, height, false);
		}

		/**
		 * Called from the constructor and from onStart, which follows onStop's release. The
		 * recorder's internal buffer is ten times the minimum size.
		 */
		public void init() {
			buffersizebytes = AudioRecord.getMinBufferSize(SAMPPERSEC,
					channelConfiguration, audioEncoding);
			buffer = new short[buffersizebytes];
			buflen = buffersizebytes * 10;
			if (audioRecord != null)
				audioRecord.release();
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					SAMPPERSEC, channelConfiguration, audioEncoding, buflen);
		}

		public void trigger() {
			recDisp = 0;
			acquire();
		}

		/**
		 * Starts the recorder, does one blocking read into buffer, then stops it. Any Throwable is
		 * ignored, and recFin then keeps its previous value.
		 */
		public void acquire() {
			try {
				long recStart = System.currentTimeMillis();
				audioRecord.startRecording();
				mSamplesRead = audioRecord.read(buffer, 0, buffersizebytes);
				audioRecord.stop();
				recFin = System.currentTimeMillis() - recStart;
			} catch (Throwable t) {
			}
		}

		public void dump() {

		}

		/**
		 * Only the x coordinate matters. It is mapped to the held slider's value.
		 */
		public void move(float mX2, float mY2) {
			if (grabSlider > -1) {

				sliders.get(grabSlider).setValue((int) mX2);
			}
		}

		/**
		 * resolveTruths runs inside the button loop, so visibility is recomputed after each button
		 * is checked. When slider hit areas overlap, the last visible one wins the grab.
		 */
		public void click(float mX2, float mY2) {
			for (int i = 0; i < buttons.size(); i += 1) {
				if (inBound(mX2, mY2, buttons.get(i)))
					if (buttons.get(i).isVisible()) {
						buttons.get(i).flip();
					}
				resolveTruths();
			}
			for (int i = 0; i < sliders.size(); i += 1) {
				if (inBound(mX2, mY2, sliders.get(i))) {
					if (sliders.get(i).isVisible()) {
						grabSlider = i;
					}
				}
			}
		}

		/**
		 * In sound mode the strobe button and sensitivity are shown, and the two interval sliders
		 * appear only while strobe is enabled. In timed mode only slider 0, the blink period, is
		 * shown.
		 */
		private void resolveTruths() {
			if (buttons.get(0).isEnabled()) {
				blink = false;
				buttons.get(1).setVisible(true);
				sliders.get(2).setVisible(true);
				if (buttons.get(1).isEnabled()) {
					sliders.get(0).setVisible(true);
					sliders.get(1).setVisible(true);
					
				} else {
					sliders.get(0).setVisible(false);
					sliders.get(1).setVisible(false);
				}
			} else {
				blink = true;
				buttons.get(1).setVisible(false);
				sliders.get(0).setVisible(true);
				sliders.get(1).setVisible(false);
				sliders.get(2).setVisible(false);
			}
		}

		/**
		 * The hit box extends a quarter of the size before the origin and a quarter past the far
		 * edge. A 100 px wide button at x 50 accepts x from 25 to 175, exclusive.
		 */
		private boolean inBound(float x, float y, Button button) {
			if (x > button.getX() - button.getWidth() / 4
					&& x < button.getX() + (button.getWidth() * 1.25)) {
				if (y > button.getY() - button.getHeight() / 4
						&& y < button.getY() + (button.getHeight() * 1.25)) {
					return true;
				}
			}
			return false;
		}

		private boolean inBound(float x, float y, Slider slider) {
			// The hit area is based on the knob bitmap size around the drawn knob, not on the whole
			// track.
			int drawpos = slider.drawX() - knob.getWidth() / 2;
			if (x > drawpos - knob.getWidth() / 4
					&& x < drawpos + (knob.getWidth() * 1.25)) {
				if (y > slider.getY() - knob.getHeight() / 4
						&& y < slider.getY() + (knob.getHeight() * 1.25)) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * Without a flash the activity keeps running until OK is pressed in the dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		canvasView = new CanvasView(this);
		setContentView(canvasView);

		hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
		// finish if no flash found on device
		if (!hasFlash) {
			AlertDialog alert = new AlertDialog.Builder(MainActivity.this)
					.create();
			alert.setTitle("Error");
			alert.setMessage("Sorry, your device doesn't support flash light!");
			alert.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// closing the application
					finish();
				}
			});
			alert.show();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		canvasView.init();
		getCamera();
	}

	/**
	 * redrawTimer is null before the first layout, and onSizeChanged then starts the timers. The
	 * torch is lit on each resume.
	 */
	public void onResume() {
		super.onResume();
		canvasView.trigger();
		// The timers stop in onPause; once the view has its size, they start again here.
		if (canvasView.redrawTimer != null) {
			canvasView.redrawTimer = new Timer();
			canvasView.redrawTimer.schedule(new RedrawTask(), 0, 1);
			canvasView.readTimer = new Timer();
			canvasView.readTimer.schedule(new ReadTask(), 0, 1);
		}
		if (hasFlash)// Turn on the flash
			turnOnFlash();

	}

	// Get the camera
	private void getCamera() {
		if (camera == null) {
			try {
				camera = Camera.open();
				params = camera.getParameters();
			} catch (RuntimeException e) {
			}
		}
	}

	/**
	 * Both flash methods are guarded by isFlashOn, so repeated calls are no-ops and toggling can
	 * rely on that flag alone.
	 */
	private void turnOnFlash() {
		if (!isFlashOn) {
			if (camera == null || params == null) {
				return;
			}
			params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(params);
			camera.startPreview();
			isFlashOn = true;
		}
	}

	// Turning Off flash
	private void turnOffFlash() {
		if (isFlashOn) {
			if (camera == null || params == null) {
				return;
			}

			params = camera.getParameters();
			// FLASH_MODE_TORCH - on, FLASH_MODE_OFF - off
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
			camera.stopPreview();
			isFlashOn = false;
		}
	}

	// When activity goes in pause stop recording and turn off the flash
	public void onPause() {
		super.onPause();
		if (canvasView.redrawTimer != null) {
			canvasView.redrawTimer.cancel();
			canvasView.readTimer.cancel();
		}
		canvasView.audioRecord.stop();
		turnOffFlash();
	}

	// When activity stops completely
	public void onStop() {
		super.onStop();
		canvasView.audioRecord.release();
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/**
	 * Records again once more time has passed since the last read than that read took. trigger
	 * blocks this timer's thread while it records.
	 */
	private class ReadTask extends TimerTask {
		public void run() {
			if (System.currentTimeMillis() > lastRead + recFin) {
				lastRead = System.currentTimeMillis();
				canvasView.trigger();
			}
		}
	}

	/**
	 * Repaints are requested with postInvalidate because this runs on the timer thread, not the UI
	 * thread.
	 */
	private class RedrawTask extends TimerTask {
		public void run() {
			if (System.currentTimeMillis() > lastRedraw + 2) {
				lastRedraw = System.currentTimeMillis();
				canvasView.postInvalidate();
			}
		}
	}

	/**
	 * Converts raw event coordinates into view coordinates. ACTION_UP releases any held slider.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Rect outRect = new Rect();
		canvasView.getGlobalVisibleRect(outRect);
		mX = event.getX() - outRect.left;
		mY = event.getY() - outRect.top;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			canvasView.click(mX, mY);
			break;
		case MotionEvent.ACTION_MOVE:
			canvasView.move(mX, mY);
			break;
		case MotionEvent.ACTION_UP:
			canvasView.grabSlider = -1;
			break;
		}
		return true;
	}
}
