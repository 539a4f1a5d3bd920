package com.belsaria.common;

/**
 * Utility routines used by the common classes.
 */
public class NetworkUtil
{

    /**
     * Translate a hex <code>byte</code> value to a <code>String</code><br>
     * Format : <i>xx</i>
     */
    public static String toHex(byte hexByte)
    {
        // toHexString sign-extends a negative byte, e.g. (byte)0xF3 gives "FFFFFFF3", so only the
        // last two digits are kept.
        String hex = Integer.toHexString(hexByte).toUpperCase();

        if (hex.length() == 1)
			hex = "0" + hex;
        else if (hex.length()==2); 	// do nothing
        else 
			hex = hex.substring(hex.length()-2,hex.length());

        return (hex);
    }

    /**
     * Translate a hex <code>short</code> value to a <code>String</code><br>
     * Format : <i>xxxx</i>
     */
    public static String toHex(short hexShort)
    {
        // Same trimming for a short, e.g. -1 gives "FFFFFFFF", cut to "FFFF"; 0xA is padded to
        // "000A".
        String hex = Integer.toHexString(hexShort).toUpperCase();

        if (hex.length() == 1)
			hex = "000" + hex;
        else if (hex.length() == 2) 
			hex = "00" + hex;
        else if (hex.length() == 3) 
			hex = "0" + hex;
        else if (hex.length() == 4)
			;
        else 
			hex = hex.substring(hex.length()-4 , hex.length());

        return (hex);
    }

    /**
     * Translate a hex <code>byte[]</code> array to a <code>String</code>
     * (8 bytes per line).<br>
     * Format : <i>xxxx: xx xx xx xx xx xx xx xx</i>
     */
    public static String toHex(byte hexTable[], int length)
    {
        short 			i = 0, j;
        String 			toReturn ="";

        // k counts the bytes still to print. Every line starts with its offset i as four hex
        // digits. Full lines of 8 end with a newline, but the last partial line does not, e.g.
        // length 10 gives "0000: " plus 8 bytes, then "0008: " plus 2 bytes. A length of zero
        // gives "".
        for (short k=(short)length;k>0;)
				{
                       if (k <= 8)
                               {
                                       for (toReturn=toReturn+toHex(i), toReturn=toReturn+": ", j=0;j<(k);j++)
                                               {
                                                       toReturn=toReturn + toHex(hexTable[i]);			
                                                       toReturn=toReturn + " ";
                                                       i++;
                                               }
                                       k=0;

                               }
                       else
                               {
                                       for (toReturn=toReturn + toHex(i) + ": " , j=0;j<8;j++ , k--)
                                               {
                                                       toReturn=toReturn + toHex(hexTable[i]);
                                                       toReturn=toReturn + " ";
                                                       i++;
                                               }
                                       toReturn=toReturn + "\n";
                               }
				}

        return (toReturn);
    }

}
