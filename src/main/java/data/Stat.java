/*
 * Named series of integer values with labels and a running sum, used to build picture statistics.
 * write emits part of a comma-separated row: either each label prefixed with the title, or each
 * value, optionally as a percentage of the sum with five decimals.
 */
package data;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class Stat {
	private String title;
	private boolean normalizable;
	private ArrayList<Integer> values = new ArrayList<Integer>();
	private ArrayList<String> names = new ArrayList<String>();
	private int sum = 0;
	public Stat(String title, boolean normalizable) {
		this.title=title;
		this.normalizable=normalizable;
	}
	public void addValue(String name,int val) {
		values.add(val);
		names.add(name);
		sum += val;
	}
	public int getNumValues() {
		return values.size();
	}
	public double getFraction(int index) {
		// Double division, so a zero sum yields NaN or infinity instead of an exception.
		return ((double)values.get(index))/sum;
	}
	public int getValue(int index) {
		return values.get(index);
	}
	public String getName(int index) {
		return names.get(index);
	}
	public boolean isNormalizable() {
		return normalizable;
	}
	public String toString() {
		return title;
	}
	public void write(FileWriter fw, boolean names, boolean fractions) throws IOException {
		if(names) {
			for(String val:this.names) {
				fw.write(title+": "+val+",");
			}
		} else {
			for(int val:values) {
				// Example: values 1 and 3 with fractions on give "25.00000,75.00000,"; a zero sum
				// writes 0 for each value.
				fw.write((fractions?(sum==0?"0":String.format("%.5f", val*100f/sum)):val)+",");
			}
		}
	}
}
