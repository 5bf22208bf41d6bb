/*
 * Checks Freq's running mean and Slider's touch mapping directly, without an activity.
 */
package com.torretec.sound2light;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules that the sound and the controls rest on. */
public class RulesTest {

	@Test
	public void freqKeepsTheLastValuesAndTheirIntegerMean() {
		Freq freq = new Freq(3);
		assertEquals(0, freq.getMean());
		freq.load(3);
		freq.load(4);
		freq.load(4);
		// The integer mean truncates: (3 + 4 + 4) / 3 = 3; loading 10 leaves 4, 4, 10, giving 6.
		assertEquals(3, freq.getMean());
		freq.load(10);
		assertEquals(6, freq.getMean());
	}

	@Test
	public void sliderMapsTheTouchAndPutsTheKnobUnderIt() {
		Slider slider = new Slider(32, 0, 256, 2, 20, 10, true, "sensitivity");
		assertEquals(145, slider.drawX());
		slider.setValue(160);
		assertEquals(11, slider.value);
		assertEquals(160, slider.drawX());
		assertEquals(160, slider.getDrawPosition());
	}
}
