/*
 * Stand-in for the timer utility of the maker's common library (not served): measures the time
 * from construction to stop and the rate per counted item.
 */
package com.ibm.tivoli.tnpmw.common.util.timer;

public class ElapsedTimer {
	private final String name;
	private final long start = System.currentTimeMillis();
	private long stop = -1;
	private int count;

	public ElapsedTimer(String name) {
		this.name = name;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void stop() {
		stop = System.currentTimeMillis();
	}

	@Override
	public String toString() {
		long elapsed = (stop < 0 ? System.currentTimeMillis() : stop) - start;
		String text = name + ": " + elapsed + " ms";
		if (count > 0)
			text += " for " + count + " (" + ((double) elapsed / count) + " ms each)";
		return text;
	}
}
