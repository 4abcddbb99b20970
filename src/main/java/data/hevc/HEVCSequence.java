package data.hevc;

import data.BitStreamReader;
import data.CropInfo;
import data.EvaluationLimitsExceededException;
import data.ParsingIntermediateResult;
import data.PicSize;
import data.ProgressHandler;
import data.Stat;
import data.SyntaxElementList;
import data.VideoSequence;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Parses an HEVC byte stream into NAL units, parameter sets and pictures in decode order. It also
 * keeps a decoded picture buffer keyed by POC, which decides which pictures must stay decoded as
 * the current picture changes.
 */
public class HEVCSequence extends VideoSequence<HEVCPicture> 
{
    private boolean success = false;
    private ArrayList<String> errors = new ArrayList<>();
    private HashMap<Integer, SPS> spsMap = new HashMap<>();
    private HashMap<Integer, PPS> ppsMap = new HashMap<>();
    private HashMap<Integer, VPS> vpsMap = new HashMap<>();
    
    // Map of POC values to decoded pictures
    private HashMap<Integer, HEVCPicture> dpb = new HashMap<>();
    
    /**
     * Holds every NAL unit in stream order; the index passed to each NALUnit matches its position
     * here, which extractNalUnits relies on.
     */
    private ArrayList<NALUnit> nalUnits = new ArrayList<>();
    
    /*
     * List of pictures that can be cleared on the next current picture change, but they are required for playback of
     * the previous picture
     */
    private LinkedList<HEVCPicture> pendingFullClearPics = new LinkedList<>();
    /**
     * Pictures whose partial clear (clear(false)) is postponed until playbackCleanup. They pair
     * with pendingFullClearPics, which receives clear(true).
     */
    private LinkedList<HEVCPicture> pendingPartialClearPics = new LinkedList<>();
    /**
     * One entry per picture in decode order, appended when the picture's first slice is parsed.
     */
    private ArrayList<PicSize> picSizes = new ArrayList<>();
    
    /**
     * Constructs a data.HEVCSequence object
     * @param f HEVC bitstream file to parse
     */
    public HEVCSequence(File f)
    {
        super(f);
    }

    /**
     * Decodes the current picture after finding and decoding any pictures that it references
     * @param handler
     * @param decodeImage
     * @param deferClear
     * @throws IOException
     * @throws ParseException
     */
    @Override
    public void decodeCurrentPic(ProgressHandler handler, boolean decodeImage, boolean deferClear)
    throws IOException, ParseException
    {
        // The DPB is rebuilt only if some directly required POC is absent or not yet decoded.
        // Otherwise only the current picture is decoded.
        boolean needToDecodeRequiredPictures = false;
        // First, check if we need to find and decode any required pictures
        for (int poc : getCurrentPicture().requiredPOCs)
        {
            if (!dpb.containsKey(poc) || !dpb.get(poc).isDecoded())
            {
                needToDecodeRequiredPictures = true;
                break;
            }
        }
        if (needToDecodeRequiredPictures)
        {
            // Gather up a required pictures list
            HashSet<Integer> allRequiredPOCs = new HashSet<>();
            // Collects the transitive closure, so pictures referenced by the references are
            // included too.
            findAllRequiredPics(getCurrentPicture(), allRequiredPOCs);

            // "Free" any prior pictures in the DPB, as long as they're not required
            for (HEVCPicture p : dpb.values())
            {
                if (!allRequiredPOCs.contains(p.poc))
                {
                    if (deferClear)
                        pendingFullClearPics.add(p);
                    else
                        p.clear(true);
                }
            }
            // Clear the current DPB map
            dpb.clear();

            // Find the last IDR picture
            int decodeIdx = getCurrentPicture().getDecodeIndex();
            // Walks back to the nearest IDR picture; stops at index 0 even if that picture is not
            // an IDR.
            while (!decodePictures.get(decodeIdx).isIDR && decodeIdx > 0)
                decodeIdx--;
            
            // Syntax storage is turned off while catching up on reference pictures and restored
            // after the loop.
            boolean reparse = SyntaxElementList.getStoreSyntax();
            // Go through and quickly parse (just update the DPB) all remaining pictures
            SyntaxElementList.setStoreSyntax(false);
            // Counts the required pictures first, so the progress percentage can be
            // computed in the next loop.
            int numPics = 0;
            for (int i = decodeIdx; i < getCurrentPicture().getDecodeIndex(); i++)
            {
                HEVCPicture p = decodePictures.get(i);
                if (allRequiredPOCs.contains(p.poc))
                    numPics++;
            }
            int picsDecoded = 0;
            for (int i = decodeIdx; i < getCurrentPicture().getDecodeIndex(); i++)
            {
                HEVCPicture p = decodePictures.get(i);
                if (allRequiredPOCs.contains(p.poc))
                {

                    if(handler != null)
                        handler.handle(new ParsingIntermediateResult("Decoding required picture with POC = " + p.poc, 
                                                                     (picsDecoded++) * 100 / numPics));
                    if (!p.isDecoded())
                    {
                        // Passes a null handler so the nested decode does not report progress over
                        // this loop's messages.
                        p.decode(null, decodeImage);
                        if (deferClear)
                            pendingPartialClearPics.add(p);
                        else
                            p.clear(false);
                    }
                }
                // Every picture from the IDR onward goes through DPB marking, required or not.
                // This replays the buffer state in decode order up to the current picture.
                updateDPB(p, deferClear);
            }
            SyntaxElementList.setStoreSyntax(reparse);
        }        
        // With deferred clearing, an already-decoded current picture is not decoded again.
        if (!deferClear || !getCurrentPicture().isDecoded())
        {
            // Decode the current picture and update the DPB
            getCurrentPicture().decode(handler, decodeImage);
            updateDPB(getCurrentPicture(), deferClear);
        }
    }
    
