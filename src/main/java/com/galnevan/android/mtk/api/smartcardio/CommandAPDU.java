package com.galnevan.android.mtk.api.smartcardio;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * <code>CommandAPDU</code> represents a command APDU as defined in part 4 of the
 * ISO/IEC&nbsp;7816 standard. A command APDU consists of a four byte header
 * (<code>CLA, INS, P1, P2</code>) and a conditional body of variable length.
 *
 * <p>There are four cases for the body:
 * <ul>
 * <li> Case 1: no data in either direction - L<sub>c</sub> is 0 and L<sub>e</sub> is 0
 * <li> Case 2: only data from the card - L<sub>c</sub> is 0 and L<sub>e</sub> is not 0
 * <li> Case 3: only data to the card - L<sub>c</sub> is not 0 and L<sub>e</sub> is 0
 * <li> Case 4: data in both directions - L<sub>c</sub> is not 0 and L<sub>e</sub> is not 0
 * </ul>
 *
 * <p>Some values are special:
 * <ul>
 * <li> An extended APDU has a zero byte after the header followed by two length bytes.
 * <li> A short L<sub>e</sub> of 0 means 256, an extended L<sub>e</sub> of 0 means 65536.
 * </ul>
 *
 */
public final class CommandAPDU implements Serializable {
	private static final long serialVersionUID = -4828626900774651997L;

	/** The APDU */
	private byte[] apdu = new byte[0];
	
	/** The CLA byte */
	private int cla = 0;
	
	/** The INS byte */
	private int ins = 0;
	
	/** the parameter one byte */
	private int p1 = 0;
	
	/** the parameter two byte */
	private int p2 = 0;
	
	/** the length of the the optional data */
	private int Lc = 0;
	
	/** the offset of the data if present */
	private int dataOffset = 0;
	
	/** the maximum length of the response */
	private int Le = 0;

	/**
	 * Constructs a CommandAPDU from the specified parameters.
	 *
	 * <p>Data must be specified in the <code>byte[]</code> array
	 * <code>data</code> starting at offset <code>dataOffet</code> and
	 * <code>dataLength</code> bytes long. <code>dataLength</code> specifies the
	 * number of bytes to send
	 *
	 * <p>If both <code>dataLength</code> and <code>ne</code> are non-zero,
	 * the APDU is 6 bytes plus the data; if both are zero it is the 4 header
	 * bytes; otherwise it is 5 bytes plus the data. A <code>dataLength</code>
	 * above 255 or an <code>ne</code> above 256 takes the extended form: a zero
	 * byte and two bytes for Lc, two bytes for Le (three, with the zero byte,
	 * when there is no data).
	 *
	 * @param	cla
	 *			the class byte
	 * @param	ins
	 *			the instruction byte
	 * @param	p1
	 *			the parameter 1 byte
	 * @param	p2
	 *			the parameter 2 byte
	 * @param	data
	 *			the byte array containing the data to be sent
	 * @param	dataOffset
	 *			the offset in the byte array of the data to be sent
	 * @param	dataLength
	 *			the length of the data to be sent
	 * @param	ne
	 *			the maximum number of expected bytes in the R-APDU
	 *
	 * @throws	IllegalArgumentException if data is null and dataLength non-zero
	 * @throws	IllegalArgumentException if the resulting APDU is not well formed
	 *
	 */
	public CommandAPDU(int cla, int ins, int p1, int p2,
				byte[] data, int dataOffset, int dataLength, int ne) {
		
		// Two length bytes hold at most Nc 65535 and Ne 65536 (written as 00 00).
		if (dataLength > 65535 || ne > 65536) {
			throw new IllegalArgumentException("dataLength or ne too large for an APDU");
		}
		boolean extended = dataLength > 255 || ne > 256;
		int dataStart = extended ? 7 : 5;

		/*
		 *  case 4
		 */
		if (ne != 0 && (ne == 0 || dataLength != 0)) {
			// Case 4 is reached only when both ne and dataLength are non-zero. For example, 3 data
			// bytes and ne 16 give 9 bytes: 4 header, Lc, 3 data, Le.
			apdu = new byte[(dataLength + dataStart) + (extended ? 2 : 1)];
		}
		
		/*
         *  case 1, 2 and 3
         */
		else {
			// Cases 2 and 3 get one length field after the header (one byte, or three when
			// extended), case 1 none.
			apdu = new byte[dataLength + ((dataLength == 0 && ne == 0) ? 4 : dataStart)];
		}
		
		apdu[0] = (byte) cla;
		apdu[1] = (byte) ins;
		apdu[2] = (byte) p1;
		apdu[3] = (byte) p2;
		
		
		// The check must come before the copies below, which would fail on a null array.
		if (dataLength != 0 && data == null) {
			throw new IllegalArgumentException("data cannot be null if dataLength is non-zero");
		}
		
		// data to card-case - set dataLength
		if (dataLength != 0 && ne == 0) {
			if (extended) apdu[5] = (byte) (dataLength >> 8);
			apdu[dataStart - 1] = (byte) dataLength;
			System.arraycopy(data, dataOffset, apdu, dataStart, dataLength);
		}
		
		// data from card-case - set ne
		else if (dataLength == 0 && ne != 0) {
			// ne 256 becomes 00 and extended ne 65536 becomes 00 00, which parseAPDU() reads back
			// as 256 and 65536.
			if (extended) apdu[5] = (byte) (ne >> 8);
			apdu[dataStart - 1] = (byte) ne;
		}
		
		// combination-case - set everything!
		else if (dataLength != 0 && ne != 0) {
			if (extended) apdu[5] = (byte) (dataLength >> 8);
			apdu[dataStart - 1] = (byte) dataLength;
			System.arraycopy(data, dataOffset, apdu, dataStart, dataLength);
			// Le always occupies the final byte (two when extended), right after the data.
			if (extended) apdu[apdu.length - 2] = (byte) (ne >> 8);
			apdu[apdu.length - 1] = (byte) ne;
		}
		
		// no data and ne == 0: the header alone
		
		parseAPDU();
	}
	
