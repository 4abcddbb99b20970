/*
 * Loads one frame of raw 4:2:0 video into three planes of 16-bit samples, from a file that may be
 * gzip, zip or plain. setFrameSize and setFrame must be called before load. load sums the byte
 * sizes of all earlier frames, skips that many bytes and then reads luma followed by chroma,
 * either as two separate planes or interleaved. The format, order, frame offset and crop switch
 * are static, so they are shared by every instance and are first set from the settings when the
 * class loads.
 */
package data;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import utils.AnalyzerSystem;

public class YUVFile {
  public static final String MODE_420_PLANAR = "420_PLANAR";
  public static final String MODE_420_NV12 = "420_NV12";
  public static final String ORDER_DISPLAY = "DISPLAY";
  public static final String ORDER_DECODE = "DECODE";
  
  private boolean isZipped = false;  
  private boolean isGZipped = false;
  private File file;
  /**
   * Stays -1 until setFrame is called, and load treats any negative value as out of range.
   */
  private int frame = -1;
  private List<PicSize> sizeList = null;
  private static String format = MODE_420_PLANAR;
  private static String order = ORDER_DISPLAY;
  private static int offset = 0;
  private static boolean useCrop = false;
  
  public short[][][] data;
  
  public void setFrameSize(List<PicSize> list) {
    sizeList = list;
  }
    
  public YUVFile(File file) {
    this.file = file;
  }
  
  public void setFrame(int frame) {
    // The static offset is applied once, here; with offset 2, setFrame(5) selects list entry 3,
    // and changing the offset later does not move a frame that is already set.
    this.frame = frame - offset;
  }
  
  public File getFile() {
    return file;
  }
  
  /**
   * Needs a non-empty size list, because even an out-of-range frame reads the size of entry 0.
   */
  public void load() throws IOException {    
    InputStream stream = getInputStream();
    if (stream == null) throw new IOException("Unable to open " + file.getName());
    try {
    int clipL = 0, clipR = 0, clipT = 0, clipB = 0, i;
    // This local byte position shadows the static frame offset of the same name.
    long offset = 0;
    // out-of-range frames fall back to the first picture size and are read as zeros
    boolean inRange = frame >= 0 && frame < sizeList.size();
    int frames = inRange ? frame : 0;
    for (int j=0; j < frames; j++) {     
      PicSize ps = sizeList.get(j);
      if (useCrop) {
        clipL = ps.ci.getCropLeft();
        clipR = ps.ci.getCropRight();
        clipT = ps.ci.getCropTop();
        clipB = ps.ci.getCropBottom();
      }
      
      // Example: 1920x1080 with a crop bottom of 8 gives 1920*1072 = 2058240 luma samples and
      // 2*(960*536) = 1029120 chroma samples; at more than 8 bits each count is doubled, since
      // every sample takes two bytes.
      long valuesLuma = (ps.w-clipL-clipR) * (ps.h-clipT-clipB);
      long valuesChroma = 2 * (((ps.w-clipL-clipR+1)>>1)*((ps.h-clipT-clipB+1)>>1)); 
      
      if (ps.bdLuma > 8) valuesLuma <<= 1;
      if (ps.bdChroma > 8) valuesChroma <<= 1;      
      offset += valuesLuma + valuesChroma;
    }
  
    PicSize ps = sizeList.get(frames);
    if (useCrop) {
      clipL = ps.ci.getCropLeft();
      clipR = ps.ci.getCropRight();
      clipT = ps.ci.getCropTop();
      clipB = ps.ci.getCropBottom();
    }
    int width = ps.w;
    int height = ps.h;
    int bdLuma = ps.bdLuma;
    int bdChroma = ps.bdChroma;
    
    // If skip returns fewer bytes than asked, or the frame is out of range, the stream is still
    // read but every sample is stored as zero.
    boolean valid = inRange && stream.skip(offset) == offset;
    data = new short[3][][];
    // The planes always have the full picture size, so cropped border samples stay zero; chroma
    // sizes round up, so a width of 5 gives 3.
    data[0] = new short[height][width];
    data[1] = new short[(height+1)>>1][(width+1)>>1];
    data[2] = new short[(height+1)>>1][(width+1)>>1];
    for (int y=clipT; y < height-clipB; y++) {
      for (int x=clipL; x < width-clipR; x++) {
        i = stream.read();
        // Two-byte samples are low byte first; an end of stream on either byte makes i negative,
        // which is then stored as zero.
        if (bdLuma > 8) i |= (stream.read()<<8);
        data[0][y][x] = (short)(valid && i>=0?i:0);  //-1 == EOF
      }
    }
   
    // Compared by reference, so only the MODE_420_PLANAR constant itself selects this branch, and
    // any other string reads NV12.
    if (format == MODE_420_PLANAR) {
      // Chroma crop bounds are the luma bounds halved: a top crop of 8 starts at row 4, and a
      // height of 1080 with bottom crop 8 ends before row (1080-8+1)/2 = 536.
      for (int y=clipT/2; y < (height-clipB+1)/2; y++) {
        for (int x=clipL/2; x < (width-clipR+1)/2; x++) {
          i = stream.read();
          if (bdChroma > 8) i |= (stream.read()<<8);
          data[1][y][x] = (short)(valid && i>=0?i:0);  //-1 == EOF
        }
      }
      
      for (int y=clipT/2; y < (height-clipB+1)/2; y++) {
        for (int x=clipL/2; x < (width-clipR+1)/2; x++) {
          i = stream.read();
          if (bdChroma > 8) i |= (stream.read()<<8);
          data[2][y][x] = (short)(valid && i>=0?i:0);  //-1 == EOF
        }
      }      
    }
    else {
      // In the interleaved layout each position holds one U sample followed by one V sample.
      for (int y=clipT/2; y < (height-clipB+1)/2; y++) {
        for (int x=clipL/2; x < (width-clipR+1)/2; x++) {
          i = stream.read();
          if (bdChroma > 8) i |= (stream.read()<<8);
          data[1][y][x] = (short)(valid && i>=0?i:0);
          i = stream.read();
          if (bdChroma > 8) i |= (stream.read()<<8);
          
          data[2][y][x] = (short)(valid && i>=0?i:0);
        }
      }
    }
    } finally {
      stream.close();
    }
  }
    