    /**
     * Was the parsing process completed without any errors?
     * @return
     */
    public boolean parsedSuccessfully()
    {
        return success;
    }
    
    /**
     * List of any bitstream issues found during parsing
     * @return
     */
    public List<String> getBitstreamErrors()
    {
        return errors;
    }
    
    /**
     * Parses the bitstream to get resolution and timing info, and finds the video parameter sets, sequence parameter
     * sets, and references to the image data
     * @param handler
     * @throws IOException
     * @throws ParseException
     * @throws data.EvaluationLimitsExceededException
     */
    @Override
    public void parse(ProgressHandler handler)
    throws IOException, ParseException, EvaluationLimitsExceededException
    {
        BitStreamReader str = new BitStreamReader(new BufferedInputStream(new FileInputStream(f)), true, 0);
        try
        {
        Slice curSlice = null;
        HEVCPicture pic = null;
        // curGOP starts at -1, so the first IDR, BLA, EOS or EOB makes it 0.
        int picNum = 0, sliceNum = 0, curGOP = -1;
        long bytePos = 0;

        int nalNum = 0;
        HashMap<Integer, HEVCPicture> curGOPPictures = new HashMap<>();
        ArrayList<SEI> pendingSEIs = new ArrayList<>();
        SPS activeSPS = null;
        // The first picture in the file starts a coded video sequence unless a rule below resets
        // this.
        boolean isCVSStart = true;
        
        if(handler != null)
            handler.handle(new ParsingIntermediateResult("Parsing...", -1));

        while (!str.eof())
        {

            // byte_stream_nal_unit:

            // Search for start code
            while (str.peekBits(24) != 1 && str.peekBits(32) != 1)                
            {
                int byteVal = str.readBits(8);
                if (byteVal != 0)
                    throw new ParseException("Found non-zero leading_zero_8bits while looking for the first NAL unit", 
                                            str.getBytePosition());                    
            }
            // This byte may have already been consumed, but if not, it should be zero
            if (str.peekBits(24) != 1)
            {
                int byteVal = str.readBits(8); // zeroByte
                if (byteVal != 0)
                    throw new ParseException("Found non-zero zero_byte while looking for the first NAL unit", 
                                                str.getBytePosition());
            }
            // At this point, start_code_prefix_one_3bytes must follow (0x000001), by definition
            // start code is located at the current position
            int byteVal = str.readBits(24); // should be 1

            if (byteVal != 1)
                throw new ParseException("start_code_prefix_one_3bytes not 0x000001", str.getBytePosition());

            // nal_unit(NumBytesInNALunit):
            bytePos = str.getBitPosition() / 8;
            // nalNum is incremented here, keeping NAL numbers equal to nalUnits indices.
            NALUnit nu = new NALUnit(f, str, nalNum++);
            nalUnits.add(nu);
            
            if (nu.getType() == NALUnit.NAL_UNIT_SEI_PREFIX || nu.getType() == NALUnit.NAL_UNIT_SEI_SUFFIX)
            {
                // activeSPS is still null if no picture or active-parameter-sets SEI has been seen
                // yet.
                SEI sei = new SEI(str, nu, activeSPS);
                nu.sei = sei;
                // Prefix SEIs are held until the next picture's first slice. A suffix SEI goes to
                // the most recent picture and is ignored before any picture exists.
                if (nu.getType() == NALUnit.NAL_UNIT_SEI_PREFIX)
                    pendingSEIs.add(sei);
                else if (pic != null) // error otherwise!
                    pic.addSuffixSEI(sei);
                if (sei.payloadType == SEI.TYPE_ACTIVE_PARAMETER_SETS)
                {
                    // The lookup yields null if the SEI names an SPS id that has not been parsed.
                    activeSPS = spsMap.get(sei.activateSPSId);
                }
            }
            // Process VPS, SPS, and PPS units ourselves, but slice header NAL units are handled by the Slice class
            else if (nu.getType() == NALUnit.NAL_UNIT_VPS)
            {
                VPS vps = new VPS(str, nu);
                vpsMap.put(vps.video_parameter_set_id, vps);
            }
            else if (nu.getType() == NALUnit.NAL_UNIT_SPS)
            {
                SPS sps = new SPS(str, nu, vpsMap);
                spsMap.put(sps.seq_parameter_set_id, sps);
            }
            else if (nu.getType() == NALUnit.NAL_UNIT_PPS)
            {
                PPS pps = new PPS(str, nu);
                ppsMap.put(pps.pps_pic_parameter_set_id, pps);
            }
            else if (nu.getType() == NALUnit.NAL_UNIT_EOS || nu.getType() == NALUnit.NAL_UNIT_EOB) // Found an end-of-stream NAL
            {
                // An end-of-sequence or end-of-bitstream NAL starts a new GOP with an empty
                // picture map. The next picture begins a new coded video sequence.
                curGOP++;
                curGOPPictures = new HashMap<>();
                isCVSStart = true;
            }
            else if ((nu.getType() >= NALUnit.NAL_UNIT_CODED_SLICE_TRAIL_N && nu.getType() <= NALUnit.NAL_UNIT_CODED_SLICE_RASL_R) ||
                     (nu.getType() >= NALUnit.NAL_UNIT_CODED_SLICE_BLA_W_LP && nu.getType() <= NALUnit.NAL_UNIT_CODED_SLICE_CRA))
            {
                // first_slice_segment_in_pic_flag
                boolean isFirstSlice = (str.peekBits(1) == 1);
                if (isFirstSlice)
                {
                    // Progress is the byte position scaled to MAX_PROGRESS over the file length.
                    if (handler != null)
                        handler.handle(new ParsingIntermediateResult("Parsing pic " + picNum + "...",
                                                                     (int)(str.getLongBytePosition() * 
                                                                           ParsingIntermediateResult.MAX_PROGRESS / 
                                                                           f.length())));
                    sliceNum = 0;
                    // IDR and BLA pictures always start a new GOP and a new coded video sequence.
                    if (nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_IDR_W_RADL || nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_IDR_N_LP || 
                        nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_BLA_W_LP || nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_BLA_W_RADL || 
                        nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_BLA_N_LP)
                    {
                        // Create new GOP, containing this picture
                        curGOP++;
                        curGOPPictures = new HashMap<>();
                        isCVSStart = true;
                    }
                    else if (nu.getType() == NALUnit.NAL_UNIT_CODED_SLICE_CRA && !curGOPPictures.isEmpty())
                        isCVSStart = false;
                    // The picture keeps a reference to the shared GOP map, which is still filling.
                    // Later pictures of the GOP become visible through it.
                    pic = new HEVCPicture(picNum++, curGOP, curGOPPictures, isCVSStart);
                    for (SEI sei : pendingSEIs)
                        pic.addPrefixSEI(sei);
                    pendingSEIs.clear();
                }
                // sliceNum is 0 for the first slice of each picture; the previous slice is passed
                // along across pictures.
                curSlice = new Slice(str, nu, spsMap, ppsMap, sliceNum, curSlice, pic);
                pic.addSlice(curSlice, dpb);

                // The picture is registered only after addSlice has parsed its first slice, so its
                // POC and SPS are known.
                if (curSlice.first_slice_segment_in_pic_flag)
                {
                    // Add current picture to current GOP's picture map (will be cleared later)
                    curGOPPictures.put(pic.poc, pic);
                    // Create a "dummy" DPB-marking process for the current picture
                    updateDPB(pic, false);
                    // The active SPS follows the latest picture; SEIs parsed later use it.
                    activeSPS = pic.sps;
                    
                    decodePictures.add(pic);
                    
                    // Conformance window offsets are in chroma units. The factor 2 turns them into
                    // luma samples for 4:2:0. For example, a bottom offset of 4 crops 8 rows,
                    // taking 1088 down to 1080.
                    picSizes.add(new PicSize(pic.sps.pic_width_in_luma_samples, pic.sps.pic_height_in_luma_samples, 
                                             pic.sps.bit_depth_luma_minus8 + 8, pic.sps.bit_depth_chroma_minus8 + 8,
                                             new CropInfo(pic.sps.conf_win_left_offset * 2,
                                                          pic.sps.conf_win_right_offset * 2,
                                                          pic.sps.conf_win_top_offset * 2,
                                                          pic.sps.conf_win_bottom_offset * 2)));
                }

                // store sliceNum to allow the user to decode individual slices
                nu.sliceIdx = sliceNum;
                
                // store picture index in NALUnit
                nu.picIdx = pic.getDecodeIndex();
                
                // Counts slice segments within the current picture; reset at each first slice.
                sliceNum++;
            }

            // Process all remaining data in the current NAL unit (align to byte and read zeros until RBSP ends)
            while (!str.isByteAligned())
            {
                // Read alignment bits
                str.readBits(1);
            }
            // Consumes the rest of the RBSP so the next start-code search begins after this NAL
            // unit.
            while (!str.eofRbsp())
            {
                str.readBits(8); // zero_bits_8
            }
            // The length is measured from just after the start code. Start code and trailing zero
            // bytes are excluded.
            nu.setLength(str.getBitPosition() / 8 - bytePos);

            // Skip trailing zero bytes up to the next start code or the end of the bitstream
            while (str.peekBits(24) != 1 && str.peekBits(32) != 1 && !str.eof())
            {
                // Zero bytes between NAL units are consumed here so the outer loop finds the next
                // start code.
                str.readBits(8); // trailing_zero_8bits
            }
        }

        // Build the display list, skipping RASL pictures belonging to a picture with NoRaslOutputFlag set
        for (HEVCPicture p : decodePictures)
        {
            // The first slice's NAL type decides the RASL test for the whole picture.
            NALUnit nu = p.slices.get(0).nu;
            if ((nu.getType() >= NALUnit.NAL_UNIT_CODED_SLICE_RASL_N && nu.getType() <= NALUnit.NAL_UNIT_CODED_SLICE_RASL_R) &&
                    p.noRaslOutputFlag==true) // is a RASL slice belonging to a picture with NoRaslOutputFlag eq 1
                continue;
            displayPictures.add(p);

        }
        // Display order comes from HEVCPicture's compareTo.
        Collections.sort(displayPictures);
        // Display indices are assigned after sorting, so they follow display order.
        int index = 0;
        for (HEVCPicture p : displayPictures)
            p.setDisplayIndex(index++);
        }
        finally
        {
            str.close();
        }
    }

