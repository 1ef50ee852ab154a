package com.galnevan.android.mtk.api.mtksmartcardio;

import com.galnevan.android.mtk.api.smartcardio.Card;
import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.api.smartcardio.CardNotPresentException;
import com.galnevan.android.mtk.api.smartcardio.CardTerminal;

/**
 * Reader known by name. It keeps at most one MTKCard and hands the same one back while it is still
 * valid.
 */
final class MTKTerminal extends CardTerminal {

  // the card that is connected
  MTKCard card = null;

  // String containing the name of the reader
  private String name = "N/A";

  // reader PCSC connection ID
  long cardId = 0;

    /**
     * Constructor.
     */
  MTKTerminal(String name) {
    this.name = name;
  }

    /**
     * Returns the name of the terminal
     */
  @Override
  public String getName() {
    return name;
  }

    /**
   * Establish a connection to the card using the specified protocol. The protocol parameter may be "*", "T=0" or "T=1". Returns a Card object on success.
   *
   * @param protocol protocol used to connect
   * @return Card
   */
  @Override
  public Card connect(String protocol) throws CardException {
      boolean reuse;
      // A valid card is reused for "*" or the same protocol, compared without case. A different
      // protocol throws instead of reconnecting.
      if(card != null && card.isValid()) {
          if(protocol.equalsIgnoreCase("*")
              || protocol.equalsIgnoreCase(card.getProtocol())) {
              // by our matching rules, this is definitely compatible
              reuse = true;
          } else {
              // not compatible, throw exception
              if (this.card != null && card.isValid() && (!protocol.equalsIgnoreCase(card.getProtocol()))) {
                  throw new CardException("Card is already connected to using a different protocol", -2146435057);
              } else {
                  reuse = false;
              }
          }
      } else {
          // no card object or invalid card object
          card = null;
          reuse = false;
      }
      if (reuse) {
          return card;
      } else {
          // The old reference is dropped first, so a failed connect leaves card null.
          card = null;
          try {
              card = new MTKCard(this, protocol);
          } catch (PCSCException e) {
              // Both codes are reported as CardNotPresentException, always carrying the first
              // code.
              if ((e.code == -2146435060) || (e.code == -2146434967)) {
                  throw new CardNotPresentException("No smart card in the reader slot", e, -2146435060);
              } else {
                  throw new CardException("MTKCard failed", e, e.code);
              }
          }
          return card;
      }
  }



    /**
     * Checks the status change of the PCSC connection
     */
  private int statusChange(long timeout, int currentState) throws CardException {
      int[] eventState;
      int[] curState = new int[1];
      int[] evState = new int[1];
      String[] readerArray = new String[1];
      long tmpTimeout = timeout;

      // a timeout of 0 waits without limit
      if (tmpTimeout == 0) tmpTimeout = -1;

      readerArray[0] = name;
      curState[0] = currentState;
      evState[0] = currentState;

      // make sure PCSC is initialized
      PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
      PCSC.validatePCSC(pcsc);
      try {
          eventState = pcsc.getStatusChange(tmpTimeout, curState, readerArray);
      } catch (PCSCException e) {
          // This code gives back the unchanged state, so callers see no change instead of an
          // error.
          if (e.code == -2146435062) {
              return currentState;
          } else if (e.code == -2146435049) {
              throw new CardException("Reader not available", e.code);
          } else {
              throw new CardException("getStatusChange", e, e.code);
          }
      }
      return eventState[0];
  }

    /**
   * Checks if a card is present in the reader.
   *
   * @return boolean
   */
  @Override
  public boolean isCardPresent() throws CardException {

      // One 1 ms poll from state 0. A state of 32 or more counts as a card being present.
      int currentState = 0;
      int eventState = statusChange(1, currentState);
      return (currentState != eventState) && (eventState >= 32);
  }

    /**
   * Waits for a card to be inserted into the reader. Returns true if a card is present. If timeout is 0, this method blocks until a card is present. If timeout is positive, this method returns false if no card is present after timeout milliseconds. Otherwise (if timeout is negative) this method throws an IllegalArgumentException.
   *
   * @return boolean
   */
  @Override
  public boolean waitForCardPresent(long timeout) throws CardException {
      if (timeout < 0) {
          throw new IllegalArgumentException("Negative timeout not allowed");
      }

      int currentState = 0;
      int eventState = statusChange(1, currentState);
      if (currentState != eventState) {
          if (eventState >= 32) {
              return true;
          }
      } else {
          return false;
      }
      long start = System.currentTimeMillis();
      long localTimeout = timeout;
      while (true) {
          if (localTimeout < 0) {
              return false;
          }
          // Each round waits for a move away from the state seen last. Getting the same state back
          // ends the wait with false.
          currentState = eventState;
          eventState = statusChange(localTimeout, currentState);
          if (eventState == currentState) {
              break;
          }
          if (eventState >= 32) {
              return true;
          }
          // A zero timeout keeps every round unbounded.
          if (timeout == 0) {
              localTimeout = timeout; // retry
          } else {
              long stop = System.currentTimeMillis();
              localTimeout = timeout - (stop - start);
              if (localTimeout == 0) {
                  localTimeout = -1; // destined to fail next iteration unless equal state
              }
          }
      }
      return false;
  }

    /**
   * Waits for a card to be removed from the reader. Returns true if no card is present. If timeout is 0, this method blocks until no card is present. If timeout is positive, this method returns false if a card is still present after timeout milliseconds. Otherwise (if timeout is negative) this method throws an IllegalArgumentException.
   *
   * @return boolean
   */
  @Override
  public boolean waitForCardAbsent(long timeout) throws CardException {
      if (timeout < 0) {
          throw new IllegalArgumentException("Negative timeout not allowed");
      }

      int currentState = 0;
      // Unlike waitForCardPresent, this first poll passes 0, which statusChange turns into a wait
      // without limit.
      int eventState = statusChange(0, currentState);
      if (eventState != currentState) {
          // Before the loop, absent means a state above 4 and below 32. Inside the loop, any state
          // below 32 counts.
          if (eventState < 32 && eventState > 4) {
              return true;
          }
      } else {
          return false;
      }
      long start = System.currentTimeMillis();
      long localTimeout = timeout;
      while (true) {
          if(localTimeout < 0) {
              return false;
          }
          currentState = eventState;
          eventState = statusChange(localTimeout, currentState);
          if (eventState == currentState) {
              break;
          }
          if (eventState < 32) {
              return true;
          }
          if (timeout == 0) {
              localTimeout = timeout; // retry
          } else {
              long stop = System.currentTimeMillis();
              localTimeout = timeout - (stop - start);
              if (localTimeout == 0) {
                  localTimeout = -1; // destined to fail next iteration unless equal state
              }
          }
      }
      return false;
  }
}
