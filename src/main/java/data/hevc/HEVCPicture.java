/*
 * Holds one coded HEVC picture and takes it from its slices to a final image, plus the statistics
 * and digests an inspector shows. addSlice gathers the slices, copies the picture-wide settings
 * from the first slice segment and builds the reference POC lists. decode then calls parse, which
 * runs each slice's parser over a shared CU grid, and, unless only reparsing, reconstruct.
 * reconstruct fills the residual, prediction and reconstruction planes, deblocks, applies SAO and
 * can compute MD5, CRC and checksum digests. clear later frees the bulky intermediate data, while
 * getStats and getStatText summarise the CU, PU and TU trees and the bit counts.
 */
package data.hevc;

import data.ParsingIntermediateResult;
import data.Picture;
import data.ProgressHandler;
import data.Stat;
import data.SyntaxElementList;
import data.Util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * A single picture in an HEVC stream
 *
 */
public class HEVCPicture extends Picture implements Comparable<HEVCPicture> {
    //Current picture specific config
    public SPS sps;
    public PPS pps;
    /**
     * Picture order count copied from the first slice segment; buildRPS adds RPS delta values to
     * it to get absolute reference POCs.
     */
    public int poc;
    /**
     * Starts at -1 unless the constructor is given a value; compareTo orders pictures by this
     * index before POC.
     */
    public int gopIndex = -1;
    /**
     * Tile column widths and row heights, taken as they stand from the first slice segment.
     */
    public int[] tile_width;
    public int[] tile_height;
    public boolean isIDR = false;
    public boolean isIRAP = false;
    public int tid;

    // POCs of all pictures referenced by this picture's slices
    public HashSet<Integer> requiredPOCs = new HashSet<>();
    /**
     * Map from POC to picture, passed in by the caller; isDecodable, buildRPS and reconstruct look
     * reference pictures up in it by POC.
     */
    public HashMap<Integer, HEVCPicture> gopPics;
    public List<Slice> slices = new ArrayList<>();
    /**
     * Top-level CUs indexed [CTB column][CTB row], allocated by parse from the SPS; findCU starts
     * its search here.
     */
    public CU cugrid[][];
    /**
     * Created empty by parse; reconstruct and gatherStats walk each entry as the root of a CU
     * tree.
     */
    public List<CU> culist;
    /**
     * Both filters are built inside reconstruct and dropped again by clear.
     */
    public Deblocker deblocker = null;
    public SAOFilter saoFilter = null;

    // Picture state
    public int type = -1;

    // Intermediate picture data
    public short[][][] residual = null;
    /**
     * Residual as a viewable image: reconstruct fills it with mid-grey, so a zero residual shows
     * as grey rather than black.
     */
    public short[][][] residualImg = null;
    public short[][][] pred = null;
    public short[][][] recon = null;
    /**
     * Allocated only when reconstruct gets a progress handler; otherwise it stays null.
     */
    public short[][][] vdeblock = null;
    /**
     * Starts as a copy of recon just before deblocking; getImgData returns it for PIC_DBLK.
     */
    public short[][][] post_deblock = null;

    // Miscellaneous picture info
    public MV[][][] temporalMVs = null; //temporal candidate predictions
    /**
     * goldenDigest comes from a suffix SEI; the other three are filled only by computeDigests and
     * stay null until it runs.
     */
    private Digest goldenDigest, crcDigest, md5Digest, checksumDigest;
    /**
     * Set only by addSuffixSEI; when true, reconstruct always computes digests so digestMatches
     * has something to compare.
     */
    public boolean hasDigest = false;
    /**
     * bits, bins and bypassBins are summed from the slices in parse; tuBins and puBins are
     * recounted by each gatherStats call.
     */
    public int bits = 0, bins = 0, puBins = 0, tuBins = 0, bypassBins = 0;
    public boolean temporal_mv_prediction_allowed = false;
    /**
     * One entry per CTB, sized [column][row] like cugrid.
     */
    public SAOOffsets[][] saoOffsets;
    /**
     * Rebuilt from scratch on every gatherStats call and set to null by clear.
     */
    private PictureStats ps;

    //SEI for current picture
    private List<SEI> suffixSEIMessages = new ArrayList<SEI>();
    private List<SEI> prefixSEIMessages = new ArrayList<SEI>();

    // HEVCPicture lists and sets for DPB managment
    public ArrayList<Integer> beforePOCs = new ArrayList<Integer>();
    /**
     * Absolute POCs of short-term references after this picture that the current picture uses;
     * isDecodable requires each one.
     */
    public ArrayList<Integer> afterPOCs = new ArrayList<Integer>();
    /**
     * Short-term RPS pictures not used by this picture; isDecodable does not check them.
     */
    public ArrayList<Integer> unusedPOCs = new ArrayList<Integer>();
    /**
     * Long-term references used by this picture; each must be present and decodable for
     * isDecodable to succeed.
     */
    public ArrayList<Integer> longtermPOCs = new ArrayList<Integer>();
    public ArrayList<Integer> unusedLtPOCs = new ArrayList<Integer>();
    /**
     * Runs in parallel with longtermPOCs: entry i records whether long-term entry i carried a
     * delta POC MSB.
     */
    public ArrayList<Boolean> longtermPOCDeltaMSB = new ArrayList<Boolean>();
    public ArrayList<Boolean> unusedLtPOCDeltaMSB = new ArrayList<Boolean>();
    /**
     * Union of every POC named in the RPS, whether used by this picture or not.
     */
    public HashSet<Integer> allDPBPics = new HashSet<Integer>();

    public final boolean noRaslOutputFlag;

    // Picture buffer for reconstructed picture
    public static final int PIC_RES = 0;   //Residual
    public static final int PIC_PRED = 1; //Predicted
    public static final int PIC_RECON = 2; //Reconstructed
    public static final int PIC_DBLK = 3; //Deblocked
    /**
     * Selectors for getImgData; any other value gives null.
     */
    public static final int PIC_FINAL = 5; //YUV

    /**
     * Stores the shared POC map and indices only; sps, pps, POC and type stay unset until addSlice
     * receives the first slice segment.
     */
    public HEVCPicture(int decodeIndex, int gopIndex, HashMap<Integer, HEVCPicture> gopPics, boolean noRaslOutputFlag)
    {
        this.gopPics = gopPics;
        this.decodeIndex = decodeIndex;
        this.gopIndex = gopIndex;
        this.noRaslOutputFlag = noRaslOutputFlag;
    }

    /**
     * Check if this picture can be decoded (i.e. has all required references)
     */
    @Override
    public boolean isDecodable()
    {
        // Save time if this picture is already known to be decodable
        if(this.decodable)
            return true;

        // Once a picture is found decodable, the cached flag makes later calls return at once; a
        // false result is recomputed on each call. The check fails if any used short-term or
        // long-term POC is absent from gopPics or maps to a picture not yet decodable. After the
        // first false the && short-circuits, so no further lookups are made.
        decodable = true;
        for(int refPoc : this.beforePOCs)
            decodable = decodable && this.gopPics.get(refPoc) != null && this.gopPics.get(refPoc).decodable;
        for(int refPoc : this.afterPOCs)
            decodable = decodable && this.gopPics.get(refPoc) != null && this.gopPics.get(refPoc).decodable;
        for(int refPoc : this.longtermPOCs)
            decodable = decodable && this.gopPics.get(refPoc) != null && this.gopPics.get(refPoc).decodable;

        return decodable;
    }