	/**
	 * Constructs a CommandAPDU from the bytes in the specified
	 * <code>ByteBuffer</code>.
	 *
	 * <p>The <code>apdu.remaining()</code> bytes starting at the buffer's
	 * current position are copied. The buffer's position is unchanged.
	 *
	 * @param	apdu
	 *			a ByteBuffer containing the APDU
	 */
	public CommandAPDU(ByteBuffer apdu) {
		// Read through a duplicate, so any buffer (direct or sliced) works and the caller's buffer
		// position does not move.
		this.apdu = new byte[apdu.remaining()];
		apdu.duplicate().get(this.apdu);

		parseAPDU();
	}
	
	/**
	 * Constructs a CommandAPDU from the bytes in the specified array.
	 *
	 * <p>The array is stored without copying it.
	 *
	 * @param	apdu
	 * 			the APDU bytes
	 *
	 * @throws	IllegalArgumentException if apdu is too short or not well formed
	 */
	public CommandAPDU(byte[] apdu) {
		// Not copied. Later changes to the caller's array show up in getBytes() and getData() but
		// not in the fields parsed here.
		this.apdu = apdu;

	    parseAPDU();
	}
	
	/**
	 * Constructs a CommandAPDU from the bytes in the specified array. The
	 * length of the APDU is set to <code>length</code>. Data must be in
	 * the byte array, starting at offset <code>offset</code>.
	 * This constructor will copy the bytes in the array.
	 *
	 * @param	apdu
	 * 			the APDU bytes
	 * @param	apduOffset
	 * 			the offset of the APDU bytes
	 * @param	apduLength
	 * 			the length of the APDU bytes
	 *
	 * @throws	IllegalArgumentException if apdu is too short or not well formed
	 */
	public CommandAPDU(byte[] apdu, int apduOffset, int apduLength) {
		this.apdu = new byte[apduLength];
		System.arraycopy(apdu, apduOffset, this.apdu, 0, apduLength);

	    parseAPDU();
	}

