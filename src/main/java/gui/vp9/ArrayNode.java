/*
 * Tree node payload holding an indexed value with optional previous and next values, rendered as
 * one line by toString.
 */
package gui.vp9;

import data.Util;

public class ArrayNode {
    public final int idx;
    public int val, newVal, oldVal;
    public final String name;
    public final boolean isLeaf;
    public boolean showOld = false, valChanged = false;

    public ArrayNode(int index, int x, String n, boolean leaf) {
        idx = index;
        val = x;
        oldVal = val;
        name = n;
        isLeaf = leaf;
        newVal = -1;
    }

    /**
     * Leaves print as "[idx]: old -> val -> new". A negative idx drops the prefix, a negative
     * oldVal shows N/A, and newVal stays hidden while it keeps the constructor's -1.
     */
    public String toString() {
        String str = "";
        if (idx >= 0)
            str += "[" + Util.f(idx) + "]: ";

        if (isLeaf) {
            if (showOld) {
                String s = oldVal < 0 ? "N/A" : Util.f(oldVal);
                str += s + " -> ";
            }
            str += Util.f(val);

            if (newVal >= 0)
                str += " -> " + Util.f(newVal);
        } else
            str += name;

        return str;
    }
}
