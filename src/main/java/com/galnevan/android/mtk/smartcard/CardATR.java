package com.galnevan.android.mtk.smartcard;

import java.nio.ByteBuffer;

/**
 * This class is used to hold information regarding a smart card ATR.
 */
public class CardATR {
    private byte TS = 0;
    private byte T0 = 0;
    private byte[] atr;
    private byte[] historical;
    /**
     * Row i holds interface set i+1, so ib[0] holds TA1..TD1, and the column is
     * SCATR_TA..SCATR_TD.
     */
    Atr_ib_st ib[][] = new Atr_ib_st[SCATR_MAX_I][4];
    byte numi;
    static final byte SCATR_TA = 0; // Index of interface byte TAi
    static final byte SCATR_TB = 1; // Index of interface byte TBi
    static final byte SCATR_TC = 2; // Index of interface byte TCi
    static final byte SCATR_TD = 3; // Index of interface byte TDi
    static final byte SCATR_MAX_I = 7; // Maximum number of interface byte sets
    /**
     * Number of set bits in a 4-bit value, used to count the interface bytes a presence nibble
     * announces. For example, 0xB (1011) gives 3.
     */
    private static final byte[] Nbitmap = {0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4 };
    /**
     * Indexed by the high nibble of an FI/DI byte; for example, 0x11 gives F=372.
     */
    private static final int[] Ftable = {372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0};
    /**
     * FDindex2Fmax multiplies these by 100000, so index 1 gives 5,000,000.
     */
    private static final short[] FMAXtable = {40, 50, 60, 80, 120, 160, 200, 0, 0, 50, 75, 100, 150, 200, 0, 0};
    /**
     * Indexed by the low nibble; for example, 0x11 gives D=1.
     */
    private static final short[] Dtable = {0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0};
    /**
     * Fallbacks used by TXi4T when a byte is absent. i is the 1-based set number and T the
     * protocol, with 0xff meaning no protocol; for example, an absent TA1 yields 0x11.
     */
    static ATRDefaults[] atrDefaults =  {
        new ATRDefaults(SCATR_TA, (byte)1, (byte)0x11, (byte)0xff),
        new ATRDefaults(SCATR_TC, (byte)1, (byte)0x00, (byte)0xff),
        new ATRDefaults(SCATR_TD, (byte)1, (byte)0x00, (byte)0xff),
        new ATRDefaults(SCATR_TC, (byte)2, (byte)0x0a, (byte)0xff),
        new ATRDefaults(SCATR_TA, (byte)1, (byte)0x20, (byte)0x01),
        new ATRDefaults(SCATR_TB, (byte)1, (byte)0x4d, (byte)0x01),
        new ATRDefaults(SCATR_TC, (byte)1, (byte)0x00, (byte)0x01),
        new ATRDefaults(SCATR_TA, (byte)1, (byte)0x01, (byte)0x0f),
        new ATRDefaults(SCATR_TB, (byte)1, (byte)0x00, (byte)0x0f),
    };

    private static class Atr_ib_st {
        byte value = 0;
        byte present = 0;
    }

    static class ATRDefaults {
        byte X;
        byte i;
        byte value;
        byte T;
        ATRDefaults(byte X, byte i, byte value, byte T) {
            this.X = X;
            this.i = i;
            this.value = value;
            this.T = T;
        }
    }

    /**
     * Creates this object using the supplied array and copies the data to an internal byte array.
     * @param buffer is the ATR
     * @throws IllegalArgumentException if the ATR is invalid
     */
    public CardATR(ByteBuffer buffer) throws IllegalArgumentException {
        for (int i = 0; i < SCATR_MAX_I; i++) {
            for (int j = 0; j < 4; j++) {
                ib[i][j] = new Atr_ib_st();
            }
        }
        // Consumes all remaining bytes and advances the buffer's position.
        atr = new byte[buffer.remaining()];
        buffer.get(this.atr);
        parse();
    }

    /**
     * Creates this object using the supplied array and stores a reference to it.
     *
     * @param atr is the ATR
     * @throws IllegalArgumentException if the ATR is invalid
     */
    public CardATR(byte[] atr) throws IllegalArgumentException {
        for (int i = 0; i < SCATR_MAX_I; i++) {
            for (int j = 0; j < 4; j++) {
                ib[i][j] = new Atr_ib_st();
            }
        }
        // Keeps a reference to the caller's array, while array() still hands out copies.
        this.atr = atr;
        parse();
    }

    /**
     * @return true if direct convention is used
     */

    public boolean isDirectConvention() {
        return TS == 0x3b;
    }

    /**
     * @return a copy of the underlying array
     */

    public byte [] array() {
        return this.atr.clone();
    }

