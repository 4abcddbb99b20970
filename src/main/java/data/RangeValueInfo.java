/*
 * Immutable range and value pair stored as shorts, so values outside the short range wrap when
 * constructed.
 */
package data;

public final class RangeValueInfo {
	private final short range,value;
	public int getRange() {
		return range;
	}
	public int getValue() {
		return value;
	}
	
	public RangeValueInfo(int range, int value) {
		this.range = (short)range;
		this.value = (short)value;
	}
}
