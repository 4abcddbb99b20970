/*
 * One parsed syntax element: a name, a numeric or text value, a display depth, optional CABAC
 * range and value, and a length in bits, which SyntaxElementList callers set to -1 when it is
 * unknown. Depth is the only mutable field, and SyntaxElementList raises it when it nests lists.
 */
package data;

public final class SyntaxElement {
	private final String name;
	private final long value;
	private final String textValue;
	private final RangeValueInfo cabacInfo;
	private int depth;
	private final int len;
	public SyntaxElement(String name, long value, String textValue, int depth, RangeValueInfo cabacInfo, int len) {
		this.name = name;
		this.value = value;
		this.textValue = textValue;
		this.cabacInfo = cabacInfo;
		this.depth = depth;
		this.len = len;
	}
	public String getName() {
		return name;
	}
	/**
	 * Returns the stored long value truncated to an int.
	 *
	 * @return int
	 */
	public int getValue() {
		return (int)value;
	}
	public void setDepth(int depth) {
		this.depth=depth;
	}
	public RangeValueInfo getCabacInfo() {
		return cabacInfo;
	}
	
	public String getTextValue() {
		return textValue;
	}
	
	public int getDepth() {
		return depth;
	}
	
	public int getLength() {
		return len;
	}
}