    private String getNALTypeString()
    {
        // Guards the slices.get(0) lookup below, which would throw on an empty list.
        if(this.slices.size() == 0)
            return "Error, no slices";

        // Only the first slice's NAL unit type names the picture; values the switch does not list
        // give "Error!".
        switch(this.slices.get(0).nu.getType())
        {
        case 0:
            return "TRAIL_N";
        case 1:
            return "TRAIL_R";
        case 2:
            return "TSA_N";
        case 3:
            return "TSA_R";
        case 4:
            return "STSA_N";
        case 5:
            return "STSA_R";
        case 6:
            return "RADL_N";
        case 7:
            return "RADL_R";
        case 8:
            return "RASL_N";
        case 9:
            return "RASL_R";
        case 16:
            return "BLA_W_LP";
        case 17:
            return "BLA_W_DLP";
        case 18:
            return "BLA_N_LP";
        case 19:
            return "IDR_W_DLP";
        case 20:
            return "IDR_N_LP";
        case 21:
            return "CRA";
        default:
            return "Error!";
        }
    }

    /*
     * Decodes an HEVC picture, parsing and, unless reparse is set, reconstructing the picture.
     */
    @Override
    public void decode(ProgressHandler progressHandler, boolean reparse) throws IOException, ParseException
    {
        // Parsing always runs first, because reconstruct walks the CU list that parse builds.
        parse(progressHandler);
        if(!reparse) reconstruct(progressHandler, gopPics);
        // Both flags are set even when reparse skips reconstruction, so getImgData then returns
        // the arrays left from an earlier reconstruction, or null.
        this.decoded = true;
        this.decodable = true;
    }

    private void parse(ProgressHandler progressHandler) throws IOException, ParseException
    {
        // Fresh grids on every parse, so a re-parse never mixes in CUs or SAO offsets from an
        // earlier pass.
        this.cugrid = new CU[sps.picWidthInLCU][sps.picHeightInLCU];
        this.culist = new ArrayList<>();
        this.saoOffsets = new SAOOffsets[sps.picWidthInLCU][sps.picHeightInLCU];
        bins = 0;
        bits = 0;
        bypassBins = 0;
        // Slice.lcuIdx is static and shared by every slice, so it is reset before this picture's
        // slices are parsed in list order.
        Slice.lcuIdx = 0;
        for (Slice s : this.slices) {
            s.parseSliceData(this, progressHandler);
            bins += s.bins;
            bypassBins += s.bypassBins;
            bits += s.bits;
        }

        // Despite the names, these two hold the full picture width and height in luma samples, not
        // CTB counts.
        int ctbWidth = sps.pic_width_in_luma_samples;
        int ctbHeight = sps.pic_height_in_luma_samples;

        // Store MVs on a 16x16 grid for temporal prediction (not needed for I pictures)
        if(this.type != 2)
        {
            // One cell per 16x16 luma block, plus one extra row and column. For a 1920-wide
            // picture, 1920 >> 4 = 120, so indices run 0..120; at index 120 the sample x = 1920 is
            // outside the picture, findCU returns null and that cell stays null.
            this.temporalMVs = new MV[(ctbWidth >> 4) + 1][(ctbHeight >> 4) + 1][2];

            for(int x16 = 0; x16 <= ctbWidth >> 4; x16++) {
                for(int y16 = 0; y16 <= ctbHeight >> 4; y16++) {
                    // Asks for the leaf CU covering the block's top-left luma sample; the sample's
                    // position decides which PU's motion vectors are stored for the whole 16x16
                    // cell.
                    CU cu = findCU(x16 << 4, y16 << 4, false, true);
                    if(cu == null)
                        continue;
                    PU pu = cu.findPU(x16 << 4, y16 << 4, false);
                    // Blocks with no PU or no motion data, such as intra blocks, leave both list
                    // entries null.
                    if(pu == null || pu.listMVs == null)
                    {
                        continue;
                    }
                    this.temporalMVs[x16][y16][0] = pu.listMVs[0];
                    this.temporalMVs[x16][y16][1] = pu.listMVs[1];
                }
            }
        }
    }

    /**
     * Clears the intermediate picture data, the CU structures, SAO offsets, deblocker, SAO filter and stat data,
     * and marks all slices as not decoded.
     * If clearAll is set, the final picture data and temporal MVs are cleared as well and the picture is
     * marked as not decoded.
     */
    @Override
    public void clear(boolean clearAll)
    {
        // Runs in two modes: by default it frees the working data but keeps the final picture and
        // temporal MVs, so PIC_FINAL images remain available while PIC_RES, PIC_PRED, PIC_RECON
        // and PIC_DBLK return null.
        cugrid = null;
        culist = null;
        residual = null;
        residualImg = null;
        pred = null;
        recon = null;
        vdeblock = null;
        post_deblock = null;
        saoOffsets = null;
        deblocker = null;
        saoFilter = null;

        // A full clear also drops the output image and the temporal MVs, and resets decoded, so
        // getImgData and getStats return null until the next decode.
        if(clearAll)
        {
            yuv = null;
            temporalMVs = null;
            decoded = false;
        }

        // Counters are zeroed here; parse sums bits, bins and bypassBins again and gatherStats
        // recounts tuBins and puBins.
        bits = bypassBins = bins = tuBins = puBins = 0;
        ps = null;
        // Every slice is marked undecoded so it will be parsed again on the next decode.
        for(Slice s : this.slices)
            s.decoded = false;
    }

