/*
 * Keeps a sliding window of the most recent amount integers and reports their integer mean.
 */
package com.torretec.sound2light;

import java.util.ArrayList;

public class Freq {
	private ArrayList<Integer> variables;
	private int amount;

	public Freq(int amount) {
		variables = new ArrayList<Integer>();
		this.amount = amount;
	}

	/**
	 * Once the window is full, the oldest value is dropped first, so Freq(3) after loading 4, 5, 6
	 * and 7 holds 5, 6, 7.
	 */
	public void load(int freq) {
		if (variables.size() < amount) {
			variables.add(freq);
		} else {
			variables.remove(0);
			variables.add(freq);
		}
	}

	/**
	 * Integer division truncates, so 5, 6, 8 sum to 19 and give 6. An empty window gives 0.
	 */
	public int getMean() {
		int mean = 0;
		for (int i = 0; i < variables.size(); i++) {
			mean += variables.get(i);
		}
		if (variables.size() != 0)
			mean /= variables.size();
		return mean;
	}


}
