/*
 * Base for parsed structures that record their syntax elements in order, but only if the static
 * storeSyntax switch is on at construction; otherwise seList stays null and every add does
 * nothing. Each addSE overload wraps its value in a SyntaxElement at the list's depth, which the
 * constructor sets to 0. A nested list is merged by copying its elements into this list and
 * raising each element's depth, and null entries act as spacers.
 */
package data;

import java.util.ArrayList;
import java.util.List;

public abstract class SyntaxElementList {
	/**
	 * Shared by all instances and checked both at construction and on every add, so turning it off
	 * stops further adds, while turning it back on does not create lists for existing objects.
	 */
	private static boolean storeSyntax = true;
	private ArrayList<SyntaxElement> seList;
	private boolean isCabac = false;
	private int depth;
	
	public SyntaxElementList(boolean isCabac) {
		this.isCabac = isCabac;
		if(storeSyntax) {
			seList = new ArrayList<SyntaxElement>();
		}
		this.depth=0;
	}

	public boolean isCabac() {
		return isCabac;
	}

	protected void addSE(int nValue, String psName) {
		if (!(!storeSyntax || seList == null)) {
			seList.add(new SyntaxElement(psName, (long)nValue, null, depth, null, -1));
		}
	}
	protected void addSE(long nValue, String psName) {
		if (!(!storeSyntax || seList == null)) {
			seList.add(new SyntaxElement(psName, nValue, null, depth, null, 64));
		}
	}
	
	protected void addSE(int nValue, String psName,int nLen) {
		if (!(!storeSyntax || seList == null)) {
			seList.add(new SyntaxElement(psName, (long)nValue, null, depth, null, nLen));
		}
	}
	protected void addSE(String psStringValue, String psName) {
		if (!(!storeSyntax || seList == null)) {
			// Text length is recorded as 8 bits per character, so "abc" gives 24.
			seList.add(new SyntaxElement(psName, -1L, psStringValue, depth, null, psStringValue.length()*8));
		}
	}
	protected void addSE(boolean fValue, String psName) {
		if (!(!storeSyntax || seList == null)) {
			seList.add(new SyntaxElement(psName, fValue?1L:0L, null, depth, null, -1));
		}
	}
	protected void addSE(RangeValueInfo cabacInfo, int nValue, String psName) {
		if (!(!storeSyntax || seList == null)) {
			seList.add(new SyntaxElement(psName, (long)nValue, null, depth, cabacInfo, -1));
		}
	}
	protected void addSE(RangeValueInfo cabacInfo, String psStringValue, String psName) {
		if (!(!storeSyntax || seList == null)) {
			seList.add(new SyntaxElement(psName, -1L, psStringValue, depth, cabacInfo, -1));
		}
	}
	protected void addSE(RangeValueInfo cabacInfo, boolean fValue, String psName) {
		if (!(!storeSyntax || seList == null)) {
			seList.add(new SyntaxElement(psName, fValue?1L:0L, null, depth, cabacInfo, -1));
		}
	}
	
	protected void addSE(SyntaxElementList sel,String psName) {
		if (!(!storeSyntax || seList == null)) {
			// A header entry with value -1 and empty text names the nested list; its elements
			// follow one level deeper.
			seList.add(new SyntaxElement(psName, -1, "", depth, null, -1));
			addSE(sel);
		}
	}
	
	protected void addSE(SyntaxElementList sel) {
		if (!(!storeSyntax || seList == null|| sel.seList==null)) {
			for(SyntaxElement se:sel.seList) {
				seList.add(se);
				// This changes the shared element objects, so depths add up: an element merged
				// through two levels ends at depth 2.
				se.setDepth(se.getDepth()+1);
			}
		}
	}
	
	protected void addSpacer() {
		if (!(!storeSyntax || seList == null)) {
			// Consumers of getItems must handle these null entries.
			seList.add(null);
		}
	}

	public int size() {
		return seList == null ? 0 : seList.size();
	}

	public static void setStoreSyntax(boolean fValue) {
		storeSyntax = fValue;
	}
	public static boolean getStoreSyntax() {
		return storeSyntax;
	}
	public List<SyntaxElement> getItems() {
		return seList;
	}

	public void clear() {
		if(seList!=null) seList.clear();
	}
}
