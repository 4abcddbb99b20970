/*
 * Mutable holder for a pair of coordinates with two optional flags, an int payload and a second
 * pair dx/dy; each constructor fills one subset of these.
 */
package data;

public class XYData {
  public int    x, y;
  public boolean flag1 = false, flag2 = false;
  /**
   * Unset int fields keep -1 and unset flags keep false, so a reader can tell which constructor
   * filled the object.
   */
  public int data = -1, dx = -1, dy=-1;
  
  public XYData(int x, int y, boolean flag1) {
    this.x = x;
    this.y = y;
    this.flag1 = flag1;
  }
  public XYData(int x, int y, boolean flag1, boolean flag2) {
    this.x = x;
    this.y = y;
    this.flag1 = flag1;
    this.flag2 = flag2;
  }
  public XYData(int x, int y, int data) {
    this.x = x;
    this.y = y;
    this.data = data;
  }
  public XYData(int x, int y, int data, boolean flag1) {
    this.x = x;
    this.y = y;
    this.data = data;
    this.flag1 = flag1;
  }
  public XYData(int x, int y, int data, boolean flag1, boolean flag2) {
    this.x = x;
    this.y = y;
    this.data = data;
    this.flag1 = flag1;
    this.flag2 = flag2;
  }
  public XYData(int x, int y) {
    this.x = x;
    this.y = y;
  }
  public XYData(int x, int y, int dx, int dy) {
    this.x = x;
    this.y = y;
    this.dx = dx;
    this.dy = dy;
  }

}