    private void reconstruct(ProgressHandler handler, HashMap<Integer, HEVCPicture> gopPics)
    {
        //h265_decoder::_reset_intra
        int padw = sps.pic_width_in_luma_samples;
        int padh = sps.pic_height_in_luma_samples;

        // All planes assume chroma at half width and half height; a 1920x1080 picture gets
        // 1920x1080 luma and 960x540 for each chroma plane.
        residual = new short[3][][];
        residual[0] = new short[padh][padw];
        residual[1] = new short[padh >> 1][padw >> 1];
        residual[2] = new short[padh >> 1][padw >> 1];
        residualImg = new short[3][][];
        residualImg[0] = new short[padh][padw];
        residualImg[1] = new short[padh >> 1][padw >> 1];
        residualImg[2] = new short[padh >> 1][padw >> 1];
        // Mid-grey for the bit depth: 1 << (8 - 1) = 128 for 8-bit samples, 1 << (10 - 1) = 512
        // for 10-bit.
        short black_y = (short) (1 << (sps.getBitDepth(0) - 1));
        short black_uv = (short) (1 << (sps.getBitDepth(1) - 1));
        for (int y = 0; y < padh; ++y)
            for (int x = 0; x < padw; ++x) {
                residual[0][y][x] = 0;
                //TODO Verify - is this right?!? It's set to 0 in h265_decoder::_reset_intra
                residualImg[0][y][x] = black_y;
                // The single luma loop also fills chroma, but only for positions inside the
                // half-size chroma planes.
                if (x < (padw >> 1) && y < (padh >> 1)){
                    residual[1][y][x] = 0;
                    residual[2][y][x] = 0;
                    //TODO Verify - is this right?!? It's set to 0 in h265_decoder::_reset_intra
                    residualImg[1][y][x] = black_uv;
                    residualImg[2][y][x] = black_uv;
                }
            }

        pred = new short[3][][];
        pred[0] = new short[padh][padw];
        pred[1] = new short[padh >> 1][padw >> 1];
        pred[2] = new short[padh >> 1][padw >> 1];
        recon = new short[3][][];
        recon[0] = new short[padh][padw];
        recon[1] = new short[padh >> 1][padw >> 1];
        recon[2] = new short[padh >> 1][padw >> 1];
        post_deblock = new short[3][][];
        post_deblock[0] = new short[padh][padw];
        post_deblock[1] = new short[padh >> 1][padw >> 1];
        post_deblock[2] = new short[padh >> 1][padw >> 1];
        if (handler != null) {
            this.vdeblock = new short[3][][];
            this.vdeblock[0] = new short[padh][padw];
            this.vdeblock[1] = new short[padh >> 1][padw >> 1];
            this.vdeblock[2] = new short[padh >> 1][padw >> 1];
        }
        // yuv belongs to the parent Picture class; it is allocated here and then overwritten with
        // copies below.
        this.yuv = new short[3][][];
        this.yuv[0] = new short[padh][padw];
        this.yuv[1] = new short[padh >> 1][padw >> 1];
        this.yuv[2] = new short[padh >> 1][padw >> 1];

        // With no handler, reconstruction runs without progress reports and skips the vdeblock
        // buffer.
        if(handler != null)
            handler.handle(new ParsingIntermediateResult("Reconstructing...", 0));
        // Progress is reported after each top-level CU from the old value of cuIdx. With 50 CUs
        // the first report is 0 * 100 / 50 = 0 and the last is 49 * 100 / 50 = 98.
        int cuIdx = 0;
        for(CU cu : culist)
        {
            recurseReconstruct(cu, gopPics);
            if(handler != null)
                handler.handle(new ParsingIntermediateResult("Reconstructing...", cuIdx++ * 100 / culist.size()));
        }

        // Each row is copied rather than shared, so recon keeps the undeblocked result after
        // post_deblock is seeded for the deblocker.
        for (int y = 0; y < padh; ++y) {
            post_deblock[0][y] = Arrays.copyOf(recon[0][y], padw);
            if(y < (padh >> 1))
            {
                post_deblock[1][y] = Arrays.copyOf(recon[1][y], (padw >> 1));
                post_deblock[2][y] = Arrays.copyOf(recon[2][y], (padw >> 1));
            }
        }

        if(handler != null)
            handler.handle(new ParsingIntermediateResult("Deblocking...", -1));
        // The deblocker is built only after post_deblock holds the reconstruction; it is told
        // whether a progress handler exists.
        deblocker = new Deblocker(this);
        deblocker.deblockPic(handler != null);

        // yuv is seeded with row copies of post_deblock before SAO, so post_deblock keeps the
        // deblocked, pre-SAO picture.
        for (int y = 0; y < padh; ++y) {
            yuv[0][y] = Arrays.copyOf(post_deblock[0][y], padw);
            if(y < (padh >> 1))
            {
                yuv[1][y] = Arrays.copyOf(post_deblock[1][y], (padw >> 1));
                yuv[2][y] = Arrays.copyOf(post_deblock[2][y], (padw >> 1));
            }
        }

        if(handler != null)
            handler.handle(new ParsingIntermediateResult("SAO Filter processing...", -1));
        // SAO runs last, after yuv is seeded; digests are computed on the picture as it stands
        // after this step.
        this.saoFilter = new SAOFilter(this);
        this.saoFilter.filter();

        // Compute digests if storeSyntax is set (i.e. user is inspecting the bitstream) or the bitstream has a digest.
        if(SyntaxElementList.getStoreSyntax() || hasDigest)
        {
            if(handler != null)
                handler.handle(new ParsingIntermediateResult("Generating digests...", -1));
            computeDigests();
        }
    }

    // Computes MD5, CRC and checksum digests of the final picture for each component
    private void computeDigests()
    {
        // For each of the three planes it builds an MD5, a 16-bit CRC and a 32-bit checksum over
        // yuv. The 0, 1 and 2 passed to Digest match the method codes that digestMatches and
        // getStatText read.
        byte[][] checksum = new byte[3][4];
        byte[][] crc = new byte[3][2];
        byte[][] md5 = new byte[3][];
        MessageDigest[] msgDigest = new MessageDigest[3];
        for(int cmp = 0; cmp < 3; cmp++)
        {
            int bitDepth = sps.getBitDepth(cmp);
            // If MD5 is unavailable the method returns at once, so none of the three computed
            // digests is set.
            try { msgDigest[cmp] = MessageDigest.getInstance("MD5"); } catch(NoSuchAlgorithmException ns) {return; }
            // The CRC register starts at 0xffff and the checksum at zero, fresh for each plane.
            int csum = 0, crcval = 0xffff;
            int height = sps.pic_height_in_luma_samples;
            int width = sps.pic_width_in_luma_samples;
            // Chroma planes are half size in both directions, matching the layout reconstruct
            // allocates.
            if(cmp > 0)
            { height >>= 1; width >>= 1; }

            for(int y = 0; y < height; y++)
                for(int x = 0; x < width; x++)
                    for(int b = 0; b < (bitDepth > 8 ? 2 : 1); b++)
                    {
                        // Samples deeper than 8 bits feed two bytes, low byte first: the sample
                        // 0x1A3 gives 0xA3, then 0x01.
                        byte val = (byte)(((b == 0 ? yuv[cmp][y][x] : (yuv[cmp][y][x] >> 8)) & 0xFF));

                        msgDigest[cmp].update(val); //MD5
                        // Shifts the byte's bits into the register most significant bit first,
                        // XORing in 0x1021 whenever the bit shifted out of the top was set.
                        for(int i = 7; i >= 0; i--)
                            crcval = (((crcval << 1) + (((val >> i) & 1))) & 0xffff) ^ (((crcval >> 15) & 1) * 0x1021);//CRC-16
                        // Each byte is XORed with a mask built from the sample position before it
                        // is added. For x = 300, y = 5 the mask is 44 ^ 5 ^ 1 ^ 0 = 40, so a byte
                        // 0x10 (16) adds 16 ^ 40 = 56.
                        csum += (val & 0xFF) ^ ((x & 0xFF) ^ (y & 0xFF) ^ (x >> 8) ^ (y >> 8));
                    }
            // CRC partial final stages
            for(int i = 0; i < 16; i++)
                crcval = (((crcval << 1) & 0xffff) ^ (((crcval >> 15) & 1) * 0x1021));

            // Finalize hash values
            md5[cmp] = msgDigest[cmp].digest();
            // Stored big-endian: the CRC as two bytes and the checksum as four.
            crc[cmp][0] = (byte) ((crcval >> 8) & 0xFF);
            crc[cmp][1] = (byte) (crcval & 0xFF);
            checksum[cmp][0] = (byte) ((csum >> 24) & 0xFF);
            checksum[cmp][1] = (byte) ((csum >> 16) & 0xFF);
            checksum[cmp][2] = (byte) ((csum >> 8) & 0xFF);
            checksum[cmp][3] = (byte) (csum & 0xFF);
        }
        // The stored digests cover only the last completed computeDigests run.
        md5Digest = new Digest(md5, 0);
        crcDigest = new Digest(crc, 1);
        checksumDigest = new Digest(checksum, 2);
    }

    /*
     * (non-Javadoc)
     * @see data.Picture#getImgData(int)
     */
    @Override
    public short[][][] getImgData(int imgType)
    {
        // No plane is offered before decode has run, even if arrays exist.
        if(!this.decoded)
            return null;
        short[][][] img = null;
        switch(imgType)
        {
        case PIC_RES:
            img = this.residualImg;
            break;
        case PIC_PRED:
            img = this.pred;
            break;
        case PIC_RECON:
            img = this.recon;
            break;
        case PIC_DBLK:
            img = this.post_deblock;
            break;
        case PIC_FINAL:
            img = this.yuv;
            break;
        // Any selector other than the five constants, including the unused value 4, gives null.
        default:
            img = null;
        }
        return img;
    }

