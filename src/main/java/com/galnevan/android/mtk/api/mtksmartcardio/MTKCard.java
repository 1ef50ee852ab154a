package com.galnevan.android.mtk.api.mtksmartcardio;

import com.galnevan.android.mtk.PBLog;
import com.galnevan.android.mtk.api.smartcardio.ATR;
import com.galnevan.android.mtk.api.smartcardio.Card;
import com.galnevan.android.mtk.api.smartcardio.CardChannel;
import com.galnevan.android.mtk.api.smartcardio.CardException;

/**
 * Card opened through the static factory default PCSC. Every operation fetches and validates that
 * instance, so nothing works before MTKTerminals.initialize has run.
 */
final class MTKCard extends Card {

  // reference to the terminal we are associated with
  MTKTerminal terminal;

  // PCSC connectivity
  long cardId;

  // active protocol (T=0 or T=1)
  protected int protocol;

  // protocol as String
  private String protocolString = "";

  // The ATR
  private ATR atr;

  // the default channel
  private MTKChannel defaultChannel;

    /**
     * Constructor. Opens a connection
     */
  MTKCard(final MTKTerminal terminal, final String protocol) throws PCSCException, CardException {
    this.terminal = terminal;
    // One-element in/out array. It carries the requested protocol mask into connect and holds the
    // negotiated protocol afterwards: 1 is T=0, 2 is T=1, 3 accepts either.
    int[] protocols = new int[1];
    if (protocol.equals("T=0")) {
        protocols[0] = 1;
    } else if (protocol.equals("T=1")) {
        protocols[0] = 2;
    } else if (protocol.equals("*")) {
        protocols[0] = 3;
    } else if (protocol.equals("T=CL")) {
        // T=CL is rejected with the same code as any unknown protocol string.
        throw new PCSCException(-2146435068);
    } else {
        throw new PCSCException(-2146435068);
    }

    // make sure PCSC is initialized
    PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
    PCSC.validatePCSC(pcsc);

    // connect
    cardId = pcsc.connect(terminal.getName(), 2, protocols);
    // Only 1 and 2 are mapped. Any other negotiated value leaves protocol at 0 and protocolString
    // empty, and MTKChannel then treats the card as neither T=0 nor T=1.
    if (protocols[0] == 1) {
        this.protocolString = "T=0";
        this.protocol = 1;
    } else if (protocols[0] == 2) {
        this.protocolString = "T=1";
        this.protocol = 2;
      }

    // The ATR is read once here and is not refreshed later.
    byte[] cardATR = pcsc.status(cardId);
    atr = new ATR(cardATR);

    // Channel 0 is the basic channel and is never closed.
    defaultChannel = new MTKChannel(this, 0);
  }

    /**
     * Returns the ATR
     */
  @Override
  public ATR getATR() {
    return atr;
  }

    /**
     * Returns the protocol String
     */
  @Override
  public String getProtocol() {
      return new String(protocolString);
  }

    /**
     * Returns the basic logical channel
     */
  @Override
  public CardChannel getBasicChannel() {
    return defaultChannel;
  }

    /**
   * Opens a new logical channel with the card via the MANAGE CHANNEL command.
   *
   * @return CardChannel
   */
  @Override
  public CardChannel openLogicalChannel() throws CardException {
      // make sure PCSC is initialized
      PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
      PCSC.validatePCSC(pcsc);


      int newChannel;

      // this assumes T=0 or T=1, not proprietary T=CL
      byte[] commandOpenChannel = new byte[5];
      // MANAGE CHANNEL open: CLA 00, INS 70, P1 00 and P2 00 let the card pick the number, and Le
      // 01 asks for the one byte that carries it.
      commandOpenChannel[0] = (byte) 0x00;
      commandOpenChannel[1] = (byte) 0x70;
      commandOpenChannel[2] = (byte) 0x00;
      commandOpenChannel[3] = (byte) 0x00;
      commandOpenChannel[4] = (byte) 0x01;

      byte[] response;
      try {
          response = pcsc.transmit(this.cardId, commandOpenChannel);
      } catch (PCSCException e) {
          throw new CardException("Manage channel failed", e, e.code);
      }

      int len = response.length;
      // A successful reply is exactly three bytes: the assigned channel number, then SW1 SW2.
      if ( response == null || len != 3 ) {
          throw new CardException(String.format("Illegal response length from card after manage channel", len));
      }

      byte SW1 = response[len - 2];
      byte SW2 = response[len - 1];
      if (SW1 != (byte) 0x90 || SW2 != 0) {
           throw new CardException(String.format("Card rejected manage channel SW=%02x%02x", SW1, SW2));
       }

      // A number above 19 is accepted here, but setChannel throws once the channel is used or
      // closed.
      newChannel = response[0];
      return new MTKChannel(this, newChannel);
  }

  /**
   * Obtain exclusive access to the card.
   *
   * @throws CardException
   */
  @Override
  public void beginExclusive() throws CardException {
      // make sure PCSC is initialized
      PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
      PCSC.validatePCSC(pcsc);

      try {
          // Each beginExclusive needs a matching endExclusive on the same card.
          pcsc.beginTransaction(this.cardId);
      } catch (PCSCException e) {
          throw new CardException("beginTransaction failed", e, e.code);
      }
  }

  /**
   * Release exclusive access to the card.
   *
   * @throws CardException
   */
  @Override
  public void endExclusive() throws CardException {
      // make sure PCSC is initialized
      PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
      PCSC.validatePCSC(pcsc);

        try {
            // Disposition 0 leaves the card as it is when the transaction is released.
            pcsc.endTransaction(this.cardId, 0);
        } catch (PCSCException e) {
            throw new CardException("endTransaction failed", e, e.code);
        }
  }

  /**
   * Transmit control command to terminal (reader)
   *
   * @param controlCode
   * @param command
   * @return byte[] response
   * @throws CardException
   */
  @Override
  public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
      // make sure PCSC is initialized
      PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
      PCSC.validatePCSC(pcsc);

      try {
          return pcsc.control(this.cardId, controlCode, command);
      } catch (PCSCException e) {
          throw new CardException("control failed", e, e.code);
      }
  }

  /**
   * Disconnects from the card
   *
   * @param reset
   * @throws CardException
   */
  @Override
  public void disconnect(boolean reset) throws CardException {
      // make sure PCSC is initialized
      PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
      PCSC.validatePCSC(pcsc);

      try {
          if (reset) {
              // Disposition 1 resets the card on disconnect and 0 leaves it as it is.
              pcsc.disconnect(this.cardId, 1);
          } else {
              pcsc.disconnect(this.cardId, 0);
          }
      } catch (PCSCException e) {
          throw new CardException("disconnect failed", e, e.code);
      }
  }

    /**
   * Check if the card is still valid, i.e. it may still be in the reader but have been reset.
   *
   * @return boolean
   */
  boolean isValid() {

      // Never throws. A missing PCSC or a failing status call both report the card as invalid, and
      // a status failure is only logged.
      boolean valid = false;
      PCSC pcsc;

      try {
          pcsc = MTKTerminals.getFactoryDefaultPcsc();
          PCSC.validatePCSC(pcsc);
      } catch (CardException e) {
          return valid;
      }

      try {
          pcsc.status(this.cardId);
          valid = true;
      } catch (PCSCException e) {
          PBLog.logD("MTKA API", "pcsc.status failed", e);
      }
      return valid;

  }
}