    @Override
    public void setCurrentPicture(int decodeIndex, boolean deferClear) 
    {
        // An out-of-range index leaves the current picture unchanged.
        if(decodeIndex >= decodePictures.size() || decodeIndex < 0)
            return; // Invalid picture index
        HEVCPicture pic = decodePictures.get(decodeIndex);
        // Clear all "used for reference" flags from pictures NOT needed by this one
        if (getCurrentPicture() != null)
        {
            // Moving to another GOP clears the whole DPB, since POCs from different GOPs are not
            // comparable.
            if (((HEVCPicture)getCurrentPicture()).gopIndex != pic.gopIndex)    // We left the current GOP!
            {
                for (HEVCPicture p : dpb.values())
                {
                    if (deferClear)
                    {
                        pendingFullClearPics.add(p);
                    }
                    else
                        p.clear(true);
                }
                dpb.clear();
            }
            else
            {
                // Within a GOP, only pictures no longer in the new picture's DPB set are cleared.
                for (int poc : ((HEVCPicture)getCurrentPicture()).allDPBPics)
                {
                    if (!pic.allDPBPics.contains(poc) && dpb.get(poc) != null)
                    {
                        if (deferClear)
                            pendingFullClearPics.add(dpb.get(poc));
                        else
                            dpb.get(poc).clear(true);
                    }
                }
            }
            // The previous current picture is only partially cleared, since it may still be needed
            // as a reference.
            if (pic != getCurrentPicture())
            {
                if (deferClear)
                    pendingPartialClearPics.add(getCurrentPicture());
                else
                    getCurrentPicture().clear(false);
            }
        }
        currentPic = pic;
    }