  /**
   * GZIPInputStream reads the header while it is built and throws if the file is not gzip. Zip is
   * tried next, and a plain buffered stream is the last choice.
   */
  private InputStream getInputStream() throws IOException {
    InputStream is = null;
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      is = new GZIPInputStream(fis);
      isGZipped = true;

      return is;
    }
    catch (IOException e) {
      if (fis != null) fis.close();
      if (!isGZipped) {
        try {
          // ZipFile is opened only to check that the file really is a zip, and it is closed again
          // right away.
          ZipFile zfile = new ZipFile(file);
          ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
          // This places the stream at the data of the first entry, and only that entry is read.
          zis.getNextEntry();
          is = zis;
          isZipped = true;
          zfile.close();
          return is;
        } catch (ZipException e3) { }
      }
      if (!isGZipped && !isZipped) {
        is = new BufferedInputStream(new FileInputStream(file));
      }
      return is;
    }
  }
  
 
  public short[][][] getImgData() {
    return data;
  }
 
  @Override
  public String toString() {
    return file.getName();
  }

  public static void setFormat(String form) {
    format = form;
  }
  
  public static void setOrder(String ord) {
    order = ord;
  }
  
  public static String getFormat() {
    return format;
  }
  
  public static String getOrder() {
    return order;
  }

  public static int getOffset() {
    return offset;
  }

  public static void setOffset(int offset) {
    YUVFile.offset = offset;
  }

  public static boolean useCrop() {
    return useCrop;
  }

  public static void setUseCrop(boolean useCrop) {
    YUVFile.useCrop = useCrop;
  }
  
  static {
    // Any stored value other than planar selects NV12, and any order other than display selects
    // decode.
    if (AnalyzerSystem.settings.getSetting("yuv_format",format).equals(MODE_420_PLANAR)) {
      format = MODE_420_PLANAR;
    }
    else {
      format = MODE_420_NV12;
    }
    
    if (AnalyzerSystem.settings.getSetting("yuv_order",order).equals(ORDER_DISPLAY)) {
      order = ORDER_DISPLAY;
    }
    else {
      order = ORDER_DECODE;
    }

    // Cropping is on unless the setting is present and differs from "1".
    useCrop = AnalyzerSystem.settings.getSetting("yuv_crop","1").equals("1");
  }
}
