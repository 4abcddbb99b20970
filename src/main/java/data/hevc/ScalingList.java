/*
 * Holds HEVC scaling matrices. parse reads one matrix for each size (4x4, 8x8, 16x16, 32x32) and
 * each matrix index, and records every syntax element through addSE. Each matrix is either a
 * default copy, a copy of an earlier matrix, or delta-coded coefficients placed in ScanMap's
 * diagonal order. getScalingCoeff then answers lookups by position, spreading the stored 8x8 grids
 * over the two larger sizes and using separate DC values for them. Until parse completes,
 * isDefault stays true and lookups come from the built-in tables.
 */
package data.hevc;

import data.BitStreamReader;
import data.SyntaxElementList;

import java.io.IOException;
import java.text.ParseException;

/**
 * scaling_list_data
 * 
 * 
 */
public class ScalingList extends SyntaxElementList
{

    private static final int [][] Q_INTRA_4X4 = { { 16, 16, 16, 16 }, { 16, 16, 16, 16 }, { 16, 16, 16, 16 }, { 16, 16, 16, 16 } };

    private static final int [][] Q_INTER_4X4 = { { 16, 16, 16, 16 }, { 16, 16, 16, 16 }, { 16, 16, 16, 16 }, { 16, 16, 16, 16 } };

    private static final int [][] Q_INTRA_8X8 = { { 16, 16, 16, 16, 17, 18, 21, 24 }, { 16, 16, 16, 16, 17, 19, 22, 25 }, { 16, 16, 17, 18, 20, 22, 25, 29 }, { 16, 16, 18, 21, 24, 27, 31, 36 }, { 17, 17, 20, 24, 30, 35, 41, 47 }, { 18, 19, 22, 27, 35, 44, 54, 65 }, { 21, 22, 25, 31, 41, 54, 70, 88 }, { 24, 25, 29, 36, 47, 65, 88, 115 } };

    private static final int [][] Q_INTER_8X8 = { { 16, 16, 16, 16, 17, 18, 20, 24 }, { 16, 16, 16, 17, 18, 20, 24, 25 }, { 16, 16, 17, 18, 20, 24, 25, 28 }, { 16, 17, 18, 20, 24, 25, 28, 33 }, { 17, 18, 20, 24, 25, 28, 33, 41 }, { 18, 20, 24, 25, 28, 33, 41, 54 }, { 20, 24, 25, 28, 33, 41, 54, 71 }, { 24, 25, 28, 33, 41, 54, 71, 91 } };

    /**
     * Indexed [sizeId][matrixId][row][col]; sizes 0..2 hold six matrices and size 3 holds two,
     * with sizes 1..3 all stored as 8x8.
     */
    private int [][][][] scaling_coeffs = ( int [][][][] ) null;
    /**
     * DC values for sizeId 2 and 3 only, indexed [sizeId - 2][matrixId]; the two smaller sizes
     * have no separate DC entry.
     */
    private int [][] scaling_coeffs_dc = ( int [][] ) null;
    /**
     * Switches getScalingCoeff between the parsed arrays and the static tables; only parse clears
     * it.
     */
    private boolean isDefault = true;

    /**
     * 
     * 
     * scaling_list_data() syntax structure
     */
    public ScalingList()
    {
        super( false );
    }