    /**
     * Depth-first: the references' POCs are added before pic's own POC. Lookups go through the GOP
     * map, so a POC absent from it yields null and ends that branch.
     */
    private void findAllRequiredPics(HEVCPicture pic, HashSet<Integer> allRequiredPOCs)
    {
        if (pic == null)
            return;
        for (int j : pic.requiredPOCs)
        {
            if (!allRequiredPOCs.contains(j))
                findAllRequiredPics(pic.gopPics.get(j), allRequiredPOCs);
        }
        if (!allRequiredPOCs.contains(pic))
            allRequiredPOCs.add(pic.poc);
    }
    
    /**
     * Applies DPB marking for pic: flush on IDR, drop pictures outside pic's DPB set, check
     * capacity, then insert pic.
     */
    private void updateDPB(HEVCPicture pic, boolean deferClear) throws ParseException
    {
        // Upon IDR, clear the DPB
        if (pic.isIDR)
        {
            for (HEVCPicture p : dpb.values())
            {
                if (p != pic)
                {
                    if (deferClear)
                        pendingFullClearPics.add(p);
                    else
                        p.clear(true);
                }
            }
            dpb.clear();
        }
        
        // For any pictures not used for reference or needing to be output, clear their pixmaps, remove from DPB
        ArrayList<HEVCPicture> pendingRemove = new ArrayList<>();
        // Removals are collected first, because removing while iterating over dpb.values() would
        // fail.
        for (HEVCPicture p : dpb.values())
            if (!pic.allDPBPics.contains(p.poc) && p != pic)
                pendingRemove.add(p);
        for (HEVCPicture p : pendingRemove)
        {
            dpb.remove(p.poc);
            if (deferClear)
                pendingFullClearPics.add(p);
            else
                p.clear(true);
        }
        
        // Checked before pic is inserted, so pic counts only if its POC was already present. For
        // example, with sps_max_dec_pic_buffering_minus1 = 4, up to 5 other pictures are accepted.
        if (dpb.size() > pic.sps.sps_max_dec_pic_buffering_minus1[pic.tid] + 1)
        {
            throw new ParseException("DPB is larger than allowed (" + dpb.size() + " > " +
                    (pic.sps.sps_max_dec_pic_buffering_minus1[pic.tid] + 1) + "), picture " + pic.getDecodeIndex() + 
                    ", POC = " + pic.poc, (int)pic.slices.get(0).nu.position);
        }
        // Replaces any earlier picture with the same POC.
        dpb.put(pic.poc, pic);
    }