    /**
     * @return a copy of the historical bytes
     */
    public byte [] getHistoricalBytes() {
        return this.historical.clone();
    }

    /**
     * Walks the ATR as TS, T0, interface sets, historical bytes, then an optional TCK, and rejects
     * it unless every byte is consumed exactly.
     */
    private void parse() {
        int i, j;
        Atr_ib_st TCK = new Atr_ib_st();
        byte TDi;
        byte pos;
        byte numtxi;

        // An ATR holds at most 33 bytes
        if (atr.length<2 || atr.length > 33 ) {
            throw  new IllegalArgumentException("Invalid ATR length " + atr.length + "bytes." );
        }
        // Fetch the TS byte
        TS = atr[0];
        // 0x3b marks direct convention and 0x3f inverse convention; any other first byte is
        // rejected.
        if (TS != 0x3b && TS != 0x3f) {
            throw  new IllegalArgumentException(String.format("Illegal TS byte 0x%02x",TS));
        }
        T0 = atr[1];
        // The low nibble of T0 gives the historical byte count (0..15), and its high nibble says
        // which of TA1..TD1 follow.
        historical = new byte[(T0&0x0f)];
        // Parse any interface characteristics (TAi, TBi, TCi and TDi)
        pos = 2;
        // Scan interface bytes; only the first SCATR_MAX_I sets are stored
        for (TDi=T0, i=0; (TDi&0xf0) != 0; ) {
            // How many bytes will the current TDi point to?
            numtxi= Nbitmap[(TDi&0xf0)>>4];
            // Make sure that new index will not exceed ATR length
            if (pos+numtxi > atr.length) {
                throw  new IllegalArgumentException(String.format("Indicated length exceed the ATR length (ix %d, numTxi %d, length %d)", pos, numtxi, atr.length));
            }
            // Row i of ib receives set i+1. The presence bits of the previous TD (or T0) are
            // consumed in TA, TB, TC, TD order, which is the order the bytes appear in the ATR.
            if (i < SCATR_MAX_I) {
                if ((TDi&0x10) != 0) {
                    // TAi present
                    ib[i][SCATR_TA].value = atr[pos++];
                    ib[i][SCATR_TA].present = 1;
                }
                if ((TDi&0x20) != 0) {
                    // TBi present
                    ib[i][SCATR_TB].value = atr[pos++];
                    ib[i][SCATR_TB].present = 1;
                }
                if ((TDi&0x40) != 0) {
                    // TCi present
                    ib[i][SCATR_TC].value = atr[pos++];
                    ib[i][SCATR_TC].present = 1;
                }
                if ((TDi&0x80) != 0) {
                    // TDi present
                    TDi = atr[pos++];
                    ib[i][SCATR_TD].value = TDi;
                    ib[i][SCATR_TD].present = 1;
                    // If a protocol other than T=0 is indicated, TCK will be present in ATR
                    if ((TDi&0x0f)!=0) {
                        TCK.present |= 0x01;
                    }
                } else {
                    TDi = 0;
                }
                ++i;
            } else {
                // Sets beyond those stored: TAi, TBi and TCi are skipped
                pos += Nbitmap[(TDi&0x70)>>4];
                if ((TDi&0x80) != 0) {
                    // TDi present
                    TDi = atr[pos++];
                    // If a protocol other than T=0 is indicated, TCK will be present in ATR
                    if ((TDi&0x0f) != 0) {
                        TCK.present |= 0x01;
                    }
                } else {
                    TDi = 0;
                }
            }
        }
        // numi counts only the stored sets, at most SCATR_MAX_I.
        numi = (byte)i;
        // At this point, pos points to the beginning of historical bytes
        // Make sure that new index will not exceed ATR length
        if (pos+historical.length > atr.length) {
            throw  new IllegalArgumentException(String.format("Indicated length exceed the ATR length (ix %d, historical %d, length %d)", pos, historical.length, atr.length));
        }
        // Copy historical bytes
        System.arraycopy(atr,pos,historical,0,historical.length);
        // Update ends of historical bytes (and thus start of other bytes)
        pos+=historical.length;
        // Check if TCK shall be present in ATR
        if ( TCK.present==0x01 && pos+1 > atr.length ) {
            throw  new IllegalArgumentException(String.format("Indicated length exceed the ATR length (ix %d, TCK present, length %d)", pos, atr.length));
        }
        if (TCK.present==0x01) {
            TCK.value = atr[pos++];
        }
        // Check length of ATR
        if (pos != atr.length) {
            throw  new IllegalArgumentException(String.format("Invalid parsed length (ix %d, length %d)", pos, atr.length));
        }
        // Check check character if present
        if (TCK.present==0x01) {
            byte tck;
            // Calculate TCK check character
            for (tck = 0, j = 1; j < atr.length; tck ^= atr[j++]);
            if (tck != 0) {
                throw  new IllegalArgumentException("Invalid TCK");
            }
        }
    }