	/**
	 * Used by constructors to parse the given APDU.
	 */
	private void parseAPDU() {

		// Discard...
		if(apdu.length < 4) {
			// Anything shorter than the four header bytes is rejected before any index is read.
			throw new IllegalArgumentException("An APDU is at least 4 bytes long");

		} else { // APDU is bigger
			// Headers (CLASS INSTRUCTION P1 P2)
			// Masked to the unsigned byte value: 0x80 reads as 128.
			cla = apdu[0] & 0xFF;
			ins = apdu[1] & 0xFF;
			p1 = apdu[2] & 0xFF;
			p2 = apdu[3] & 0xFF;

			byte p3 = 0;

			// (Short) APDU without body...
			if(apdu.length == 4) {

				// TC1
				Lc = 0;
				Le = 0;

			// APDU with a body
			} else {
				p3 = apdu[4];

				// Masking undoes sign extension: byte 0xFF is -1 signed, 255 here.
				int temp = ((int) p3) & 0xFF;	// convert signed byte to int!

				// TC2
				if(apdu.length == 5) {
					// ZERO special rule...
					if(temp == 0)
						Le = 256;
					else
						Le = temp;

				} else { // Bigger
					// TC3
					if(p3 != 0) {
						// (S)APDU with Lc and body but no response is ok
						if(apdu.length == (temp + 5)) {
							// For example, P3 03 with 8 bytes in total gives Lc 3, with the data
							// at offsets 5 to 7.
							Lc = temp;
							dataOffset = 5;

						// (S)APDU with Lc and body and response
						} else if(apdu.length == (temp + 5 + 1)) {
							// One byte longer than header plus data means the last byte is a short
							// Le.
							Lc = temp;
							dataOffset = 5;
							temp = ((int)apdu[apdu.length - 1]) & 0xFF;	// convert signed byte to int!

							// ZERO special rule...
							if(temp == 0)
								Le = 256;
							else
								Le = temp;

						// length does not match Lc
						} else {
							// A non-zero P3 that fits neither length is rejected rather than
							// guessed at.
							throw new IllegalArgumentException("Incomplete/Invalid APDU. p3 = " + temp + " apdu length = " + apdu.length);
						}

					// Extended or malformed/incomplete APDU
					} else {

						// Smallest extended APDU is 7 bytes (header, 00 and two length bytes)
						if(apdu.length < 7) {
							// A zero P3 with more bytes following can only be extended, which
							// needs at least 7 bytes. A 6-byte APDU is rejected here.
							throw new IllegalArgumentException("Incomplete/Invalid APDU. p3 = " + p3 + " apdu length = " + apdu.length);
						// TC5
						} else if(apdu.length == 7) {
							byte firstLe = apdu[4];

							// Check if this is a E-APDU
							if(firstLe != 0) {
								throw new IllegalArgumentException("Incomplete/Invalid APDU. C5 = " + firstLe + " apdu length = " + apdu.length);
							} else {
								byte msb = apdu[5];
								byte lsb = apdu[6];

								// A big-endian 16-bit Le. For example, 00 01 00 gives 256, and 00
								// 00 00 gives 65536 under the zero rule.
								temp = (((int) msb) & 0xFF) << 8;	// convert signed byte to int!
								temp = temp | (((int) lsb) & 0xFF);	// convert signed byte to int!

								// ZERO special rule...
								if(temp == 0)
									Le = 65536;
								else
									Le = temp;
							}

						// TC6
						} else if(apdu.length >= 7) {
							byte firstLc = apdu[4];

							// Check if this is a E-APDU
							if(firstLc != 0) {
								throw new IllegalArgumentException("Incomplete/Invalid APDU. C5 = " + firstLc + " apdu length = " + apdu.length);
							} else {
								byte msb = apdu[5];
								byte lsb = apdu[6];

								temp = (((int) msb) & 0xFF) << 8;	// convert signed byte to int!
								temp = temp | (((int) lsb) & 0xFF);	// convert signed byte to int!

								// A big-endian 16-bit Lc. For example, 00 00 05 gives Lc 5, with
								// the data starting at offset 7.
								Lc =  temp;
								dataOffset = 7;

								// An extended Lc of 0 cannot carry data, so it is malformed.
								if(Lc == 0) {
									throw new IllegalArgumentException("Incomplete/Invalid APDU. Lc = 0 apdu length = " + apdu.length);
								}

								// E-APDU without response data
								if(apdu.length == (Lc + 7)) {
									// Lc and dataOffset are already set

								// E-APDU with response data
								} else if(apdu.length == (Lc + 7 + 2)) {
									// Two bytes beyond the data means a two-byte extended Le
									// closes the APDU.
									msb = apdu[apdu.length - 2];
									lsb = apdu[apdu.length - 1];

									temp = (((int) msb) & 0xFF) << 8;		// convert signed byte to int!
									temp = temp | (((int) lsb) & 0xFF);		// convert signed byte to int!

									// ZERO special rule...
									if(temp == 0)
										Le = 65536;
									else
										Le = temp;

								} else {
									// Invalid APDU!
									throw new IllegalArgumentException("Invalid APDU");
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Constructs a CommandAPDU from the specified parameters.
	 * This is identical to invoking
	 * <code>CommandAPDU(cla, ins, p1, p2, null, 0, 0, 0)</code>.
	 *
	 * @param	cla
	 *			the class byte
	 * @param	ins
	 *			the instruction byte
	 * @param	p1
	 *			the parameter 1 byte
	 * @param	p2
	 *			the parameter 2 byte
	 *
	 */
	public CommandAPDU(int cla, int ins, int p1, int p2) {
		this(cla, ins, p1, p2, null, 0, 0, 0);
	}
	
	
	/**
	 * Constructs a CommandAPDU from the specified parameters (Case 2).
	 * This is identical to invoking
	 * <code>CommandAPDU(cla, ins, p1, p2, null, 0, 0, ne)</code>.
	 *
	 * @param	cla
	 *			the class byte
	 * @param	ins
	 *			the instruction byte
	 * @param	p1
	 *			the parameter 1 byte
	 * @param	p2
	 *			the parameter 2 byte
	 * @param	ne
	 *			the maximum number of expected bytes in the R-APDU
	 */
	public CommandAPDU(int cla, int ins, int p1, int p2, int ne) {
		this(cla, ins, p1, p2, null, 0, 0, ne);
	}

	/**
	 * Constructs a CommandAPDU from the specified parameters (Case 3).
	 * This is identical to invoking
	 * <code>CommandAPDU(cla, ins, p1, p2, data, 0)</code>.
	 *
	 * @param	cla
	 *			the class byte
	 * @param	ins
	 *			the instruction byte
	 * @param	p1
	 *			the parameter 1 byte
	 * @param	p2
	 *			the parameter 2 byte
	 * @param	data
	 *			the byte array containing the data to be sent
	 */
	public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
		// A null data array is treated as empty, which gives case 1 or 2.
		this(cla, ins, p1, p2, data, 0, getDataLength(data), 0);
	}
	
	/**
	 * Constructs a CommandAPDU from the specified parameters (Case 3).
	 * This is identical to invoking
	 * <code>CommandAPDU(cla, ins, p1, p2, data, offset, length, 0)</code>.
	 *
	 * @param	cla
	 *			the class byte
	 * @param	ins
	 *			the instruction byte
	 * @param	p1
	 *			the parameter 1 byte
	 * @param	p2
	 *			the parameter 2 byte
	 * @param	data
	 *			the byte array containing the data to be sent
	 * @param	dataOffset
	 *			the offset in the byte array of the data to be sent
	 * @param	dataLength
	 *			the length of the data to be sent
	 *
	 * @throws	IllegalArgumentException if data is null and dataLength non-zero
	 */
	public CommandAPDU(int cla, int ins, int p1, int p2,
			byte[] data, int dataOffset, int dataLength) {
		this(cla, ins, p1, p2, data, dataOffset, dataLength, 0);
	}

	/**
	 * Constructs a CommandAPDU from the specified parameters (Case 4).
	 * This is identical to invoking
	 * <code>CommandAPDU(cla, ins, p1, p2, data, 0, data.length, ne)</code>.
	 *
	 * @param	cla
	 *			the class byte
	 * @param	ins
	 *			the instruction byte
	 * @param	p1
	 *			the parameter 1 byte
	 * @param	p2
	 *			the parameter 2 byte
	 * @param	data
	 *			the byte array containing the data to be sent
	 * @param	ne
	 *			the maximum number of expected bytes in the R-APDU
	 */
	public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int ne) {
		this(cla, ins, p1, p2, data, 0, getDataLength(data), ne);
	}
	
	/**
	 * Helper method that computes the data length.
	 */
	private static int getDataLength(byte[] data) {
		return data == null ? 0 : data.length;
	}
	
	/**
	 * Returns the Class byte (CLA) of this CommandAPDU.
	 *
	 * @return	the Class byte (CLA) of this CommandAPDU
	 */
	public int getCLA() {
		return this.cla;
	}
	
	/**
	 * Returns the Instruction byte (INS) of this CommandAPDU.
	 *
	 * @return	the Instruction byte (INS) of this CommandAPDU
	 */
	public int getINS() {
		return this.ins;
	}

	/**
	 * Returns the Parameter 1 byte (P1) of this CommandAPDU.
	 *
	 * @return	the Parameter 1 byte (P1) of this CommandAPDU
	 */
	public int getP1() {
		return this.p1;
	}

	/**
	 * Returns the Parameter 2 byte (P2) of this CommandAPDU.
	 *
	 * @return	the Parameter 2 byte (P2) of this CommandAPDU
	 */
	public int getP2() {
		return this.p2;
	}

	/**
	 * Returns the nc field of this CommandAPDU.
	 *
	 * @return	the nc field of this CommandAPDU
	 */
	public int getNc() {
		return this.Lc;
	}

	/**
	 * Returns a copy of the data bytes in this CommandAPDU.
	 *
	 * @return	the (used) data bytes in this CommandAPDU
	 *			or <code>null</code> if nc is 0
	 */
	public byte[] getData() {
		byte[] data;
		// Returns null, not an empty array, when there is no data.
		if(this.Lc == 0) {
			data = null;
		} else {
			data = new byte[this.Lc];
			System.arraycopy(apdu, this.dataOffset, data, 0, this.Lc);
		}

		return data;
	}
	
	/**
	 * Returns the Le field of this CommandAPDU.
	 *
	 * @return	the Le field of this CommandAPDU
	 */
	public int getNe() {
		return this.Le;
	}
	
	/**
	 * Returns a copy of the bytes in this CommandAPDU as a byte array.
	 *
	 * @return	the byte array with the bytes in this CommandAPDU
	 */
	public byte[] getBytes() {
		// A copy, so callers cannot change the stored bytes.
		return apdu.clone();
	}

	/**
	 * Returns a string representation of this <code>CommandAPDU</code>. The
	 * output is a human readable representation of the <code>CommandAPDU</code>.
	 *
	 * @return	a human readable rep. of the <code>CommandAPDU</code>
	 */
	public String toString() {
		String niceAPDU;

		// Be safe....
		if (apdu == null) {
			return "";
		} else {
			niceAPDU = new String();
			for (int i = 0; i < apdu.length; i++) {
				niceAPDU += String.format("%02X", apdu[i]) + " ";
			}
			
			return niceAPDU;
		}
	}

	/**
	 * Compares the specified object with this CommandAPDU for equality.
	 * Returns <code>true</code> if the specified object is also a
	 * <code>CommandAPDU</code> and if they contain the same bytes.
	 *
	 * @param	obj
	 * 				the other object to be compared
	 * @return	true if the specified object is equal to this APDU.
	 */
	public boolean equals(Object obj) {
		
		if (this == obj)
			return true;

		// The other APDU's bytes are compared through a copy. Two APDUs with the same bytes are
		// equal even if built by different constructors.
		if (obj instanceof CommandAPDU && Arrays.equals(((CommandAPDU) obj).getBytes(), this.apdu))
			return true;
		
		return false;
	}

	/**
	 * Returns the hash code value for this <code>CommandAPDU</code>.
	 * The hash code is generated by the byte of this APDU. The hash
	 * code is the same as returned by <code>Arrays.hashCode(CommandAPDU.getBytes())</code>.
	 *
	 * @return	the hash code value for this <code>CommandAPDU</code>
	 */
	public int hashCode() {
		// Uses the same bytes as equals(), so equal APDUs always hash equally.
		return Arrays.hashCode(this.apdu);
	}
}