    /**
     * List of NAL units found during parsing
     * @return
     */
    public List<NALUnit> getNalUnits()
    {
        return nalUnits;
    }

    /**
     * Creates a new HEVC stream file by extracting the current picture along with all its reference pictures
     * @param outputFile
     * @param handler
     * @return 
     * @throws IOException
     */
    @Override
    public long extractPicStream(File outputFile, ProgressHandler handler) throws IOException
    {
        // Returns -1 when there is no current picture. The handler must not be null, since it is
        // called without a check.
        if (getCurrentPicture() == null)
            return -1;
        handler.handle(new ParsingIntermediateResult("Finding required pictures...", -1));
        int decodeIdx = decodePictures.indexOf(getCurrentPicture());
        // Find the last IRAP picture
        while (!decodePictures.get(decodeIdx).isIRAP && decodeIdx > 0)
            decodeIdx--;
        ArrayList<HEVCPicture> requiredPictures = new ArrayList<>();
        for (int i = decodeIdx; i <= decodePictures.indexOf(getCurrentPicture()); i++)
            requiredPictures.add(decodePictures.get(i));

        OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
        try
        {

        PPS pps = null;
        byte b[] = new byte[1];
        b[0] = 0;
        // Write the leading zero byte of the first startcode
        out.write(b);
        // VPS and SPS are taken from the first picture only and written once.
        requiredPictures.get(0).sps.vps.nu.write(out);
        requiredPictures.get(0).sps.nu.write(out);
        int curIndex = 0;
        for (HEVCPicture p : requiredPictures)
        {
            // Pictures with a higher temporal id than the current picture are left out.
            if (p.tid > getCurrentPicture().tid)
                continue;
            handler.handle(new ParsingIntermediateResult("Writing picture with POC = " + p.poc + "...", 
                                                         curIndex++ * 100 / requiredPictures.size()));
            // A PPS is written only when it differs, by reference, from the last one written.
            if (p.pps != pps)
            {
                p.pps.nu.write(out);
                pps = p.pps;
            }
            // Prefix SEIs, slices and suffix SEIs keep the order in which they were parsed.
            for (SEI sei : p.getPrefixSEIMessages())
            {
                sei.nu.write(out);
            }
            for (Slice s : p.slices)
            {
                s.nu.write(out);
            }
            for (SEI sei : p.getSuffixSEIMessages())
            {
                sei.nu.write(out);
            }
        }
        }
        finally
        {
            out.close();
        }
        return outputFile.length();
    }
    
