/*
 * Gathers the fixed protocol values into one place: default source addresses, object read and
 * write request codes, segment and type bytes for each memory area, per-area request codes, size
 * limits, exception codes, status results and the %-prefixed area labels. Many byte values are
 * derived from one another, so changing a base constant moves every value built on it. All members
 * are static finals, and the private constructor keeps the class from being instantiated.
 */
package com.belsaria.Unitelway;

public class UnitelwayConst {
    public static final String DEFAULT_SOURCE_ADDRESS = "1.63.1";
    public static final String DEFAULT_NEW_SOURCE_ADDRESS = "{1.63}SYS";

    public static final byte READ_OBJECT      = 0x36;
    public static final byte WRITE_OBJECT     = 0x37;

    /**
     * Only the array references are final; any caller can still overwrite these zero bytes in
     * place.
     */
    public static final byte[] HEADER_INVOKELD  = {0x00,0x00};
    public static final byte[] HEADER_PROTOCOLID = {0x00,0x00};
    public static final byte[] HEADER_LENGTH_XWAY = {0x00,0x00};
    public static final byte HEADER_DST_IDX      = 0x00;

    public static final byte READ_CATEGORY = 7;
    public static final byte WRITE_CATEGORY = 7;

    public static final byte M_SEGMENT = 100;
    /**
     * Segments can be shared: M and S both use 100, MW and MD 104, KW and KD 105. Areas in a
     * shared segment differ only in their type byte, such as MW 7 and MD 8.
     */
    public static final byte S_SEGMENT = M_SEGMENT;
    public static final byte MW_SEGMENT = 104;
    public static final byte MD_SEGMENT = 104;
    public static final byte KW_SEGMENT = 105;
    public static final byte KD_SEGMENT = 105;
    public static final byte SW_SEGMENT = 106;

    public static final byte M_TYPE = 5;
    /**
     * Adding to a byte constant yields int, but it compiles without a cast because the constant
     * result fits a byte. This gives S 6, MW 7 and MD 8, while KW and SW reuse 7 and KD reuses 8.
     */
    public static final byte S_TYPE = M_TYPE+1;
    public static final byte MW_TYPE = M_TYPE+2;
    public static final byte MD_TYPE = M_TYPE+3;
    public static final byte KW_TYPE = MW_TYPE;
    public static final byte KD_TYPE = MD_TYPE;
	public static final byte SW_TYPE = MW_TYPE;

    /**
     * READ_INTERNAL_BIT is 5 - 5 = 0. Each write code is its read code with bit 0x10 set: bits
     * 0/0x10, system bits 1/0x11, internal words 4/0x14. Word reads are 6 for system and 5 for
     * constant.
     */
    public static final byte READ_INTERNAL_BIT   = M_TYPE-5;
    public static final byte WRITE_INTERNAL_BIT  = READ_INTERNAL_BIT  | 0x10;
    public static final byte READ_SYSTEM_BIT     = READ_INTERNAL_BIT  + 1;
    public static final byte WRITE_SYSTEM_BIT    = READ_SYSTEM_BIT    | 0x10;
    public static final byte READ_INTERNAL_WORD  = READ_INTERNAL_BIT  + 4;
    public static final byte WRITE_INTERNAL_WORD = READ_INTERNAL_WORD | 0x10;
    public static final byte READ_SYSTEM_WORD    = READ_INTERNAL_WORD + 2;
    public static final byte WRITE_SYSTEM_WORD   = 0x15;
    public static final byte READ_CONSTANT_WORD  = READ_INTERNAL_WORD + 1;

    /**
     * 4 + 0x3c gives 0x40. ORing in 0x06 gives the write code 0x46, and the constant read is 0x41.
     */
    public static final byte READ_INTERNAL_DWORD   = READ_INTERNAL_WORD + 0x3c;
    public static final byte WRITE_INTERNAL_DWORD  = READ_INTERNAL_DWORD | 0x06;
    public static final byte READ_CONSTANT_DWORD   = READ_INTERNAL_DWORD + 1;

    public static final byte CR_READ_POSITIVE  = 0x30;
    /**
     * Casts are needed because values above 127 do not fit a signed byte, so 0xfe reads as -2 and
     * COIL_ON as -1.
     */
    public static final byte CR_WRITE_POSTIVE  = (byte) 0xfe;

    public static final int MAX_MESSAGE_LENGTH_READ                 = 8;
    public static final int MAX_MESSAGE_LENGTH_WRITE                = 12;

    public static final int MAX_MESSAGE_LENGTH_REQUEST      = 256;
    public static final int MAX_MESSAGE_LENGTH_RESPONSE     = 512;

    public static final byte COIL_OFF                               = 0x00;
    public static final byte COIL_ON                                = (byte) 0xff;
    /* Exceptions */
    public static final byte EXCEPTION_FLAG                         = (byte) 0x80;
    public static final byte ILLEGAL_FUNCTION                       = 0x01;
    public static final byte ILLEGAL_DATA_ADDRESS                   = 0x02;
    public static final byte ILLEGAL_DATA_VALUE                     = 0x03;
    public static final byte ILLEGAL_RESPONSE_LENGTH		    = 0x04;

    public static final int ADDRESS_MAX                             = 0xFFFF;
    public static final int COILS_MAX_READ                          = 1968;
    public static final int COILS_MAX_WRITE                         = 2000;

    public static final int REGISTER_MAX_READ                       = 125;
    public static final int REGISTER_MAX_WRITE                      = 123;

    public static final int UINT16_MAX                              = 0xFFFF;
    public static final int UINT16_MIN                              = 0;
    public static final int UINT8_MAX                               = 0xFF;
    public static final int UINT8_MIN                               = 0;

    /**
     * Success is 0, and failures are negative.
     */
    public static final int UNITE_SUCCESS                           = 0;
    public static final int UNITE_ERROR                             = -1;
    public static final int UNITE_FD_EXCEPTION                      = -2;

    public static final int DEBUG                                   = 0;

    public static final String M_LABEL ="%M";
    public static final String MW_LABEL="%MW";
    public static final String MD_LABEL="%MD";
    public static final String MF_LABEL="%MF";
    public static final String S_LABEL ="%S";
    public static final String SW_LABEL="%SW";
    public static final String KW_LABEL="%KW";
    public static final String KD_LABEL="%KD";

    /**
     * Private so the class holds constants only.
     */
    private UnitelwayConst() {
    }
}
