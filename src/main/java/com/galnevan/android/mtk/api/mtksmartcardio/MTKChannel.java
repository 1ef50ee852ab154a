package com.galnevan.android.mtk.api.mtksmartcardio;

import com.galnevan.android.mtk.api.smartcardio.Card;
import com.galnevan.android.mtk.api.smartcardio.CardChannel;
import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.api.smartcardio.CommandAPDU;
import com.galnevan.android.mtk.api.smartcardio.ResponseAPDU;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Logical channel on an MTKCard. Before each send, the channel number is written into an ISO CLA
 * byte, and MANAGE CHANNEL commands are refused.
 */
final class MTKChannel extends CardChannel {


    // the shared empty byte array instance
    private static final byte[] B0 = new byte[0];

    // the card this channel is opened to
    private MTKCard card;

    // the logical channel number
    private int channel;

    private final boolean t1StripLe;

    private final boolean t1GetResponse;

    private final boolean t0GetResponse;

    /*
     * True if the channel has been opened, i.e. not closed. Note that for the basic logical channel, it is always open
     */
    private boolean isOpen = true;

    /**
     * Constructor.
     *
     * @param card
     * @param channel
     */
    MTKChannel(final MTKCard card, final int channel) {
      this.card = card;
      this.channel = channel;
      this.t1StripLe = false;
      this.t1GetResponse = false;
      this.t0GetResponse = false;
    }

  @Override
  public Card getCard() {
    return card;
  }

    /**
     * Returns the channel number
     */
  @Override
  public int getChannelNumber() {
    return channel;
  }

    /**
   * Sends the APDU via this channel to the card. MANAGE CHANNEL commands are rejected.
   *
   * @param command
   * @return ResponseAPDU
   */
  @Override
  public ResponseAPDU transmit(final CommandAPDU command) throws CardException {

      if (!isOpen) {
          throw new CardException("Channel not opened!");
      }
      byte[] response = doTransmit(command.getBytes());
      return new ResponseAPDU(response);
  }

    /**
   * Sends the APDU in command via this channel to the card and puts the response into response.
   * MANAGE CHANNEL commands are rejected.
   *
   * @param command
   * @param response
   * @return int number of bytes written to response
   */
  @Override
  public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {

      if (!isOpen) {
          throw new CardException("Channel not opened!");
      }
      if (!card.isValid()) {
          throw new CardException("Channel is closed");
      }
      // Consumes all remaining bytes of command and advances its position. The response buffer
      // must have room for the whole reply or put throws BufferOverflowException.
      byte[] cAPDU = new byte[command.remaining()];
      command.get(cAPDU);
      byte[] rAPDU = doTransmit(cAPDU);
      response.put(rAPDU);
      return rAPDU.length;
  }

  @Override
  public void close() throws CardException {
      // The basic channel cannot be closed. Closing an already closed channel does nothing.
      if (channel == 0) {
          throw new CardException("Cannot close basic default logical channel");
      }
      if (!isOpen) {
          return;
      }

      // MANAGE CHANNEL close: CLA 00, INS 70, P1 80, P2 the channel number. setChannel then adds
      // the channel bits to CLA.
      byte[] cAPDU = new byte[4];

      cAPDU[1] = (byte)0x70;  // INS
      cAPDU[2] = (byte)0x80; // P1
      cAPDU[3] = (byte)channel;
      setChannel(cAPDU);

        // make sure PCSC is initialized
        PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
        PCSC.validatePCSC(pcsc);
        if (pcsc == null) {
            throw new CardException("MTKTerminals not properly initialized / service handler object is null");
        }
        try {
            byte[] rAPDU = pcsc.transmit(card.cardId, cAPDU);
            int len = rAPDU.length;
            if (len < 2) {
               throw new CardException("Failed to close channel - invalid card response length");
            }
            byte SW1 = rAPDU[len - 2];
            byte SW2 = rAPDU[len - 1];
            if (SW1 != (byte)0x90 || SW2 != 0) {
                throw new CardException(String.format("Failed to close channe. Card responded with SW%02x%02x", SW1, SW2));
            }
        } catch (PCSCException e) {
            throw new CardException("Could not close channel", e, e.code);
        } finally {
            // The channel counts as closed even when the exchange fails or the card refuses, so
            // close is not retried.
            isOpen = false;
        }
    }

    /**
     * Sanity check the command APDU
     */
    private static void checkManageChannel(byte[] command) {
        if (command.length < 4) {
            throw new IllegalArgumentException("Command APDU must be at least 4 bytes long");
        }
        // Only ISO classes (CLA top bit clear) are checked. A proprietary CLA with INS 70 passes.
        if (command[0] >= 0 && command[1] == 0x70) {
            throw new IllegalArgumentException("Manage channel command not allowed, use openLogicalChannel()");
        }
    }