    /**
     * Creates a new HEVC stream file by extracting the selected NAL units
     * @param nalPicIndicies indicies into the nalUnits array of the NAL units to write
     * @param outputFile output filename
     * @param handler
     * @return size of output file in bytes
     * @throws IOException
     */
    public long extractNalUnits(int nalPicIndicies[], File outputFile, ProgressHandler handler) throws IOException
    {
        // Units are written in the given order; repeated indices are written again. An empty array
        // produces just the leading zero byte. The handler must not be null.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
        try
        {

        // Write the first leading zero byte of the first 4 byte startcode
        byte b[] =
        {
            0
        };
        out.write(b);
        int curIndex = 0;
        for (int nalIdx : nalPicIndicies)
        {
            handler.handle(new ParsingIntermediateResult("Writing NAL unit " + curIndex, 
                                                          curIndex * 100 / nalPicIndicies.length));
            nalUnits.get(nalIdx).write(out);
            curIndex++;
        }
        }
        finally
        {
            out.close();
        }
        return outputFile.length();
    }
    
    /**
     * Parses and decodes all pictures and slices in current video sequence, up to a maximum number of pictures for the
     * bitstreams used in the evaluation process
     * @param imagesFile Yuv file to write decoded images to
     * @param statsFile csv file to write per-frame stats to
     * @param includeAll selects which pictures are returned by getPics
     * @param degradeAndDecode If true, pictures are decoded in degraded form; no images are written and digests are
     *                         not checked
     * @param handler
     * @throws IOException
     * @throws ParseException 
     */
    @Override
    public void batchDecode(File imagesFile, File statsFile, boolean includeAll, boolean degradeAndDecode,
                            ProgressHandler handler) 
    throws IOException, ParseException
    {
        OutputStream imageStr = null;
        FileWriter statsWriter = null;
        // No image file is written in degraded mode.
        if (imagesFile != null && !degradeAndDecode)
            imageStr = new BufferedOutputStream(new FileOutputStream(imagesFile));
        if (statsFile != null)
            statsWriter = new FileWriter(statsFile);
        // Don't store the syntax element list
        SyntaxElementList.setStoreSyntax(false);
        // Need to first parse all the slice headers
        handler.handle(new ParsingIntermediateResult("Parsing all slice headers first...\n", -1));
        try
        {
            // A null handler keeps parse from reporting its own progress.
            parse(null);
        }
        catch (EvaluationLimitsExceededException ex)
        {
            System.out.println(ex.getMessage());
            return;
        }
        if (isTruncatedForEval())
            System.out.println("Note: Only the first 4 pictures are processed in evaluation mode.");
        
        // Requires at least one parsed picture; the printed size comes from the first picture's
        // SPS.
        int res_x = decodePictures.get(0).sps.pic_width_in_luma_samples;
        int res_y = decodePictures.get(0).sps.pic_height_in_luma_samples;
        System.out.printf("%d pictures, %dx%d\n", decodePictures.size(), res_x, res_y);
        
        int picCnt;
        
        boolean firstFrame = true;
        for (HEVCPicture p : getPics(includeAll))
            
        {
            int picWidth = p.sps.pic_width_in_luma_samples;
            int picHeight = p.sps.pic_height_in_luma_samples;
            
            picCnt = p.getDecodeIndex();
            // Clears immediately (deferClear false), since nothing is being played back.
            setCurrentPicture(picCnt, false);
            // Decode current picture
            decodeCurrentPic(null, degradeAndDecode, false);
            System.out.printf("Decoded picture %d, POC = %d\n", picCnt, p.poc);
            
            // write the image to the output file
            if (imageStr != null)
                p.writeImage(imageStr);
            if (statsWriter != null)
            {
                List<Stat> intraModeStats = getCurrentPicture().getStats(true, true);
                
                // The header is written once, using the first picture whose stats are non-null.
                if (firstFrame && intraModeStats != null)
                {
                    statsWriter.write("Pic#,Type,POC,bits,bytes,bins,bins per bit,bypass ratio,bits per pixel,");
                    for (Stat s : intraModeStats)
                        s.write(statsWriter, true, false);
                    statsWriter.write("\n");
                    firstFrame = false;
                }
                // Bytes are bits / 8 rounded down; the bypass ratio is a percentage. Bits per
                // pixel divides by luma plus 4:2:0 chroma samples: 1920x1080 gives 3,110,400.
                statsWriter.write(String.format("%d,%s,%d,%d,%d,%d,%.3f,%.1f,%.5f,",
                                            picCnt, p.getType(true), p.poc, p.bits, p.bits >> 3, p.bins, 
                                            (double)p.bins / p.bits,
                                            p.bypassBins * 100.0f / p.bins,
                                            (double)p.bits / ((picWidth * picHeight * 3) / 2)));
                if (intraModeStats != null)
                    for (Stat s : intraModeStats)
                        s.write(statsWriter, false, true);
                statsWriter.write("\n");
            }
            
            // Check for md5 pass/fail
            if (p.hasDigest && !degradeAndDecode)
            {
                // The first digest mismatch ends the process with status -1.
                if (!p.digestMatches())
                {
                    System.out.println("FAIL: digest mismatch at POC " + p.poc + ", decode index " + 
                                        p.getDecodeIndex());
                    System.exit(-1);
                }
            }
        }
        if (imageStr != null)
            
            imageStr.close();
        if (statsWriter != null)
            statsWriter.close();

    }
    
    /**
     * Clears any pending per-picture temporary buffers, that are no longer needed for future playback of other pictures
     * @param curPic currently displayed picture
     */
    @Override
    public void playbackCleanup(HEVCPicture curPic)
    {
        // curPic stays in both lists, since it may still be displayed; every other entry is
        // cleared and removed.
        ListIterator<HEVCPicture> iter = pendingPartialClearPics.listIterator();
        while (iter.hasNext())
        {
            HEVCPicture p = iter.next();
            if (p == curPic)
                continue;
            else
            {
                iter.remove();
                p.clear(false);
            }
        }
        iter = pendingFullClearPics.listIterator();
        while (iter.hasNext())
        {
            HEVCPicture p = iter.next();
            if (p == curPic)
                continue;
            else
            {
                iter.remove();
                p.clear(true);
            }
        }
    }


    public List<PicSize> getFrameSizes() {
        return picSizes;
    }
}