    private void recurseReconstruct(CU cu, HashMap<Integer, HEVCPicture> gopPics)
    {
        // Null children are skipped.
        if(cu == null) return;

        // Split CUs are visited depth-first in subCU index order 0 to 3; only leaf CUs reconstruct
        // samples.
        if(cu.isSplit)
        {
            recurseReconstruct(cu.subCUs[0], gopPics);
            recurseReconstruct(cu.subCUs[1], gopPics);
            recurseReconstruct(cu.subCUs[2], gopPics);
            recurseReconstruct(cu.subCUs[3], gopPics);
        }
        else
            cu.reconstruct(this, gopPics);
    }

    /*
     * (non-Javadoc)
     * @see data.Picture#getRGBThumbnail(int, int)
     */
    @Override
    public BufferedImage getRGBThumbnail(int maxSize, int minSize)
    {
        // Builds the full-size image from the final planes with the SPS bit depths; if nothing is
        // decoded yet getImgData gives null, and the null check below is meant to catch that.
        BufferedImage temp = Util.getImg(this.getImgData(PIC_FINAL), this.sps.pic_width_in_luma_samples,
                this.sps.pic_height_in_luma_samples, this.sps.bit_depth_luma_minus8 + 8, this.sps.bit_depth_chroma_minus8 + 8);
        // No thumbnail is returned when the full-size image could not be built.
        if(temp == null) return null;
        BufferedImage img;
        int width;
        int height;
        // The longer side is set to maxSize and the other is scaled to keep the aspect ratio, but
        // never below minSize. For 1920x1080 with maxSize 160 and minSize 40: width 160, height
        // 1080 * 160 / 1920 = 90.
        if(this.sps.pic_width_in_luma_samples > this.sps.pic_height_in_luma_samples)
        {
            width = maxSize;
            height = this.sps.pic_height_in_luma_samples * width / this.sps.pic_width_in_luma_samples;
            height = Math.max(height, minSize);
        }
        else
        {
            height = maxSize;
            width = this.sps.pic_width_in_luma_samples * height / this.sps.pic_height_in_luma_samples;
            width = Math.max(width, minSize);
        }

        // Scales the full image into the new ARGB image with bicubic interpolation.
        img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) img.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.drawImage(temp, 0, 0, width, height, null);
        g2d.dispose();
        return img;
    }

    /**
     * Builds the reference picture set (RPS) for this picture.
     * Specifically, this builds the following arrays:
     * PocStCurrBefore, PocStCurrAfter, PocStFoll, PocLtCurr, PocLtFoll
     */
    private void buildRPS(HashMap<Integer, HEVCPicture> gopPics)
    {
        // Only the first slice's RPS and long-term fields are used, so every POC list reflects
        // that slice.
        Slice sh = this.slices.get(0);
        RPS rps = sh.rps;
        int num_long_term_sps = sh.num_long_term_sps;
        int num_long_term_pics = sh.num_long_term_pics;
        boolean[] used_by_curr_pic_lt_flag = sh.used_by_curr_pic_lt_flag;
        int[] poc_lsb_lt = sh.poc_lsb_lt;
        boolean[] delta_poc_msb_present_flag = sh.delta_poc_msb_present_flag;
        int cur_poc_lsb = sh.slice_pic_order_cnt_lsb;
        int[] delta_poc_msb_cycle_lt = sh.delta_poc_msb_cycle_lt;

        // The first numberOfNegativePictures entries hold negative deltas. With POC 8 and delta
        // -4, POC 4 goes to beforePOCs if used, otherwise to unusedPOCs, and into allDPBPics
        // either way.
        for (int i = 0; i < rps.numberOfNegativePictures; i++)
        {
            if (rps.deltaPOCs[i].used)
                this.beforePOCs.add(rps.deltaPOCs[i].deltaPOC + this.poc);
            else
                this.unusedPOCs.add(rps.deltaPOCs[i].deltaPOC + this.poc);
            allDPBPics.add(rps.deltaPOCs[i].deltaPOC + this.poc);
        }
        // The positive-delta entries follow the negative ones in the same deltaPOCs array.
        for (int i = rps.numberOfNegativePictures; i < rps.numberOfNegativePictures + rps.numberOfPositivePictures; i++)
        {
            if (rps.deltaPOCs[i].used)
                this.afterPOCs.add(rps.deltaPOCs[i].deltaPOC + this.poc);
            else
                this.unusedPOCs.add(rps.deltaPOCs[i].deltaPOC + this.poc);
            allDPBPics.add(rps.deltaPOCs[i].deltaPOC + this.poc);
        }

        // MSB of POC calculation (8.3.1)
        for(int i = 0; i < (num_long_term_sps + num_long_term_pics); i++)
        {
            // Each long-term entry starts from its POC LSB value and is widened to a full POC
            // below.
            int lt_poc = poc_lsb_lt[i];
            // Without an MSB delta, the first picture in gopPics whose first slice has the same
            // POC LSB supplies the full POC; if none matches, the raw LSB value is kept. With an
            // MSB delta, the value is lsb + poc - cur_lsb - cycle * maxPicOrderCntLSB: with poc
            // 300, cur_lsb 44, lsb 10 and LSB range 256, cycle 0 gives 266 and cycle 1 gives 10.
            if(!delta_poc_msb_present_flag[i])
            {
                // Find the picture in the GOP whose POC LSB matches
                for (HEVCPicture pic : gopPics.values())
                    if(pic.slices.get(0).slice_pic_order_cnt_lsb == lt_poc)
                    {
                        lt_poc = pic.poc;
                        break;
                    }
            }
            else
                lt_poc += this.poc - cur_poc_lsb - delta_poc_msb_cycle_lt[i] * this.sps.maxPicOrderCntLSB;

            // The used and unused long-term lists each keep their MSB flag list in step, one entry
            // per POC.
            if(used_by_curr_pic_lt_flag[i])
            {
                this.longtermPOCs.add(lt_poc);
                this.longtermPOCDeltaMSB.add(delta_poc_msb_present_flag[i]);
            }
            else
            {
                this.unusedLtPOCs.add(lt_poc);
                this.unusedLtPOCDeltaMSB.add(delta_poc_msb_present_flag[i]);
            }
            // Every long-term POC is also added to the union of RPS pictures.
            allDPBPics.add(lt_poc);
        }
    }

    public void addSlice(Slice slice, HashMap<Integer, HEVCPicture> gopPics)
    {
        // Slices are kept in arrival order, which is the order parse and getCompressedSizeInBits
        // use.
        this.slices.add(slice);
        // Picture-wide settings come only from the slice segment flagged as first in the picture.
        if(slice.first_slice_segment_in_pic_flag)
        {
            this.type = slice.slice_type;
            this.sps = slice.sps;
            this.pps = slice.pps;
            this.poc = slice.poc;
            this.tile_width = slice.tile_width;
            this.tile_height = slice.tile_height;
            // Only the two IDR NAL types set isIDR; the broader IRAP test is left to the NAL unit.
            this.isIDR = slice.nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_IDR_W_RADL || slice.nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_IDR_N_LP;
            this.isIRAP = slice.nu.isIRAP();
            this.tid = slice.nu.temporal_id;
            // IDR pictures get no reference lists; every other picture builds them from its first
            // segment, before buildRefLists is called for that segment below.
            if(!this.isIDR)
                buildRPS(gopPics);
        }
        this.type = Math.min(this.type, slice.slice_type);

        // Reference lists are built for each non-intra slice, and the POCs of both lists are
        // merged into requiredPOCs.
        if(this.type != 2)
        {
            slice.buildRefLists(this);
            // Either list may be null, for example when a slice uses only list 0.
            if(slice.poclist_l0 != null)
                for(int l0 : slice.poclist_l0)
                    if(!this.requiredPOCs.contains(l0))
                        this.requiredPOCs.add(l0);
            if(slice.poclist_l1 != null)
                for(int l1 : slice.poclist_l1)
                    if(!this.requiredPOCs.contains(l1))
                        this.requiredPOCs.add(l1);
        }
    }

    public String getType(boolean shortname)
    {
        // The short form prefers the random-access NAL category of the first slice (IDR, CRA or
        // BLA) and falls back to the slice-type letter otherwise.
        if(shortname)
        {
            if(this.slices.get(0).nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_IDR_W_RADL || this.slices.get(0).nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_IDR_N_LP)
                return "IDR";
            else if(this.slices.get(0).nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_CRA)
                return "CRA";
            else if(this.slices.get(0).nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_BLA_N_LP
                    || this.slices.get(0).nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_BLA_W_LP
                    || this.slices.get(0).nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_BLA_W_RADL)
                return "BLA";
        }
        // Reads the type chosen by addSlice; -1, from a picture that never got a first segment,
        // gives "UNKNOWN!".
        if(this.type == 2)
            return "I";
        else if(this.type == 1)
            return "P";
        else if(this.type == 0)
            return "B";
        return "UNKNOWN!";
    }

    public CU findCU(int x, int y, boolean chroma, boolean leaf)
    {
        // Chroma coordinates are doubled to luma positions: chroma (10, 6) becomes luma (20, 12).
        if(chroma) { x <<= 1; y <<= 1; }

        // Positions outside the picture, or any call before parse has built the grid, give null.
        if(this.cugrid == null || x < 0 || x >= this.sps.pic_width_in_luma_samples
                || y < 0 || y >= this.sps.pic_height_in_luma_samples)
            return null;

        // Integer division picks the CTB: with 64-sample CTBs, x = 130 falls in column 2.
        CU curCU = this.cugrid[x / this.sps.CTBSize][y / this.sps.CTBSize];
        // For a leaf lookup the search descends through split CUs to the sub-CU whose inclusive
        // pixel bounds contain the point.
        if(curCU != null && leaf) {
            while(curCU.isSplit)
            {
                boolean found = false;
                for(int sc = 0; sc < 4; sc++)
                {
                    CU splitCU = curCU.subCUs[sc];
                    if(splitCU != null && (x >= splitCU.pix_x1) && (y >= splitCU.pix_y1)
                            && (x <= splitCU.pix_x2) && (y <= splitCU.pix_y2))
                    {
                        curCU = splitCU;
                        found = true;
                        break;
                    }
                }
                // If no child of a split CU contains the point, the lookup gives null rather than
                // the split parent.
                if(!found)
                    return null;
            }
        }
        return curCU;
    }

    /**
     * Counters filled by recurseGatherStatsCU and recurseGatherStatsTU, each incremented either by
     * one per unit or by covered area.
     */
    private class PictureStats {
        int[] lumaModes = new int[35];
        int chromaDM = 0;
        int chromaLM = 0;
        int chromaPL = 0;
        int chromaDC = 0;
        int chroma34 = 0;
        int chromaH = 0;
        int chromaV = 0;
        int inter = 0;
        int intra = 0;
        int skip = 0;
        int cuSize8 = 0;
        int cuSize16 = 0;
        int cuSize32 = 0;
        int cuSize64 = 0;
        int tuSize4x4 = 0;
        int tuSize8x8 = 0;
        int tuSize16x16 = 0;
        int tuSize32x32 = 0;
        int tuLumaSize4x4 = 0;
        int tuLumaSize8x8 = 0;
        int tuLumaSize16x16 = 0;
        int tuLumaSize32x32 = 0;
        int[] tuskipTrue = new int[3];
        int[] tuskipFalse = new int[3];
        int amvp = 0;
        int merge = 0;
        int[] cbfTrue = new int[3];
        int[] cbfFalse = new int[3];
        int part2Nx2N = 0;
        int part2NxN = 0;
        int partNx2N = 0;
        int partNxN = 0;
        int part2NxnU = 0;
        int part2NxnD = 0;
        int partnLx2N = 0;
        int partnRx2N = 0;
        int mvl0 = 0;
        int mvl1 = 0;
        int mvbi = 0;
        /**
         * Use counts per reference index, for lists 0 and 1, with up to 16 indices each.
         */
        int[][] reflist = new int[2][16];
        /**
         * QP counts indexed by qp + 12, covering QP values -12 to 51.
         */
        int[] qp = new int[64];
        int[] cu8tuDepth = new int[2];
        int[] cu16tuDepth = new int[3];
        int[] cu32tuDepth = new int[4];
        int[] cu64tuDepth = new int[4];
    }

    @Override
    public List<Stat> getStats(boolean intraMerge, boolean headers)
    {
        // Gives null before decode and after clear, since statistics need the CU trees.
        if(!this.decoded || this.culist == null) return null;

        // Counters are rebuilt on every call; intraMerge chooses area weighting over plain counts.
        gatherStats(intraMerge);
        List<Stat> stats = new ArrayList<>();

        // With headers set, every entry is added even when zero, so each call gives the same set
        // of categories.
        Stat tuPu = new Stat("Syntax element bin types", false);
        if(headers || tuBins > 0) tuPu.addValue("TU", tuBins);
        if(headers || puBins > 0) tuPu.addValue("PU", puBins);
        // Bins not spent in TU or PU syntax, taken as the remainder of the parsed total.
        tuPu.addValue("Other", bins - tuBins - puBins);
        stats.add(tuPu);

        Stat predModes = new Stat("Pred mode", true);
        if(headers || ps.skip > 0) predModes.addValue("Skip", ps.skip);
        if(headers || ps.inter > 0) predModes.addValue("Inter", ps.inter);
        if(headers || ps.intra > 0) predModes.addValue("Intra", ps.intra);
        stats.add(predModes);

        Stat cuSizes = new Stat("CU sizes", true);
        if(headers || ps.cuSize64 > 0) cuSizes.addValue("64x64", ps.cuSize64);
        if(headers || ps.cuSize32 > 0) cuSizes.addValue("32x32", ps.cuSize32);
        if(headers || ps.cuSize16 > 0) cuSizes.addValue("16x16", ps.cuSize16);
        if(headers || ps.cuSize8 > 0) cuSizes.addValue("8x8", ps.cuSize8);
        stats.add(cuSizes);

        Stat partTypes = new Stat("Partition types", true);
        if(headers || ps.part2Nx2N > 0) partTypes.addValue("2Nx2N", ps.part2Nx2N);
        if(headers || ps.part2NxN > 0) partTypes.addValue("2NxN", ps.part2NxN);
        if(headers || ps.partNx2N > 0) partTypes.addValue("Nx2N", ps.partNx2N);
        if(headers || ps.partNxN > 0) partTypes.addValue("NxN", ps.partNxN);
        if(headers || ps.part2NxnU > 0) partTypes.addValue("2NxnU", ps.part2NxnU);
        if(headers || ps.part2NxnD > 0) partTypes.addValue("2NxnD", ps.part2NxnD);
        if(headers || ps.partnLx2N > 0) partTypes.addValue("nLx2N", ps.partnLx2N);
        if(headers || ps.partnRx2N > 0) partTypes.addValue("nRx2N", ps.partnRx2N);
        stats.add(partTypes);

        // Intra mode charts are produced only when the picture has intra CUs, or headers are
        // forced.
        if(headers || ps.intra > 0)
        {
            Stat modes = new Stat("Intra luma modes", true);
            for(int i = 0; i < 35; i++) {
                if(headers || ps.lumaModes[i] != 0) modes.addValue("" + i, ps.lumaModes[i]);
            }
            stats.add(modes);

            Stat chromaModes = new Stat("Intra chroma modes", true);
            if(headers || ps.chroma34 > 0)
                chromaModes.addValue("Diag", ps.chroma34);
            if(headers || ps.chromaLM > 0)
                chromaModes.addValue("LM", ps.chromaLM);
            if(headers || ps.chromaDM > 0)
                chromaModes.addValue("DM", ps.chromaDM);
            if(headers || ps.chromaDC > 0)
                chromaModes.addValue("DC", ps.chromaDC);
            if(headers || ps.chromaPL > 0)
                chromaModes.addValue("Planar", ps.chromaPL);
            if(headers || ps.chromaH > 0)
                chromaModes.addValue("Horiz", ps.chromaH);
            if(headers || ps.chromaV > 0)
                chromaModes.addValue("Vert", ps.chromaV);
            stats.add(chromaModes);
        }

        // A TU depth chart appears only when it has at least one value, or when headers are
        // forced.
        Stat cu64TuDepth = new Stat("TU depth (CU 64)", true);
        for(int i = 0; i < 4; i++)
            if(headers || ps.cu64tuDepth[i] > 0)
                cu64TuDepth.addValue("" + i, ps.cu64tuDepth[i]);
        if(headers || cu64TuDepth.getNumValues() > 0) stats.add(cu64TuDepth);
        Stat cu32TuDepth = new Stat("TU depth (CU 32)", true);
        for(int i = 0; i < 4; i++)
            if(headers || ps.cu32tuDepth[i] > 0)
                cu32TuDepth.addValue("" + i, ps.cu32tuDepth[i]);
        if(headers || cu32TuDepth.getNumValues() > 0) stats.add(cu32TuDepth);
        Stat cu16TuDepth = new Stat("TU depth (CU 16)", true);
        for(int i = 0; i < 3; i++)
            if(headers || ps.cu16tuDepth[i] > 0)
                cu16TuDepth.addValue("" + i, ps.cu16tuDepth[i]);
        if(headers || cu16TuDepth.getNumValues() > 0) stats.add(cu16TuDepth);
        Stat cu8TuDepth = new Stat("TU depth (CU 8)", true);
        for(int i = 0; i < 2; i++)
            if(headers || ps.cu8tuDepth[i] > 0)
                cu8TuDepth.addValue("" + i, ps.cu8tuDepth[i]);
        if(headers || cu8TuDepth.getNumValues() > 0) stats.add(cu8TuDepth);

        Stat tuSizes = new Stat("TU sizes", true);
        if(headers || ps.tuSize32x32 > 0) tuSizes.addValue("32x32", ps.tuSize32x32);
        if(headers || ps.tuSize16x16 > 0) tuSizes.addValue("16x16", ps.tuSize16x16);
        if(headers || ps.tuSize8x8 > 0) tuSizes.addValue("8x8", ps.tuSize8x8);
        if(headers || ps.tuSize4x4 > 0) tuSizes.addValue("4x4", ps.tuSize4x4);
        stats.add(tuSizes);

        Stat tuLumaSizes = new Stat("TU sizes (luma only)", true);
        if(headers || ps.tuLumaSize32x32 > 0) tuLumaSizes.addValue("32x32", ps.tuLumaSize32x32);
        if(headers || ps.tuLumaSize16x16 > 0) tuLumaSizes.addValue("16x16", ps.tuLumaSize16x16);
        if(headers || ps.tuLumaSize8x8 > 0) tuLumaSizes.addValue("8x8", ps.tuLumaSize8x8);
        if(headers || ps.tuLumaSize4x4 > 0) tuLumaSizes.addValue("4x4", ps.tuLumaSize4x4);
        stats.add(tuLumaSizes);

        for(int cmp = 0; cmp < 3; cmp++) {
            Stat cbfState = new Stat("Coded " + TU.CMP_CHARS[cmp] + " TUs", true);
            if(headers || ps.cbfTrue[cmp] > 0) cbfState.addValue("CBF = 1", ps.cbfTrue[cmp]);
            if(headers || ps.cbfFalse[cmp] > 0) cbfState.addValue("CBF = 0", ps.cbfFalse[cmp]);
            stats.add(cbfState);
        }

        // Transform-skip charts are shown only when the PPS enables transform skip, or headers are
        // forced.
        if(headers || this.pps.transform_skip_enabled_flag)
        {
            for(int cmp = 0; cmp < 3; cmp++) {
                Stat tuSkipState = new Stat(TU.CMP_CHARS[cmp] + " transform skip", true);
                if(headers || ps.tuskipTrue[cmp] > 0) tuSkipState.addValue("Skipped", ps.tuskipTrue[cmp]);
                if(headers || ps.tuskipFalse[cmp] > 0) tuSkipState.addValue("Not skipped", ps.tuskipFalse[cmp]);
                stats.add(tuSkipState);
            }
        }

        Stat qp = new Stat("QP values", true);
        // Walks QP -12 to 51 and reads each count at offset +12.
        for(int i = -12 ; i < 52; i++)
            if(headers || ps.qp[i + 12] > 0)
                qp.addValue("" + i, ps.qp[i + 12]);
        stats.add(qp);

        // Inter statistics appear only when inter or skip CUs were counted, or headers are forced.
        if(headers || ps.inter > 0)
        {
            Stat interModes = new Stat("Inter type", true);
            if(headers || ps.amvp > 0) interModes.addValue("AMVP", ps.amvp);
            if(headers || ps.merge > 0) interModes.addValue("Merge", ps.merge);
            stats.add(interModes);

            Stat dirTypes = new Stat("MV directions", true);
            if(headers || ps.mvl0 > 0) dirTypes.addValue("L0", ps.mvl0);
            if(headers || ps.mvl1 > 0) dirTypes.addValue("L1", ps.mvl1);
            if(headers || ps.mvbi > 0) dirTypes.addValue("Bidir", ps.mvbi);
            stats.add(dirTypes);

            for(int list = 0; list < 2; list++) {
                Stat refList = new Stat("List " + list + " utilization", true);
                for(int ref = 0; ref < 16; ref++)
                    if(headers || ps.reflist[list][ref] > 0)
                        refList.addValue("" + ref, ps.reflist[list][ref]);
                // Each reference list chart is kept only if it holds some values, or headers are
                // forced.
                if(headers || refList.getNumValues() > 0)
                stats.add(refList);
            }
        }
        return stats;
    }

    public void addPrefixSEI(SEI sei)
    {
        this.prefixSEIMessages.add(sei);
    }

    public void addSuffixSEI(SEI sei)
    {
        this.suffixSEIMessages.add(sei);
        // A suffix SEI with this payload type is taken as the picture's reference digest;
        // reconstruct then always computes digests, so it must arrive before decode for
        // digestMatches to work.
        if(sei.payloadType == 132) {
            this.hasDigest = true;
            this.goldenDigest = sei.getDigest();
        }
    }

    public List<SEI> getPrefixSEIMessages()
    {
        return this.prefixSEIMessages;
    }

    public List<SEI> getSuffixSEIMessages()
    {
        return this.suffixSEIMessages;
    }

    /**
     * Returns true if the internal digest of this picture matches the SEI digest.
     * If no digest is available, returns false.
     * Compares all Y, U and V planes against their respective hashes.
     * @return true If this picture has a digest that matches this picture
     */
    public boolean digestMatches()
    {
        // Without a reference digest there is nothing to compare, so the answer is false.
        if(!this.hasDigest) return false;
        // Compares against the computed digest of the same method; an unknown method code gives
        // false.
        switch(goldenDigest.getMethod())
        {
        case 0:
            return goldenDigest.equals(this.md5Digest);
        case 1:
            return goldenDigest.equals(this.crcDigest);
        case 2:
            return goldenDigest.equals(this.checksumDigest);
        default: return false;
        }
    }


    @Override
    public void writeImage(OutputStream out) throws IOException {
        // Writes planar Y, then Cb, then Cr, one byte per sample; OutputStream.write keeps only
        // the low eight bits of each int.
        int w = sps.pic_width_in_luma_samples;
        int h = sps.pic_height_in_luma_samples;

        // For chroma the loops still cover the luma size, but only the top-left quarter is
        // written, matching the half-size planes.
        for(int cmp = 0; cmp < 3; cmp++) {
            for(int y = 0; y < h; y++)
                for(int x = 0; x < w; x++)
                    if(cmp == 0 || (x < w / 2 && y < h / 2))
                        out.write((int) yuv[cmp][y][x]);
        }
    }

    @Override
    public int getDisplayIndex() {
        return displayIndex;
    }

    @Override
    public String getStatText()
    {
        String digestMethod = "";
        if(hasDigest)
        {
            switch(goldenDigest.getMethod())
            {
            case 0:
                digestMethod = "MD5";
                break;
            case 1:
                digestMethod = "CRC";
                break;
            case 2:
                digestMethod = "Checksum";
                break;
            }
        }

        // Ratios use the totals summed by parse; the format calls print NaN or Infinity when the
        // divisor is zero.
        String binsPerBit = String.format("%.3f", (double)bins/bits);
        String bypassRatio = String.format("%.1f", bypassBins*100f/bins);
        // Divides by the sample count of a picture with half-size chroma planes: 1920 * 1080 * 3 /
        // 2 = 3110400.
        String bitsPerPixel = String.format("%.5f", (double)bits/(sps.pic_height_in_luma_samples*sps.pic_width_in_luma_samples*3/2));
        String picStats =
            "--- Picture Stats ----\n" +
                    "Total bits: " + bits + "\n" +
                    "Total bytes: " + (bits>>3) + "\n" +
                    "Total bins: " + bins + "\n" +
                    "Total bypass bins: " + bypassBins + "\n" +
                    "Bins per bit: " + binsPerBit + "\n" +
                    "Bypass ratio: " + bypassRatio + "%" + "\n" +
                    "Bits per pixel: " + bitsPerPixel + "\n";

        // The digest section needs a decoded picture and all three computed digests; if
        // computeDigests has not run, it is omitted.
        if(decoded && md5Digest != null && crcDigest != null && checksumDigest != null)
        {
            picStats += "--- Picture Digests ---\n";
            picStats += hasDigest ? "SEI Digest in bitstream is " + digestMethod + ":" : "No digest in bitstream";
            picStats += "\n";

            picStats += (hasDigest ? "Y : " + goldenDigest.compString(0) + "\n" : "");
            picStats += (hasDigest ? "Cb: " + goldenDigest.compString(1) + "\n" : "");
            picStats += (hasDigest ? "Cr: " + goldenDigest.compString(2) + "\n" : "");

            picStats += "Calculated digests: \n";
            picStats += "MD5 Y : " + md5Digest.compString(0) + "\n";
            picStats += "MD5 Cb: " + md5Digest.compString(1) + "\n";
            picStats += "MD5 Cr: " + md5Digest.compString(2) + "\n";

            picStats += "CRC Y : " + crcDigest.compString(0) + "\n";
            picStats += "CRC Cb: " + crcDigest.compString(1) + "\n";
            picStats += "CRC Cr: " + crcDigest.compString(2) + "\n";

            picStats += "Checksum Y : " + checksumDigest.compString(0) + "\n";
            picStats += "Checksum Cb: " + checksumDigest.compString(1) + "\n";
            picStats += "Checksum Cr: " + checksumDigest.compString(2);
        }

        return picStats;
    }

    @Override
    public int compareTo(HEVCPicture o)
    {
        // Orders by GOP index first, then by POC within a GOP.
        if(this.gopIndex != o.gopIndex)
            return new Integer(this.gopIndex).compareTo(new Integer(o.gopIndex));
        return new Integer(this.poc).compareTo(new Integer(o.poc));
    }

    private void recurseGatherStatsCU(CU cu, boolean summed)
    {
        // Null subCUs are skipped.
        if(cu == null) return;

        if(cu.isSplit)
        {
            recurseGatherStatsCU(cu.subCUs[0], summed);
            recurseGatherStatsCU(cu.subCUs[1], summed);
            recurseGatherStatsCU(cu.subCUs[2], summed);
            recurseGatherStatsCU(cu.subCUs[3], summed);
        }
        else
        {
            // TU statistics are gathered before the CU's own counters, from the leaf CU's
            // transform tree.
            recurseGatherStatsTU(cu.tu, summed);
            // With summed set, each CU counts by area: a 16x16 CU adds 256 to every counter it
            // touches, otherwise 1.
            int weight = summed ? cu.size * cu.size : 1;

            // predmode: 0 = skip, 1 = inter, 2 = intra
            if(cu.predmode == CU.PRED_INTER || cu.predmode == CU.PRED_SKIP) ps.inter += weight;
            // Skip CUs have already been counted as inter above and are counted again under skip.
            if(cu.predmode == CU.PRED_INTRA) ps.intra += weight;
            if(cu.predmode == CU.PRED_SKIP) ps.skip += weight;
            if(cu.size == 64) ps.cuSize64 += weight;
            if(cu.size == 32) ps.cuSize32 += weight;
            if(cu.size == 16) ps.cuSize16 += weight;
            if(cu.size == 8) ps.cuSize8 += weight;
            if(cu.partmode == 0) ps.part2Nx2N += weight;
            if(cu.partmode == 1) ps.part2NxN += weight;
            if(cu.partmode == 2) ps.partNx2N += weight;
            if(cu.partmode == 3) ps.partNxN += weight;
            if(cu.partmode == 4) ps.part2NxnU += weight;
            if(cu.partmode == 5) ps.part2NxnD += weight;
            if(cu.partmode == 6) ps.partnLx2N += weight;
            if(cu.partmode == 7) ps.partnRx2N += weight;

            // PCM CUs contribute no prediction-mode statistics.
            if(!cu.pcm_flag)
            {
                if(cu.predmode == CU.PRED_INTRA)
                {
                    // An NxN intra CU has four sub-PUs, each with its own luma mode. With area
                    // weighting, a 16x16 CU adds 256 >> 2 = 64 per sub-PU; otherwise each sub-PU
                    // adds 1.
                    if(cu.partmode == 3)
                    {
                        ps.lumaModes[cu.pu.subPUs[0].intra_luma_mode] += summed ? weight >> 2 : 1;
                        ps.lumaModes[cu.pu.subPUs[1].intra_luma_mode] += summed ? weight >> 2 : 1;
                        ps.lumaModes[cu.pu.subPUs[2].intra_luma_mode] += summed ? weight >> 2 : 1;
                        ps.lumaModes[cu.pu.subPUs[3].intra_luma_mode] += summed ? weight >> 2 : 1;
                    }
                    else if(cu.pu.intra_luma_mode >= 0)
                        ps.lumaModes[cu.pu.intra_luma_mode] += weight;
                    if(cu.pu.intraChromaDM)
                        ps.chromaDM += weight;
                    else if(cu.pu.intra_chroma_mode == 1)
                        ps.chromaDC += weight;
                    else if(cu.pu.intra_chroma_mode == 0)
                        ps.chromaPL += weight;
                    else if(cu.pu.intra_chroma_mode == 10)
                        ps.chromaH += weight;
                    else if(cu.pu.intra_chroma_mode == 26)
                        ps.chromaV += weight;
                    else if(cu.pu.intra_chroma_mode == 34)
                        ps.chroma34 += weight;
                } else {
                    // Unsplit PUs are handled as a one-element array so the same loop covers both
                    // cases.
                    PU subPus[] = new PU[]{cu.pu};
                    if(cu.pu.isSplit)
                        subPus = cu.pu.subPUs;
                    for(PU spu : subPus)
                    {
                        // Bi-directional PUs count only as bidir; other PUs count toward L0 or L1
                        // depending on which list has a vector.
                        if(spu.bidir)
                            ps.mvbi += weight;
                        if(!spu.bidir && spu.listMVs[0] != null)
                            ps.mvl0 += weight;
                        if(!spu.bidir && spu.listMVs[1] != null)
                            ps.mvl1 += weight;
                        if(spu.mergeFlag)
                            ps.merge += weight;
                        if(!spu.mergeFlag)
                            ps.amvp += weight;
                        // Reference index use is counted for each list that holds a vector,
                        // including both lists of a bidir PU.
                        if(spu.listMVs[0] != null)
                            ps.reflist[0][spu.listMVs[0].refIdx] += weight;
                        if(spu.listMVs[1] != null)
                            ps.reflist[1][spu.listMVs[1].refIdx] += weight;
                    }
                }
            }
            // Offset by 12 so negative QPs down to -12 land in the array.
            ps.qp[cu.qp + 12] += weight;

            // A CU with no transform tree is counted at TU depth 0 for its size.
            if(cu.size == 64 && cu.tu == null) ps.cu64tuDepth[0] += weight;
            else if(cu.size == 32 && cu.tu == null) ps.cu32tuDepth[0] += weight;
            else if(cu.size == 16 && cu.tu == null) ps.cu16tuDepth[0] += weight;
            else if(cu.size == 8 && cu.tu == null) ps.cu8tuDepth[0] += weight;
            // TU and PU bin counts are summed here and used by getStats to split bins into TU, PU
            // and other.
            if(cu.tu != null) tuBins += cu.tu.bins;
            if(cu.pu != null) puBins += cu.pu.bins;
        }
    }

    private void recurseGatherStatsTU(TU tu, boolean summed)
    {
        // A null TU, or a split TU whose children were never built, is skipped.
        if(tu == null) return;

        // Returns before the child loop would read a null subTUs array.
        if(tu.isSplit && tu.subTUs == null) return;

        if(tu.isSplit)
        {
            recurseGatherStatsTU(tu.subTUs[0], summed);
            recurseGatherStatsTU(tu.subTUs[1], summed);
            recurseGatherStatsTU(tu.subTUs[2], summed);
            recurseGatherStatsTU(tu.subTUs[3], summed);
        }

        // Leaves are counted, and so are split 8x8 TUs (log2size 3), which carry the chroma for
        // their four 4x4 luma children.
        if(!tu.isSplit || tu.log2size == 3) {
            for(int cmp = 0; cmp < 3; cmp++)
            {
                // Chroma weight is a quarter of the luma area: an 8x8 TU weighs 64 for luma and 64
                // >> 2 = 16 for each chroma plane.
                int weight = summed ? (tu.size*tu.size) >> (cmp > 0 ? 2 : 0) : 1;
                // 4x4 luma leaves count no chroma, and split TUs count no luma, so each sample is
                // counted once per plane.
                if((cmp > 0 && tu.log2size == 2) || (cmp == 0 && tu.isSplit)) continue;

                if(tu.cbf[cmp]) ps.cbfTrue[cmp] += weight;
                else ps.cbfFalse[cmp] += weight;
                // Transform skip is counted only for blocks whose log2 size for that plane is 2,
                // that is 4x4; a missing transformSkip array counts as not skipped.
                if((cmp > 0 ? tu.log2size_uv : tu.log2size) == 2 && tu.transformSkip != null && tu.transformSkip[cmp]) ps.tuskipTrue[cmp] += weight;
                if((cmp > 0 ? tu.log2size_uv : tu.log2size) == 2 && (tu.transformSkip == null || !tu.transformSkip[cmp])) ps.tuskipFalse[cmp] += weight;

                // Chroma sizes come from size_uv and luma from size; the combined size chart
                // counts all three planes, the luma chart only luma.
                if(cmp > 0)
                {
                    if(tu.size_uv == 4) ps.tuSize4x4 += weight;
                    if(tu.size_uv == 8) ps.tuSize8x8 += weight;
                    if(tu.size_uv == 16) ps.tuSize16x16 += weight;
                    if(tu.size_uv == 32) ps.tuSize32x32 += weight;
                }
                else
                {
                    if(tu.size == 4) ps.tuSize4x4 += weight;
                    if(tu.size == 8) ps.tuSize8x8 += weight;
                    if(tu.size == 16) ps.tuSize16x16 += weight;
                    if(tu.size == 32) ps.tuSize32x32 += weight;

                    if(tu.size == 4) ps.tuLumaSize4x4 += weight;
                    if(tu.size == 8) ps.tuLumaSize8x8 += weight;
                    if(tu.size == 16) ps.tuLumaSize16x16 += weight;
                    if(tu.size == 32) ps.tuLumaSize32x32 += weight;

                    // For 64 CUs the depth is shifted down by one and clamped at 0 to fit the
                    // four-entry array; other sizes use the depth as the index directly.
                    if(tu.cu.size == 64) ps.cu64tuDepth[Math.max(0, tu.depth - 1)] += weight;
                    if(tu.cu.size == 32) ps.cu32tuDepth[tu.depth] += weight;
                    if(tu.cu.size == 16) ps.cu16tuDepth[tu.depth] += weight;
                    if(tu.cu.size == 8) ps.cu8tuDepth[tu.depth] += weight;
                }
            }
        }
    }

    private void gatherStats(boolean summed)
    {
        // Recounted from zero so repeated getStats calls do not accumulate.
        this.tuBins = 0;
        this.puBins = 0;
        // A new counter set on each call; area weighting applies only when summed is set.
        this.ps = new PictureStats();
        for(CU cu : this.culist)
          recurseGatherStatsCU(cu, summed);

    }

    public String getDPBInfo()
    {
        // Lists each RPS group under its standard array name, numbering entries from 0 in each
        // group.
        StringBuffer buffer = new StringBuffer();
        int idx = 0;
        for(int refPoc : this.beforePOCs)
            buffer.append("PocStCurrBefore[" + idx++ + "] = " + refPoc + "\n");
        idx = 0;
        for(int refPoc : this.afterPOCs)
            buffer.append("PocStCurrAfter[" + idx++ + "] = " + refPoc + "\n");
        idx = 0;
        for(int refPoc : this.unusedPOCs)
            buffer.append("PocStFoll[" + idx++ + "] = " + refPoc + "\n");
        idx = 0;
        for(int refPoc : this.longtermPOCs)
            buffer.append("PocLtCurr[" + idx++ + "] = " + refPoc + "\n");
        idx = 0;
        for(int refPoc : this.unusedLtPOCs)
            buffer.append("PocLtFoll[" + idx++ + "] = " + refPoc + "\n");
        return buffer.toString();
    }

    @Override
    public int getWidth()
    {
        return sps.pic_width_in_luma_samples;
    }

    @Override
    public int getHeight()
    {
        return sps.pic_height_in_luma_samples;
    }

    @Override
    public String getThumbnailTopText()
    {
        // Throws if the picture has no slices, because it reads the first slice's temporal id
        // directly.
        return decodeIndex + " - " + getNALTypeString() + " - Tid " + this.slices.get(0).nu.temporal_id;
    }

    @Override
    public String getThumbnailBottomText()
    {
        return "POC = " + poc;
    }

    @Override
    public int getCompressedSizeInBits()
    {
        int size = 0;
        // Sums the NAL unit lengths of all slices as bytes, then multiplies by 8 with the shift to
        // give bits.
        for(Slice s : this.slices)
            size = (int) (size + s.nu.length);
        return size << 3;
    }
}
