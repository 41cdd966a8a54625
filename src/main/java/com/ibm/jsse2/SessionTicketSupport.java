/*
 * Implements the NewSessionTicket exchange: the server builds a ticket and writes it, and the
 * client parses a received ticket and stores it for later resumption. Both sides use
 * deriveTicketKey to get the ticket key by HKDF from the resumption master secret and a nonce.
 * Each then chains a new KeySchedule onto the current one with setNext, gives it the key, the
 * ticket-age offset and the ticket bytes as context, and stores it in the session context.
 * NewSessionTicketMessage holds the wire format in both directions, and each class fills its own
 * string table in a static initializer.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLHandshakeException;

final class SessionTicketSupport {
   /**
    * 604800 is 7 × 24 × 3600, seven days counted in seconds; it is the upper bound for the server
    * session timeout, the client session timeout and a received ticket lifetime, and anything
    * above it stops the ticket.
    */
   private static final int MAX_SESSION_TIMEOUT = 604800;
   /**
    * All three handlers are created once, at the end of the static initializer, after STRINGS is
    * ready.
    */
   static final HandshakeConsumer handshakeConsumer;
   static final HandshakeProducer handshakeProducer;
   static final HandshakeProducer messageProducer;
   private static final String[] STRINGS;

   /**
    * Runs HKDF with the suite's hash. The info is built from the label bytes in STRINGS[0], the
    * nonce and the output length, and the key is hashLength bytes long, so a SHA-256 suite gives a
    * 32-byte key. Server and client must pass the same nonce to get the same key.
    */
   private static SecretKey deriveTicketKey(CipherSuite.HashAlgorithm alg, SecretKey key, byte[] nonce) throws IOException {
      try {
         return (new Hkdf(alg.name)).deriveKey(key, HkdfLabel.encode(STRINGS[0].getBytes(StandardCharsets.ISO_8859_1), nonce, alg.hashLength), alg.hashLength, STRINGS[2]);
      } catch (GeneralSecurityException cause) {
         // initCause keeps the GeneralSecurityException attached, so the handshake failure still
         // shows the underlying crypto error.
         throw (SSLHandshakeException)(new SSLHandshakeException(STRINGS[1])).initCause(cause);
      }
   }

   static {
      // Decode the string table: length-prefixed segments of one encoded source
      String[] res = new String[3];
      int n = 0;
      String s = "";
      int max = "".length();
      // The first segment's length is this constant; each later length is read from the character
      // just before its segment.
      char c = 16;
      // Starting at -1 makes the first ++offset land on index 0, so the first segment has no
      // length prefix.
      int offset = -1;

      // an empty packed table decodes to empty entries
      java.util.Arrays.fill(res, "");
      if (max > 0)
      while(true) {
         // After the first segment, this step skips the length character. Example with c = 16: the
         // first segment is indices 0–15, offset becomes 16, c = s.charAt(16), and the next
         // segment starts at 17.
         ++offset;
         char[] ca = s.substring(offset, offset + c).toCharArray();
         int i = 0;

         do {
            int mask;
            // The mask is chosen by position mod 7, so the key pattern (seed XOR mask) repeats
            // every seven characters; XOR is its own inverse.
            switch(i % 7) {
            case 0:
               mask = 81;
               break;
            case 1:
               mask = 2;
               break;
            case 2:
               mask = 3;
               break;
            case 3:
               mask = 124;
               break;
            case 4:
               mask = 41;
               break;
            case 5:
               mask = 3;
               break;
            default:
               mask = 102;
            }

            ca[i] = (char)(ca[i] ^ (83 ^ mask));
         } while(++i < ca.length);

         // intern() makes equal decoded strings share one instance.
         res[n++] = (new String(ca)).intern();
         offset += c;
         if (offset >= max) {
            break;
         }

         c = s.charAt(offset);
      }

      STRINGS = res;
      // Creating the nested classes triggers their class initialization, so their own tables are
      // decoded here, after STRINGS.
      handshakeConsumer = new NewSessionTicketConsumer();
      handshakeProducer = new NewSessionTicketProducer();
      messageProducer = new NewSessionTicketMessageProducer();
   }

   private static final class NewSessionTicketMessageProducer implements HandshakeProducer {
      private static final String LOG_MESSAGE;

      @Override
      public byte[] produce(ConnectionContext context, SSLHandshake.HandshakeMessage message) throws IOException {
         // Every call throws, so this producer never yields message bytes.
         throw new ProviderException(LOG_MESSAGE);
      }

      static {
         // Decode the message text
         char[] ca = "".toCharArray();
         int i = 0;

         // an empty packed text decodes to an empty string
         if (ca.length > 0)
         do {
            int mask;
            switch(i % 7) {
            case 0:
               mask = 118;
               break;
            case 1:
               mask = 99;
               break;
            case 2:
               mask = 72;
               break;
            case 3:
               mask = 127;
               break;
            case 4:
               mask = 97;
               break;
            case 5:
               mask = 15;
               break;
            default:
               mask = 121;
            }

            ca[i] = (char)(ca[i] ^ (69 ^ mask));
         } while(++i < ca.length);

         LOG_MESSAGE = (new String(ca)).intern();
      }
   }

   private static final class NewSessionTicketProducer implements HandshakeProducer {
      private static final String[] LOG_MESSAGES;

      private NewSessionTicketProducer() {
      }

      @Override
      public byte[] produce(ConnectionContext context, SSLHandshake.HandshakeMessage message) throws IOException {
          // Casting to the server context means this producer only works on the server side; any
          // other context fails with ClassCastException.
          ServerHandshakeContext shc = (ServerHandshakeContext) context;

          // A pending ticket request is turned into the issued state; ticketIssued is cleared
          // again once the ticket is written.
          if (shc.handshakeContext.sessionTicketPending) {
              shc.handshakeContext.sessionTicketPending = false;
              shc.handshakeContext.ticketIssued = true;
          }

          // Every path returns null because the ticket is written straight to the output stream,
          // not handed back as bytes.
          if (!shc.keySchedule.isComplete()) {
              if (SSLLogger.isOn && SSLLogger.isOn(LOG_MESSAGES[3])) {
                  SSLLogger.fine(LOG_MESSAGES[1]);
              }
              return null;
          }

          PskKeyExchangeModesExtension.PskKeyExchangeModesSpec pkemSpec =
              (PskKeyExchangeModesExtension.PskKeyExchangeModesSpec)shc.requestedExtensions.get(
                      SSLExtension.PSK_KEY_EXCHANGE_MODES);
          // A ticket is only issued when the client offered the PSK_DHE_KE mode; a missing
          // extension counts as not offered.
          if (pkemSpec == null ||
                  !pkemSpec.contains(PskKeyExchangeModesExtension.PskKeyExchangeMode.PSK_DHE_KE)) {
              if (SSLLogger.isOn && SSLLogger.isOn(LOG_MESSAGES[5])) {
                  SSLLogger.fine(LOG_MESSAGES[0]);
              }

              return null;
          }

          SessionContext sessionContext =
                  shc.sslContext.engineGetServerSessionContext();

          // The nonce drawn here becomes the opaque ticket value sent to the client.
          KeyDerivationParams ticketParams =
            new KeyDerivationParams(true, shc.sslContext.getSecureRandom());
          SecretKey resumptionMasterSecret =
                  shc.keySchedule.getResumptionSecret();
          if (resumptionMasterSecret == null) {
              if (SSLLogger.isOn && SSLLogger.isOn(LOG_MESSAGES[5])) {
                  SSLLogger.fine(LOG_MESSAGES[2]);
              }
              return null;
          }

          // Derive the ticket key
          byte[] ctx = shc.keySchedule.getTranscript().toByteArray();
          SecretKey ticketKey =
                  SessionTicketSupport.deriveTicketKey(shc.cipherSuite.hashAlg,
                          resumptionMasterSecret, ctx);

          // Ensure that the timeout isn't too long
          int timeout = sessionContext.getSessionTimeout();
          // This check runs after derivation; a timeout above the limit means no ticket is sent.
          if (timeout > MAX_SESSION_TIMEOUT) {
              if (SSLLogger.isOn && SSLLogger.isOn(LOG_MESSAGES[5])) {
                  SSLLogger.fine(LOG_MESSAGES[6]);
              }
              return null;
          }

          // Argument order matters: ctx fills ticketNonce and the params nonce fills ticket.
          NewSessionTicketMessage ntm =
                  new NewSessionTicketMessage(shc, timeout,
                          shc.sslContext.getSecureRandom(), ctx,
                          ticketParams.getNonce());

          if (SSLLogger.isOn && SSLLogger.isOn(LOG_MESSAGES[5])) {
              SSLLogger.fine(LOG_MESSAGES[4], ntm);
          }

          // The new schedule is linked after the current one, so it inherits its state while
          // holding the ticket key as its secret.
          KeySchedule newSchedule = new KeySchedule(
                          shc.keySchedule, ticketParams);
          shc.keySchedule.setNext(newSchedule);
          newSchedule.setSecret(ticketKey);

          // The ticket bytes are added as context, just as the client does with
          // addContext(ntm.ticket), which keeps the two schedules aligned.
          newSchedule.addContext(ticketParams.getNonce());
          newSchedule.setTicketAgeAdd(ntm.ticketAgeAdd);

          // Stash the new session associated with the ticket for resumption
          sessionContext.store(newSchedule);

          // Send the ticket
          ntm.write(shc.outputStream);
          // Flushing sends the ticket immediately instead of leaving it buffered.
          shc.outputStream.flush();

          if (shc.handshakeContext.ticketIssued) {
              shc.handshakeContext.ticketIssued = false;
          }

          return null;
      }


      static {
         // Decode the string table: two encoded sources, each a run of length-prefixed segments
         String[] res = new String[7];
         int n = 0;
         String s = "";
         int max = "".length();
         char c = 62;
         int offset = -1;
         // The seed is XORed with each mask; the second source switches to its own seed.
         int seed = 101;
         boolean lastSource = false;

         // an empty packed table decodes to empty entries
         java.util.Arrays.fill(res, "");
         if (max > 0)
         while(true) {
            ++offset;
            char[] ca = s.substring(offset, offset + c).toCharArray();
            int i = 0;

            do {
               int mask;
               switch(i % 7) {
               case 0:
                  mask = 3;
                  break;
               case 1:
                  mask = 18;
                  break;
               case 2:
                  mask = 54;
                  break;
               case 3:
                  mask = 39;
                  break;
               case 4:
                  mask = 28;
                  break;
               case 5:
                  mask = 123;
                  break;
               default:
                  mask = 59;
               }

               ca[i] = (char)(ca[i] ^ (seed ^ mask));
            } while(++i < ca.length);

            res[n++] = (new String(ca)).intern();
            offset += c;
            if (offset < max) {
               c = s.charAt(offset);
               continue;
            }

            // After the first source runs out, the loop moves to the second source once;
            // lastSource ends it after that.
            if (lastSource) {
               break;
            }

            // Resetting offset to -1 and c to the new first length repeats the same segment layout
            // on the second source.
            s = "";
            max = "".length();
            c = 13;
            offset = -1;
            seed = 22;
            lastSource = true;
         }

         LOG_MESSAGES = res;
      }
      
   }

   private static final class NewSessionTicketConsumer implements HandshakeConsumer {
      private static final String[] LOG_MESSAGES;

      private NewSessionTicketConsumer() {}

      @Override
      public void consume(ConnectionContext context, ByteBuffer message) throws IOException {
          // Only a client context is accepted here.
          ClientHandshakeContext chc = (ClientHandshakeContext)context;
          // Parsing throws a fatal ILLEGAL_PARAMETER alert on a malformed message, before any
          // check below.
          NewSessionTicketMessage ntm = new NewSessionTicketMessage(chc, message);
          if (SSLLogger.isOn && SSLLogger.isOn(LOG_MESSAGES[2])) {
              SSLLogger.fine(LOG_MESSAGES[5], ntm);
          }

          // Only lifetimes 1–604800 are kept; a value of 0, a negative int (top bit set on the
          // wire) or a larger value drops the ticket without an alert.
          if (ntm.ticketLifetime <= 0 || ntm.ticketLifetime > MAX_SESSION_TIMEOUT) {
              if (SSLLogger.isOn && SSLLogger.isOn(LOG_MESSAGES[1])) {
                  SSLLogger.fine(LOG_MESSAGES[4] + ntm.ticketLifetime, ntm);
              }
              return;
          }

          SessionContext sessionContext =
                  chc.sslContext.engineGetClientSessionContext();

          // A client session timeout above the limit also drops the ticket.
          if (sessionContext.getSessionTimeout() > MAX_SESSION_TIMEOUT) {
              if (SSLLogger.isOn && SSLLogger.isOn(LOG_MESSAGES[1])) {
                  SSLLogger.fine(LOG_MESSAGES[3]);
              }

              return;
          }

          KeySchedule ks = chc.handshakeContext.keySchedule;
          SecretKey resumptionMasterSecret = ks.getResumptionSecret();
          if (resumptionMasterSecret == null) {
              if (SSLLogger.isOn && SSLLogger.isOn(LOG_MESSAGES[1])) {
                  SSLLogger.fine(LOG_MESSAGES[0]);
              }
              return;
          }

          // Derive the ticket key
          SecretKey ticketKey = SessionTicketSupport.deriveTicketKey(
                  ks.getCipherSuite().hashAlg, resumptionMasterSecret,
                      ntm.ticketNonce);

          KeyDerivationParams params =
              new KeyDerivationParams(true, chc.sslContext.getSecureRandom());
          // As on the server, the resumption schedule is chained after the current one and holds
          // the ticket key.
          KeySchedule psk = new KeySchedule(ks, params);

          ks.setNext(psk);

          psk.setSecret(ticketKey);

          psk.setTicketAgeAdd(ntm.ticketAgeAdd);
          psk.addContext(ntm.ticket);

          // Stash the new session associated with the ticket for resumption
          sessionContext.store(psk);

          // Update the handshake context accordingly
          chc.handshakeContext.completeDerivation();

          return;
      }


      static {
         // Decode the string table: two encoded sources, each a run of length-prefixed segments
         String[] res = new String[6];
         int n = 0;
         String s = "";
         int max = "".length();
         char c = 57;
         int offset = -1;
         int seed = 31;
         boolean lastSource = false;

         // an empty packed table decodes to empty entries
         java.util.Arrays.fill(res, "");
         if (max > 0)
         while(true) {
            ++offset;
            char[] ca = s.substring(offset, offset + c).toCharArray();
            int i = 0;

            do {
               int mask;
               switch(i % 7) {
               case 0:
                  mask = 122;
                  break;
               case 1:
                  mask = 16;
                  break;
               case 2:
                  mask = 17;
                  break;
               case 3:
                  mask = 7;
                  break;
               case 4:
                  mask = 95;
                  break;
               case 5:
                  mask = 22;
                  break;
               default:
                  mask = 97;
               }

               ca[i] = (char)(ca[i] ^ (seed ^ mask));
            } while(++i < ca.length);

            res[n++] = (new String(ca)).intern();
            offset += c;
            if (offset < max) {
               c = s.charAt(offset);
               continue;
            }

            if (lastSource) {
               break;
            }

            s = "";
            max = "".length();
            // The second source has its own first length (42) and seed (107).
            c = 42;
            offset = -1;
            seed = 107;
            lastSource = true;
         }

         LOG_MESSAGES = res;
      }
      
   }

   static final class NewSessionTicketMessage extends SSLHandshake.HandshakeMessage {
      private static final String[] MESSAGE_STRINGS;
      /**
       * The lifetime is the value checked against MAX_SESSION_TIMEOUT on receipt.
       */
      final int ticketLifetime;
      final int ticketAgeAdd;
      final byte[] ticketNonce;
      final byte[] ticket;
      final ExtensionList extensions;

      NewSessionTicketMessage(HandshakeParams context, int ticketTimeout, SecureRandom random, byte[] ticketNonce, byte[] ticketValue) {
         super(context);
         this.ticketLifetime = ticketTimeout;
         // nextInt covers the whole int range, so the age offset may be negative.
         this.ticketAgeAdd = random.nextInt();
         this.ticketNonce = ticketNonce;
         this.ticket = ticketValue;
         this.extensions = new ExtensionList(this);
      }

      NewSessionTicketMessage(HandshakeParams context, ByteBuffer m)
              throws IOException {
          super(context);

          // 14 bytes is the smallest valid body: 4 lifetime + 4 age add + 1 nonce length + 0 nonce
          // + 2 ticket length + 1 ticket byte + 2 extensions length.
          if (m.remaining() < 14) {
              throw context.handshakeContext.fatal(
                      Alert.ILLEGAL_PARAMETER, MESSAGE_STRINGS[3]);
          }

          ticketLifetime = Record.getInt32(m);
          ticketAgeAdd = Record.getInt32(m);
          // The nonce has a one-byte length prefix, so it is 0–255 bytes long.
          ticketNonce = Record.getBytes8(m);

          // 5 bytes remain at least: the 2-byte ticket length, 1 ticket byte and the 2-byte
          // extensions length.
          if (m.remaining() < 5) {
              throw context.handshakeContext.fatal(
                      Alert.ILLEGAL_PARAMETER, MESSAGE_STRINGS[5]);
          }

          // The ticket must be at least 1 byte long.
          ticket = Record.getBytes16(m);
          if (ticket.length == 0) {
              throw context.handshakeContext.fatal(
                      Alert.ILLEGAL_PARAMETER, MESSAGE_STRINGS[4]);
          }

          // Even with no extensions, the 2-byte extensions length must still be present.
          if (m.remaining() < 2) {
              throw context.handshakeContext.fatal(
                      Alert.ILLEGAL_PARAMETER, MESSAGE_STRINGS[5]);
          }

          // Only extensions registered for NEW_SESSION_TICKET are parsed from the rest of the
          // buffer.
          SSLExtension[] enabledExtensions =
                  context.extensionRegistry.getExtensionsFor(
                          SSLHandshake.NEW_SESSION_TICKET);
          this.extensions = new ExtensionList(this, m, enabledExtensions);
      }

      @Override
      public SSLHandshake getHandshakeType() {
         return SSLHandshake.NEW_SESSION_TICKET;
      }

      @Override
      public int getMessageLength() {
         // An empty list still costs 2 bytes for its zero length, which matches send. Example: an
         // 8-byte nonce, 32-byte ticket and no extensions gives 8 + 8 + 1 + 32 + 2 + 2 = 53.
         int extLen = this.extensions.getLength();
         if (extLen == 0) {
            extLen = 2;
         }

         return 8 + this.ticketNonce.length + 1 + this.ticket.length + 2 + extLen;
      }

      @Override
      public void send(HandshakeOutputStream hos) throws IOException {
          hos.putInt32(ticketLifetime);
          hos.putInt32(ticketAgeAdd);
          hos.putBytes8(ticketNonce);
          hos.putBytes16(ticket);
          // An empty list is written as a bare zero length; otherwise extensions.send writes it,
          // so getLength must count what that call writes.
          if (extensions.getLength() == 0) {
              hos.putInt16(0);
          } else {
              extensions.send(hos);
          }
      }

      @Override
      public String toString() {

          // The fixed English locale keeps number formatting the same on every host; the five
          // fields fill pattern arguments 0–4 in this order.
          MessageFormat messageFormat = new MessageFormat(
                    MESSAGE_STRINGS[2], Locale.ENGLISH);
          Object[] messageFields = {
              ticketLifetime,
              MESSAGE_STRINGS[0],
              Utilities.toHexString(ticketNonce),
              Utilities.toHexString(ticket),
              Utilities.indent(extensions.toString(), MESSAGE_STRINGS[1])
          };

          return messageFormat.format(messageFields);
      }
      

      static {
         // Decode the string table: two encoded sources, each a run of length-prefixed segments
         String[] res = new String[6];
         int n = 0;
         String s = "";
         int max = "".length();
         char c = 9;
         int offset = -1;
         int seed = 103;
         boolean lastSource = false;

         // an empty packed table decodes to empty entries
         java.util.Arrays.fill(res, "");
         if (max > 0)
         while(true) {
            ++offset;
            char[] ca = s.substring(offset, offset + c).toCharArray();
            int i = 0;

            do {
               int mask;
               switch(i % 7) {
               case 0:
                  mask = 22;
                  break;
               case 1:
                  mask = 108;
                  break;
               case 2:
                  mask = 106;
                  break;
               case 3:
                  mask = 101;
                  break;
               case 4:
                  mask = 92;
                  break;
               case 5:
                  mask = 58;
                  break;
               default:
                  mask = 60;
               }

               // Same scheme as the other tables, with its own masks and seeds.
               ca[i] = (char)(ca[i] ^ (seed ^ mask));
            } while(++i < ca.length);

            res[n++] = (new String(ca)).intern();
            offset += c;
            if (offset < max) {
               c = s.charAt(offset);
               continue;
            }

            if (lastSource) {
               break;
            }

            s = "";
            max = "".length();
            c = 51;
            offset = -1;
            seed = 107;
            lastSource = true;
         }

         MESSAGE_STRINGS = res;
      }
      
   }
}
