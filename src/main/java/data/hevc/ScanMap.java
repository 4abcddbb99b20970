/*
 * Builds coefficient scan orders once, in a static block, for square blocks of side 1 to 32, and
 * hands out shared instances through get. Each map records, for scan position n, the x and y it
 * visits, plus a reverse table from position back to n. Diagonal maps are built for every side,
 * while horizontal and vertical maps are built only for sides 2 and 4. get yields null for
 * unlisted sides and for horizontal or vertical maps of other sides.
 */
package data.hevc;

/**
 * Generates a Scan map
 * 
 * 
 */
public class ScanMap
{
    public static final int SCAN_DIAG = 0;
    public static final int SCAN_HORIZ = 1;
    public static final int SCAN_VERT = 2;

    /**
     * scan_map[n] holds {x, y} for scan position n; xy_map is filled as xy_map[x][y] = n, the
     * reverse mapping.
     */
    public int [][] scan_map;
    public int [][] xy_map;

    private int type, height, width;

    // A 2D matrix
    private static ScanMap [][] maps = new ScanMap[3][6];

    static
    {
        int size;

        for( int i = 0; i < 6; i++ )
        {
            size = ( 1 << i );

            maps[ SCAN_DIAG ][ i ] = new ScanMap( SCAN_DIAG, size, size );

            if( size == 2 || size == 4 )
            {
                maps[ SCAN_VERT ][ i ] = new ScanMap( SCAN_VERT, size, size );
                maps[ SCAN_HORIZ ][ i ] = new ScanMap( SCAN_HORIZ, size, size );
            }
        }
    }

    /**
     * Maps the side length to table column log2(side); type must be one of the three SCAN_
     * constants, or the array access throws.
     */
    public static ScanMap get( int type, int size )
    {
        switch( size )
        {
            case 1:
                return maps[ type ][ 0 ];
            case 2:
                return maps[ type ][ 1 ];
            case 4:
                return maps[ type ][ 2 ];
            case 8:
                return maps[ type ][ 3 ];
            case 16:
                return maps[ type ][ 4 ];
            case 32:
                return maps[ type ][ 5 ];
        }

        return null;
    }

    private ScanMap( int type, int width, int height )
    {
        this.type = type;
        this.width = width;
        this.height = height;

        this.scan_map = new int[ height * width ][ 2 ];
        this.xy_map = new int[ height ][ width ];

        switch( type )
        {
            case SCAN_DIAG:
                diagInit();
                break;
            case SCAN_HORIZ:
                horizInit();
                break;
            case SCAN_VERT:
                vertInit();
                break;
        }
    }

    public int getX( int idx )
    {
        return scan_map[ idx ][ 0 ];
    }

    public int getY( int idx )
    {
        return scan_map[ idx ][ 1 ];
    }

    /**
     * Walks anti-diagonals, starting each one at its bottom-left end and moving up-right; a 4x4
     * map begins (0,0), (0,1), (1,0), (0,2), (1,1), (2,0). When a step leaves the right edge, the
     * next diagonal starts on the bottom row at x = y + 2, which holds for the square maps built
     * here.
     */
    private void diagInit()
    {
        int x = 0, y = 0, n;

        for( n = 0; n < height * width; n++ )
        {
            scan_map[ n ][ 0 ] = x;
            scan_map[ n ][ 1 ] = y;
            xy_map[ x ][ y ] = n;
            x++;
            y--;

            if( x >= width )
            {
                x = y + 2;
                y = height - 1;
            } else if( y < 0 )
            {
                y = x;
                x = 0;
            }
        }
    }

    /**
     * Row by row, left to right: a 2x2 map visits (0,0), (1,0), (0,1), (1,1).
     */
    private void horizInit()
    {
        int x = 0, y = 0, n;

        for( n = 0; n < height * width; n++ )
        {
            scan_map[ n ][ 0 ] = x;
            scan_map[ n ][ 1 ] = y;
            xy_map[ x ][ y ] = n;
            x++;

            if( x >= width )
            {
                x = 0;
                y++;
            }
        }
    }

    /**
     * Column by column, top to bottom: a 2x2 map visits (0,0), (0,1), (1,0), (1,1).
     */
    private void vertInit()
    {
        int x = 0, y = 0, n;

        for( n = 0; n < height * width; n++ )
        {
            scan_map[ n ][ 0 ] = x;
            scan_map[ n ][ 1 ] = y;
            xy_map[ x ][ y ] = n;
            y++;

            if( y >= height )
            {
                y = 0;
                x++;
            }
        }
    }

    public int getType()
    {
        return type;
    }
}