    /**
     * Reads the whole scaling_list_data() from brbp and allocates fresh arrays on each call.
     * Throws ParseException when a prediction delta would point before matrix 0 of its size.
     */
    public void parse( BitStreamReader brbp ) throws IOException, ParseException
    {
                
                boolean scaling_list_pred_mode_flag;
                int scaling_list_pred_matrix_id_delta, scaling_list_dc_coef, scaling_list_delta_coeff;
                int [][] defMatrix;
                int coefNum, nextCoef = 0;

                scaling_coeffs = new int[ 4 ][][][];
                scaling_coeffs_dc = new int[ 2 ][];

                scaling_coeffs[ 0 ] = new int[ 6 ][ 4 ][ 4 ];
                scaling_coeffs[ 1 ] = new int[ 6 ][ 8 ][ 8 ];
                scaling_coeffs[ 2 ] = new int[ 6 ][ 8 ][ 8 ];
                scaling_coeffs[ 3 ] = new int[ 2 ][ 8 ][ 8 ];

                scaling_coeffs_dc[ 0 ] = new int[ 6 ];
                scaling_coeffs_dc[ 1 ] = new int[ 2 ];

                ScanMap map;

                // Matrices are read size by size, so a prediction can only refer to a lower
                // matrixId of the same size, which is already filled.
                for( int sizeId = 0; sizeId < 4; sizeId++ )
                    for( int matrixId = 0; matrixId < ( sizeId == 3 ? 2 : 6 ); matrixId++ )
                    {
                        addSE( scaling_list_pred_mode_flag = brbp.readFlag(), "scaling_list_pred_mode_flag" );

                        if( !scaling_list_pred_mode_flag )
                        {
                            addSE( scaling_list_pred_matrix_id_delta = brbp.readUVLC(), "scaling_list_pred_matrix_id_delta" );

                            // The delta may be at most matrixId, so matrixId - delta never drops
                            // below 0; for example matrixId 2 allows deltas 0..2.
                            if( scaling_list_pred_matrix_id_delta < 0 || scaling_list_pred_matrix_id_delta > matrixId )
                                throw new ParseException( "scaling_list_pred_matrix_id_delta out of range: " + scaling_list_pred_matrix_id_delta, 0 );

                            if( sizeId == 0 )
                            {
                                defMatrix = ( matrixId < 3 ? Q_INTRA_4X4 : Q_INTER_4X4 );
                            } else if( sizeId == 3 )
                            {
                                // Size 3 has only two matrices, so index 0 is intra and index 1 is
                                // inter; for the other sizes, indices 0..2 are intra.
                                defMatrix = ( matrixId < 1 ? Q_INTRA_8X8 : Q_INTER_8X8 );
                            } else
                            {
                                defMatrix = ( matrixId < 3 ? Q_INTRA_8X8 : Q_INTER_8X8 );
                            }

                            // Delta 0 selects the default matrix, whose DC for the two larger
                            // sizes is 16.
                            if( sizeId > 1 && scaling_list_pred_matrix_id_delta == 0 )
                                scaling_coeffs_dc[ sizeId - 2 ][ matrixId ] = 16;

                            for( int row = 0; row < ( sizeId == 0 ? 4 : 8 ); row++ )
                                for( int col = 0; col < ( sizeId == 0 ? 4 : 8 ); col++ )
                                    if( scaling_list_pred_matrix_id_delta == 0 )
                                        scaling_coeffs[ sizeId ][ matrixId ][ row ][ col ] = defMatrix[ row ][ col ];
                                    else
                                    {
                                        // Otherwise the earlier matrix of the same size is copied;
                                        // for example matrixId 4 with delta 3 copies matrix 1,
                                        // including its DC for sizes 2 and 3.
                                        scaling_coeffs[ sizeId ][ matrixId ][ row ][ col ] = scaling_coeffs[ sizeId ][ matrixId - scaling_list_pred_matrix_id_delta ][ row ][ col ];

                                        if( sizeId > 1 )
                                            scaling_coeffs_dc[ sizeId - 2 ][ matrixId ] = scaling_coeffs_dc[ sizeId - 2 ][ matrixId - scaling_list_pred_matrix_id_delta ];
                                    }
                        } else
                        {
                            // Coefficients are sent in diagonal scan order
                            map = ScanMap.get( ScanMap.SCAN_DIAG, ( sizeId == 0 ? 4 : 8 ) );

                            // Initialize nextCoef
                            nextCoef = 8;

                            // For the larger sizes, the coded DC (offset by 8) both sets the DC
                            // entry and seeds the delta chain for the first coefficient.
                            if( sizeId > 1 )
                            {
                                addSE( scaling_list_dc_coef = brbp.readSVLC(), "scaling_list_dc_coef_minus8" );
                                scaling_coeffs_dc[ sizeId - 2 ][ matrixId ] = scaling_list_dc_coef + 8;
                                nextCoef = scaling_list_dc_coef + 8;
                            }

                            // Parse the coefficients
                            for( coefNum = 0; coefNum < ( sizeId == 0 ? 16 : 64 ); coefNum++ )
                            {
                                // Each delta is added to the previous coefficient; for example
                                // nextCoef 8 with delta -10 gives (8 - 10 + 256) % 256 = 254.
                                addSE( scaling_list_delta_coeff = brbp.readSVLC(), "scaling_list_delta_coeff[" + coefNum + "]" );
                                // Increase with the delta and make sure it is
                                // modulo from 0..255
                                nextCoef = ( nextCoef + scaling_list_delta_coeff + 256 ) % 256;

                                // Scan using the scan order map for the coefficient type
                                scaling_coeffs[ sizeId ][ matrixId ][ map.getY( coefNum ) ][ map.getX( coefNum ) ] = nextCoef;
                            }
                        }
                    }

                // Set only after every matrix has been read, so a parse that throws leaves
                // isDefault true and lookups keep using the static tables.
                this.isDefault = false;
    }

    /**
     * Returns the weight at position (x, y) in the block's own coordinates, so for sizeId 3 x and
     * y run 0..31. Sizes 2 and 3 map onto the 8x8 grid by shifting; for example sizeId 3 with x =
     * 13, y = 6 reads grid column 3, row 1.
     */
    public int getScalingCoeff( int sizeId, int matrixId, int x, int y )
    {
        int sx, sy;

        if( sizeId == 2 )
        {
            sx = x >> 1;
            sy = y >> 1;
        } else if( sizeId == 3 )
        {
            sx = x >> 2;
            sy = y >> 2;
        } else
        {
            sx = x;
            sy = y;
        }

        if( !isDefault )
        {
            // Position (0,0) of 16x16 and 32x32 blocks reads the separately coded DC value instead
            // of the grid.
            if( sizeId > 1 && x == 0 && y == 0 )
                return scaling_coeffs_dc[ sizeId - 2 ][ matrixId ];
            else
                return scaling_coeffs[ sizeId ][ matrixId ][ sy ][ sx ];
        } else
        {
            // Default lookups use the same intra/inter split as parse, including the two-matrix
            // split at size 3; here (0,0) reads the table entry, since no DC array is used.
            if( sizeId == 0 )
                return ( matrixId < 3 ? Q_INTRA_4X4 : Q_INTER_4X4 )[ sy ][ sx ];
            else if( sizeId == 3 )
                return ( matrixId < 1 ? Q_INTRA_8X8 : Q_INTER_8X8 )[ sy ][ sx ];
            else
                return ( matrixId < 3 ? Q_INTRA_8X8 : Q_INTER_8X8 )[ sy ][ sx ];
        }
    }

    public boolean isDefault()
    {
        return this.isDefault;
    }
}
