/*
 * Builds a ConnectionProfile whose host, path, name, port and secure flag are computed at run time
 * from two small constant arrays instead of being stored as literals. Each text value is assembled
 * one character at a time: an expression yields a decimal character code as a string, decodeChar
 * turns that code into a one-character string, and the pieces are concatenated. The methods share
 * no mutable state, so getProfile and each part builder can be called in any order and any number
 * of times.
 */
package lu.cl.dictclient;

/**
 * A set of profile metrics (e.g. server domain, port) describe how this server
 * is setup.
 *
 */
public class StandardProfile
{
    // Constants used to compute the profile values
    private final static byte[] BYTE_CONSTANTS = new byte[] {5*2,1+5*2,2+3,2};
    private final static int[] INT_CONSTANTS = new int[] {2+2,3+4,3};

    /**
     * Parses the decimal text as an int and narrows it to a char, so non-numeric text throws
     * NumberFormatException and codes above 65535 wrap around when cast.
     */
    private static String decodeChar( String code )
    {
        int charCode = Integer.parseInt( code );
        char c = (char) charCode;
        return "" + c;
    }

    public static ConnectionProfile getProfile()
    {
        // Every part builder runs again on each call; nothing is cached between calls.
        ConnectionProfile cp =
            new ConnectionProfile( 
                encodedHost(),
                port(),
                encodedPath(),
                encodedName(), 
                secure()
            );
        return cp;
    }

    public static String encodedHost()
    {
        // In "" + a + b the leading empty string makes each + join decimal digits rather than add,
        // so only the parenthesized sub-expressions are summed before joining; regrouping any term
        // changes the resulting character code.
        String p0 = decodeChar( "" + BYTE_CONSTANTS[0] + INT_CONSTANTS[2] );
        String p1 = decodeChar( "" + BYTE_CONSTANTS[0] + divideBy8( 11 ) );
        String p2 = decodeChar( "" + divideBy8( 13 ) + (BYTE_CONSTANTS[0]+INT_CONSTANTS[0]) );
        String p3 = decodeChar( "" + BYTE_CONSTANTS[0] + (INT_CONSTANTS[1]+BYTE_CONSTANTS[3]) );
        String p4 = decodeChar( "" + (INT_CONSTANTS[0]+INT_CONSTANTS[2]+BYTE_CONSTANTS[3]) + INT_CONSTANTS[1] );
        String p5 = decodeChar( "" + (BYTE_CONSTANTS[3]+INT_CONSTANTS[2])*BYTE_CONSTANTS[0] );
        String p6 = decodeChar( "" + (INT_CONSTANTS[2]+BYTE_CONSTANTS[3]) + divideBy8( BYTE_CONSTANTS[1] ) );
        String p7 = decodeChar( "" + (BYTE_CONSTANTS[0]*INT_CONSTANTS[0]+BYTE_CONSTANTS[0]) );
        String p8 = decodeChar( "" + INT_CONSTANTS[0] + (BYTE_CONSTANTS[0]-INT_CONSTANTS[0]) );
        String p9 = decodeChar( "" + divideBy8( 937 ) );
        String p10 = decodeChar( "110" );
        String p11 = decodeChar( "" + (times4( 26 )+1) );
        String p12 = decodeChar( "" + INT_CONSTANTS[0] + (INT_CONSTANTS[2]+BYTE_CONSTANTS[3]) );
        String p13 = decodeChar( "" + times4( 29 ) );
        String p14 = decodeChar( "1" + (divideBy8( 99 )+2) );
        String p15 = decodeChar( "" + (divideBy8( 800 )+BYTE_CONSTANTS[0]/BYTE_CONSTANTS[3]) );
        String p16 = decodeChar( "" + (times4( 25 )+divideBy8( 11 )) );
        String p17 = decodeChar( "" + (2+divideBy8( 90*BYTE_CONSTANTS[0] )) );
        String p18 = decodeChar( "" + (BYTE_CONSTANTS[2]*BYTE_CONSTANTS[0]-INT_CONSTANTS[0]) );
        String p19 = decodeChar( "" + (BYTE_CONSTANTS[2]*BYTE_CONSTANTS[0]*BYTE_CONSTANTS[3]) );
        String p20 = decodeChar( "" + (BYTE_CONSTANTS[0]*10+1) );

        // Characters are joined strictly in the order p0 to p20, so reordering them changes the
        // host.
        return
             p0 + p1 + p2 + p3 + p4 +
             p5 + p6 + p7 + p8 + p9 +
            p10 +p11 +p12 +p13+p14 +
            p15+p16+p17+p18+p19 +
            p20;
    }

