/*
 * Snapshot of an arithmetic decoder's bit position, range and value, with context state arrays
 * appended through add and mutable block indices and qp.
 */
package data.hevc;

import java.util.ArrayList;
import java.util.List;

public class CABACState {
  
  public final long bitpos;
  public final short range, value;
  public final List<int[]> states = new ArrayList<>();
  public int cuIdx, puIdx, qp;
  
  public CABACState(long bitpos, short range, short value) {
    this.bitpos = bitpos;
    this.range = range;
    this.value = value;
  }
  
  public void add(int[] state) {
    states.add(state);
  }  
}