    /**
     * Concatenate the first array with the first secondLength bytes of the second array.
     */
    private byte[] concat(byte[] first, byte[] second, int secondLength) {
        int firstLength = first.length;
        // the second array is returned as is when nothing precedes it and it is used whole
        if ((firstLength != 0) || (secondLength != second.length)) {
            // For example, 3 bytes of first and secondLength 4 give a 7-byte array.
            byte[] res = new byte[firstLength + secondLength];
            System.arraycopy(first, 0, res, 0, firstLength);
            System.arraycopy(second, 0, res, firstLength, secondLength);
            second = res;
        }
        return second;
    }

    /**
     * Internal transmit method. Returns the unwrapped response or throws an Exception.
     */
    private byte[] doTransmit(byte[] command) throws CardException {
        // make sure PCSC is initialized
        PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
        PCSC.validatePCSC(pcsc);
        try {
            // setChannel rewrites CLA in the array it is given, so the passed-in bytes change.
            checkManageChannel(command);
            setChannel(command);
            // length is the counted APDU size used to locate Le. Only the first length bytes of
            // command are sent.
            int length = command.length;

            // split up in cases based on protocol (not t=cl)
            boolean t0 = card.protocol == 1;
            boolean t1 = card.protocol == 2;

            // remove extended Le from command for t=0 if needed
            if (t0 && length >=7 && command[4] == 0) {
                throw new CardException("Extended length forms not supported for T=0");
            }
            if (t0 && length >=7) {
                int lc = command[4] & 0xff;
                if (lc != 0) {
                    if (length == 6 + lc) { // Le is extended
                        length--;
                    }
                } else {
                    if (length == 2 + 7 + (((command[5] & 0xff) << 8) | (command[6] & 0xff))) {
                        length -= 2; // in this case there were two length bytes, strip them
                    }
                }
            }

            boolean getresponse = false;

            int k = 0;
            byte[] result = B0; // Will make it to the first vector of data.

            // exchange APDU, possibly requesting multiple response parts
            byte[] response;
            int responseLength;

            while(true) {
                k++;
                // At most 31 exchanges per command before giving up.
                if(k >= 32) {
                    throw new CardException("Could not obtain response");
                }

                response = pcsc.transmit(card.cardId, Arrays.copyOf(command, length));

                responseLength = response.length;
                if ((getresponse == false) || (responseLength < 2)) {
                    break;
                }

                // 6C xx means the card wants Le = xx. The same command is resent with that Le in
                // the last counted byte.
                if ((responseLength == 2) && (response[0] == 0x6c)) {
                    command[length - 1] = response[1];
                    continue;
                }

                byte SW1 = response[responseLength - 2];
                // 61 xx means xx more bytes are waiting. The data received so far is kept and a
                // GET RESPONSE follows.
                if (SW1 == 0x61) {

                    if (responseLength > 2) {
                        result = concat(result, response, responseLength - 2); // Append all but the status bytes to the result.
                    }

                    command[1] = (byte)0xC0; // GET RESPONSE instruction code
                    command[2] = (byte)0x00; // P1
                    command[3] = (byte)0x00; // P2
                    // Le of the GET RESPONSE is the byte count the card gave in SW2.
                    command[4] = response[responseLength - 1];

                    // reset the length to 5 bytes since we're now sending a get response.
                    length = 5;

                    continue;
                }

                break;
            }

            // Any accumulated data is put in front of the last reply. With nothing accumulated,
            // the last reply is returned as it is.
            response = concat(result, response, responseLength);

            return response;

        } catch (PCSCException e) {
            throw new CardException(e, e.code);
        }
    }

    /**
     * Set Channel.
     *
     * @param command
     */
    private void setChannel(byte[] command) {
        // cla is signed: 0x80 to 0xFF come out negative, so only ISO classes are rewritten.
        int cla = command[0];
        // Test Secure messaging bit in CLA byte
        boolean sm = (cla >= 0) && ((cla & 0xE0) == 0x20);
        // Test for ISO class
        if ((cla >= 0) && (!sm)) {
            if (channel <= 3) { // logical channels 0 .. 3
                // Channels 0 to 3 go in the two low bits, and mask 0xbc keeps the rest. For
                // example, CLA 00 on channel 2 becomes 02.
                command[0] = (byte)((command[0] & 0xbc) | channel);
            } else if (channel <= 19) { // logical channels 4 .. 19
                // Channels 4 to 19 set bit 6 and put channel-4 in the low four bits. For example,
                // channel 5 gives 41.
                command[0] = (byte)((command[0] & 0xb0) | 0x40 | (channel-4));
            } else {
                throw new RuntimeException("Unsupported channel number: " + channel);
            }
        }
      }
  }