    /**
     * Fetches the Xi byte in conjunction with Protocol type, using default values if neccessary.
     * @param X The Xi byte (i.e. TAi/TBi etc.) to fetch
     * @param i The Xi byte number (for a given Ti: the first interface byte set that indicates Ti,
     *          the second interface byte set that indicates Ti etc.)
     * @param Ti Protocol type
     *			 0..15
     *			-1		(Ti is not referenced)
     * @param value A returned value
     * @return (present * 2) + defaulted, where present is 1 if the Xi byte exists in the ATR
     *         and defaulted is 1 if a default value was used
     */
    int TXi4T(byte X, byte i, byte Ti, byte[] value) {
        byte j;
        byte n;
        int status=0;
        byte defaulted;

        value[0] = 0;
        if (i != 0 && X <= SCATR_TD) {
            defaulted = 0;
            // 0xff is the documented -1, meaning no protocol filter.
            if (Ti == (byte)0xff) {
                // If Ti not applicable, use the i-th interface byte set directly
                if (i <= numi) {
                    // i is 1-based here, so set i lives in row i-1.
                    status = ib[i-1][X].present;
                    value[0] = ib[i-1][X].value;
                }
            } else {
                // The search starts at TD2, so only sets from the third onward count as specific
                // to Ti. Set j+1 (row j) belongs to Ti when the low nibble of TDj equals Ti, and n
                // counts such sets until the i-th one.
                for (j=2, n=1; j<numi; ++j) {
                    // Check next TDi for wanted Ti...
                    if (ib[j-1][SCATR_TD].present==0x01 && ((ib[j-1][SCATR_TD].value&0x0f)) == Ti) {
                        if (i == n) {
                            status = ib[j][X].present;
                            value[0] = ib[j][X].value;
                            break;
                        }
                        // Count matching interface byte sets until the i-th one
                        ++n;
                    }
                }
            }
            // Fall back to default values
            if (status==0) {
                for (j = 0; j < atrDefaults.length; ++j) {
                    if (atrDefaults[j].X==X && atrDefaults[j].i==i && atrDefaults[j].T==Ti) {
                        defaulted = 1;
                        value[0] = atrDefaults[j].value;
                        break;
                    }
                }
            }
            // The result is 2 when the byte was in the ATR, 1 when a default was used, and 0 for
            // neither, in which case value[0] stays 0. An i of 0 or an X above SCATR_TD also
            // returns 0.
            status = (status*2)+defaulted;
        }
        return status;
    }

    int TXi(byte X, byte i, byte[] value) {
        return TXi4T(X, i, (byte)0xff, value);
    }

    int FDindex2F(byte FDindex) {
        return Ftable[(FDindex&0xff)>>4];
    }

    int FDindex2Fmax(byte FDindex) {
        return FMAXtable[(FDindex&0xff)>>4]*100000;
    }

    int FDindex2D(byte FDindex) {
        return Dtable[FDindex&0x0f];
    }

    /**
     * Retrieves the default protocol which in most cases will be T=0 or T=15.
     * @return byte T protocol 0..15
     */
    public byte getDefProtocol()
    {
        byte [] value = new byte[1];
        // A present TA2 fixes the protocol in its low nibble. Otherwise the low nibble of TD1 is
        // used, or T=0 from the defaults when TD1 is absent.
        if (TXi(SCATR_TA, (byte)2,value) != 2) {
            TXi(SCATR_TD, (byte)1,value);
        }
        return (byte)(value[0]&15);
    }

    /**
     * Retrieves the available protocol(s). The return value as a set of bits,
     * i.e. bit 0 = T=0 etc.
     * <pre>{@code
     * boolean t0AndT1 =   (getAvailProtocols() & 3) == 3;
     * boolean t1 = (getAvailProtocols() & 2) == 2;
     * }</pre>
     * @return a byte representing the available protocol(s).
     */
    public byte getAvailProtocols() {
        int protocols = 0;
        byte[] value=new byte[1];
        // With TA2 present, only that protocol is reported. Otherwise the low nibbles of TD1..TD7
        // are OR-ed in as bits; for example, TD1 naming T=0 and TD2 naming T=1 give 0x03.
        if (TXi(SCATR_TA,(byte)2, value) == 2) {
            protocols |= 1<<(value[0]&15);
        } else {
            for (byte i=1; i<=SCATR_MAX_I; ++i) {
                if (TXi(SCATR_TD, i, value) > 0) {
                    protocols |= 1 << (value[0] & 15);
                }
            }
        }
        return (byte)protocols;
    }
}