    /**
     * Multiplies by a power of two via a left shift of BYTE_CONSTANTS[3] bits; large inputs
     * overflow into the sign bit instead of failing.
     */
    public static int times4( int n )
    {
        // 2^2 = 4
        return n << ( BYTE_CONSTANTS[3] );
    }

    /**
     * Arithmetic right shift by INT_CONSTANTS[0] - 1 bits drops the remainder, and negative inputs
     * round toward negative infinity rather than toward zero.
     */
    public static int divideBy8( int n )
    {
        // 2^3 = 8
        return n >> ( INT_CONSTANTS[0] - 1 );
    }

    public static String encodedPath()
    {
        String p0 = decodeChar( "" + BYTE_CONSTANTS[1]+divideBy8( BYTE_CONSTANTS[1] ));
        String p1 = decodeChar( "" + divideBy8( BYTE_CONSTANTS[0] )+(BYTE_CONSTANTS[1]+INT_CONSTANTS[1]-BYTE_CONSTANTS[3]));
        String p2 = decodeChar( "" + BYTE_CONSTANTS[0] + BYTE_CONSTANTS[2]/INT_CONSTANTS[0] );
        String p3 = decodeChar( "" + BYTE_CONSTANTS[1]/INT_CONSTANTS[1]+( times4( BYTE_CONSTANTS[3] )+INT_CONSTANTS[1] ) );
        String p4 = decodeChar( "" + divideBy8( BYTE_CONSTANTS[1]-BYTE_CONSTANTS[3] )+( times4( INT_CONSTANTS[1] )/2+BYTE_CONSTANTS[3] ) );
        String p5 = decodeChar( "" + 1+(5*BYTE_CONSTANTS[0]-BYTE_CONSTANTS[0]*INT_CONSTANTS[0]+36/9) );

        // The output starts with p1 and ends with p0, so the variable numbering does not match the
        // character order.
        return p1+p2+p3+p4+p5+p0;
    }

    public static String encodedName()
    {
        // The returned name is exactly the encodedPath result.
        String part1 = encodedPath();

        // Computed but never used
        int crappy = times4(BYTE_CONSTANTS[1])+BYTE_CONSTANTS[3];
        crappy = divideBy8(crappy);

        return part1;
    }

    public static int port()
    {
        int p0 = (BYTE_CONSTANTS[0] - BYTE_CONSTANTS[0] / BYTE_CONSTANTS[2] );
        int p1 = (BYTE_CONSTANTS[1] - BYTE_CONSTANTS[0] );

        // p0 and p1 are written side by side as decimal text and parsed back, so the port's digits
        // are the two values placed next to each other, not their sum.
        return Integer.parseInt(""+p0+p1);
    }

    public static Boolean secure()
    {
        int base = (times4(INT_CONSTANTS[0])+INT_CONSTANTS[0])/BYTE_CONSTANTS[3];
        int suffix = BYTE_CONSTANTS[3];
        String p0 = decodeChar( "" + base+suffix );
        String p1 = decodeChar( "" + divideBy8(75)+INT_CONSTANTS[1] );
        String p2 = decodeChar( "" + base+(BYTE_CONSTANTS[0]-BYTE_CONSTANTS[3]));
        String p3 = decodeChar( "" + base/BYTE_CONSTANTS[0]+(BYTE_CONSTANTS[1]+INT_CONSTANTS[0]));
        String p4 = decodeChar( "" + base+divideBy8(10) );
        // Boolean.valueOf gives TRUE only when the assembled text equals "true" ignoring case; any
        // other text gives FALSE rather than an error.
        return Boolean.valueOf( p0+p1+p2+p3+p4 );
    }
}
