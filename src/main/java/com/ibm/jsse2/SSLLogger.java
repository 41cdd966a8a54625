/*
 * Implements a debug logger for this TLS package. A system property read once during class
 * initialization decides whether logging is on, which tags count as enabled, and whether the
 * single LogWriter exists. Callers test isOn(tags) and then call severe through finest. Those
 * route through log(), which renders the arguments with MessageFormatter.formatObjects and passes
 * the text to LogWriter. LogWriter wraps it via MessageFormatter.formatEvent with category, level,
 * thread, time and caller location, then writes the bytes to System.out. Each nested class decodes
 * its own string table in a static initializer, and every text fragment, property name and pattern
 * is looked up in it by index.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.security.cert.Extension;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import sun.security.action.GetPropertyAction;

public final class SSLLogger {
   /**
    * Created only when the debug property is present and non-empty; while null, every log call
    * returns without output.
    */
   private static LogWriter logger;
   /**
    * Lower-cased copy of the debug property; null means no tag is enabled, and isTagEnabled
    * matches tags against it by substring.
    */
   private static String settings;
   /**
    * Public flag set when the debug property exists at all, even if empty; in that case logger
    * stays null, so isOn is true but nothing is written.
    */
   public static boolean isOn = false;
   /**
    * Chooses between the platform default charset and a named charset when LogWriter and
    * formatThrowable turn text into bytes.
    */
   private static boolean useDefaultCharset;
   /**
    * Filled by the static initializer below; all indexed lookups in this class read from it, so it
    * must be assigned before any other static code runs.
    */
   private static final String[] strings;

   /**
    * Prints a fixed block of usage lines from the table, then ends the whole JVM with status 0. It
    * is reached from the static initializer, so it stops the process while the class is still
    * loading.
    */
   private static void printHelpAndExit() {
      System.out.println();
      System.out.println(strings[32]);
      System.out.println(strings[33]);
      System.out.println();
      System.out.println(strings[9]);
      System.out.println(strings[5]);
      System.out.println(strings[4]);
      System.out.println();
      System.out.println(strings[21]);
      System.out.println(strings[19]);
      System.out.println(strings[15]);
      System.out.println(strings[29]);
      System.out.println(strings[1]);
      System.out.println(strings[12]);
      System.out.println(strings[10]);
      System.out.println(strings[14]);
      System.out.println(strings[17]);
      System.out.println(strings[28]);
      System.out.println(strings[6]);
      System.out.println(strings[7]);
      System.out.println();
      System.out.println(strings[35]);
      System.out.println(strings[24]);
      System.out.println(strings[26]);
      System.out.println();
      System.out.println(strings[22]);
      System.out.println(strings[27]);
      System.out.println(strings[0]);
      System.out.println();
      System.exit(0);
   }

   /**
    * Returns false when no settings were stored. Otherwise every piece that tags splits into must
    * pass isTagEnabled, so one disabled piece makes the whole check false.
    */
   public static boolean isOn(String tags) {
      if (settings == null) {
         return false;
      } else if (settings.isEmpty()) {
         return true;
      } else {
         for(String tag : tags.split("")) {
            tag = tag.trim();
            if (!isTagEnabled(tag)) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Lower-cases the tag with a fixed English locale so the result does not depend on the default
    * locale.
    */
   private static boolean isTagEnabled(String tag) {
      tag = tag.toLowerCase(Locale.ENGLISH);
      // If the settings hold either of two table entries, every tag is enabled without further
      // checks.
      if (!settings.contains(strings[16]) && !settings.contains(strings[31])) {
         int offset = settings.indexOf(strings[2]);
         // If one table entry occurs and a second occurs at or after it, every tag except three
         // excluded names is enabled. Otherwise the tag is enabled only when it occurs as a
         // substring of the settings.
         return offset != -1 && settings.indexOf(strings[11], offset) != -1 && !tag.equals(strings[8]) && !tag.equals(strings[23]) && !tag.equals(strings[18]) ? true : settings.contains(tag);
      } else {
         return true;
      }
   }

   public static void severe(String msg, Object... params) {
      log(Level.SEVERE, msg, params);
   }

   public static void warning(String msg, Object... params) {
      log(Level.WARNING, msg, params);
   }

   public static void info(String msg, Object... params) {
      log(Level.INFO, msg, params);
   }

   public static void fine(String msg, Object... params) {
      log(Level.FINE, msg, params);
   }

   public static void finer(String msg, Object... params) {
      log(Level.FINER, msg, params);
   }

   /**
    * The lowest-severity entry point passes Level.ALL; since LogWriter.isLoggable rejects only
    * Level.OFF, it is written like any other level.
    */
   public static void finest(String msg, Object... params) {
      log(Level.ALL, msg, params);
   }

   /**
    * Does nothing when no LogWriter was created.
    */
   private static void log(Level level, String msg, Object... params) {
      if (logger != null) {
         if (logger.isLoggable(level)) {
            // All parameters are merged into one string and passed as a single argument. Any
            // exception while formatting drops the whole message silently.
            if (params != null && params.length != 0) {
               try {
                  String logMsg = MessageFormatter.formatObjects(params);
                  logger.log(level, msg, logMsg);
               } catch (Exception ex) {
                  return;
               }
            } else {
               // A one-element array holding null makes formatEvent take its branch without
               // arguments, because that branch is chosen when the first parameter is null.
               logger.log(level, msg, new Object[]{null});
            }

         }
      }
   }

   /**
    * Package-level helper that renders arguments the same way log() does. On failure it returns a
    * table prefix followed by the exception message instead of throwing.
    */
   static String formatArgs(Object... params) {
      try {
         return MessageFormatter.formatObjects(params);
      } catch (Exception ex) {
         return strings[3] + ex.getMessage();
      }
   }

   static {
      // Sized for exactly 36 entries; each decoded segment fills the next slot in order.
      String[] decoded = new String[36];
      int count = 0;
      // Strings are stored as length-prefixed encrypted segments, split over two packed blocks
      String packed = "";
      int packedLength = "".length();
      int segmentLength = '\'';
      int offset = -1;
      int seed = 125;
      boolean lastBlock = false;

      // an empty packed table decodes to empty entries
      java.util.Arrays.fill(decoded, "");
      if (packedLength > 0)
      while(true) {
         // Segment layout: the first length comes from segmentLength's initial value, and every
         // later segment is preceded by one char holding its length. The pre-increment steps past
         // that length char, or from -1 to 0 for the first segment.
         ++offset;
         char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
         int index = 0;

         do {
            int mask;
            // The key cycles through seven values by position, so a char at index 9 uses the
            // case-2 value, the same as index 2. It is then combined with the block's seed.
            switch(index % 7) {
            case 0:
               mask = 74;
               break;
            case 1:
               mask = 105;
               break;
            case 2:
               mask = 84;
               break;
            case 3:
               mask = 116;
               break;
            case 4:
               mask = 46;
               break;
            case 5:
               mask = 101;
               break;
            default:
               mask = 121;
            }

            chars[index] = (char)(chars[index] ^ (seed ^ mask));
            ++index;
         } while(index < chars.length);

         decoded[count++] = (new String(chars)).intern();
         // After this addition, offset points at the length char of the next segment, if there is
         // one.
         offset += segmentLength;
         if (offset < packedLength) {
            segmentLength = packed.charAt(offset);
         } else if (lastBlock) {
            break;
         } else {
            // When the first block is used up, the loop restarts on the second block with its own
            // first length and seed. lastBlock makes the next exhaustion end the loop.
            packed = "";
            packedLength = "".length();
            segmentLength = 7;
            offset = -1;
            seed = 46;
            lastBlock = true;
         }
      }

      strings = decoded;
      // a property under an empty name can't be set: logging stays off
      String debugSetting = strings[20].isEmpty() ? null : GetPropertyAction.privilegedGetProperty(strings[20]);
      // A present property turns isOn on even when its value is empty.
      if (debugSetting != null) {
         isOn = true;
         if (!debugSetting.isEmpty()) {
            settings = debugSetting.toLowerCase(Locale.ENGLISH);
            // A setting equal to one specific table entry prints the usage text and exits instead
            // of enabling logging.
            if (settings.equals(strings[25])) {
               printHelpAndExit();
            }

            // The writer gets the original, not lower-cased, value; its constructor lower-cases it
            // itself when deciding on raw output.
            logger = new LogWriter(strings[30], debugSetting);
         } else {
            settings = null;
            logger = null;
         }
      } else {
         settings = null;
         logger = null;
         isOn = false;
      }

      // Reads a second system property and enables default-charset output when its value contains
      // a given table entry.
      useDefaultCharset = !strings[34].isEmpty() && System.getProperty(strings[34]).contains(strings[13]);
   }

   /**
    * Writes finished log events as bytes straight to System.out. Any failure while formatting or
    * writing is dropped, so logging never throws to its caller.
    */
   private static class LogWriter {
      private final String name;
      /**
       * True unless the settings contain a particular table entry. It selects the unindented event
       * formats and leaves argument text unindented.
       */
      private final boolean rawOutput;
      private static final String[] strings;

      LogWriter(String name, String settings) {
         this.name = name;
         this.rawOutput = !settings.toLowerCase(Locale.ENGLISH).contains(strings[1]);
      }

      public String getName() {
         return this.name;
      }

      /**
       * Every level except Level.OFF is accepted.
       */
      public boolean isLoggable(Level level) {
         return level != Level.OFF;
      }

      /**
       * Wraps the throwable in an array so formatEvent renders it through formatObjects. A null
       * throwable therefore yields an event without arguments.
       */
      public void log(Level level, String msg, Throwable thrown) {
         if (this.isLoggable(level)) {
            try {
               String event = MessageFormatter.formatEvent(this, level, msg, new Object[]{thrown});

               try {
                  // The default charset is used when useDefaultCharset is set. Otherwise the
                  // charset is named by a table entry, whose lookup can fail and be swallowed
                  // below.
                  if (SSLLogger.useDefaultCharset) {
                     System.out.write(event.getBytes());
                  } else {
                     System.out.write(event.getBytes(strings[0]));
                  }
               } catch (Exception writeException) {
                  // The write failure is returned unchanged and rethrown into the enclosing catch,
                  // where it is discarded along with formatting errors.
                  throw passThrough(writeException);
               }
            } catch (Exception ex) {
               return;
            }

         }
      }

      /**
       * Same path as the throwable overload but passes the caller's array through. SSLLogger.log
       * sends a single formatted string here, or an array holding one null.
       */
      public void log(Level level, String msg, Object... params) {
         if (this.isLoggable(level)) {
            try {
               String event = MessageFormatter.formatEvent(this, level, msg, params);

               try {
                  if (SSLLogger.useDefaultCharset) {
                     System.out.write(event.getBytes());
                  } else {
                     System.out.write(event.getBytes(strings[2]));
                  }
               } catch (Exception writeException) {
                  throw passThrough(writeException);
               }
            } catch (Exception ex) {
            }

         }
      }

      /**
       * Returns its argument unchanged so the call site can throw it.
       */
      private static Exception passThrough(Exception ex) {
         return ex;
      }

      static {
         // LogWriter's table of three entries, decoded from a single block with a fixed seed.
         String[] decoded = new String[3];
         int count = 0;
         // Strings are stored as length-prefixed encrypted segments
         String packed = "";
         int packedLength = "".length();
         int segmentLength = 5;
         int offset = -1;

         // an empty packed table decodes to empty entries
         java.util.Arrays.fill(decoded, "");
         if (packedLength > 0)
         while(true) {
            ++offset;
            char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
            int index = 0;

            do {
               int mask;
               switch(index % 7) {
               case 0:
                  mask = 46;
                  break;
               case 1:
                  mask = 23;
                  break;
               case 2:
                  mask = 61;
                  break;
               case 3:
                  mask = 80;
                  break;
               case 4:
                  mask = 8;
                  break;
               case 5:
                  mask = 80;
                  break;
               default:
                  mask = 30;
               }

               chars[index] = (char)(chars[index] ^ (68 ^ mask));
               ++index;
            } while(index < chars.length);

            decoded[count++] = (new String(chars)).intern();
            offset += segmentLength;
            // A single block: the loop stops as soon as the offset passes the end, with no second
            // block to switch to.
            if (offset >= packedLength) {
               break;
            }

            segmentLength = packed.charAt(offset);
         }

         strings = decoded;
      }
   }

   /**
    * Builds every text that reaches the output: event lines, caller location, and renderings of
    * throwables, certificates, byte data and map entries. All patterns are compiled once in its
    * static initializer.
    */
   private static class MessageFormatter {
      /**
       * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
       */
      private static final ThreadLocal<SimpleDateFormat> dateFormat;
      private static final MessageFormat certificateFormat;
      private static final MessageFormat certificateExtensionsFormat;
      private static final MessageFormat eventFormat;
      private static final MessageFormat eventRawFormat;
      private static final MessageFormat eventWithArgsFormat;
      private static final MessageFormat eventWithArgsRawFormat;
      private static final MessageFormat blockFormat;
      private static final String[] strings;

      /**
       * Both branches collect category, level name, thread id in hex, thread name, current time
       * and caller location. The argument branch adds the rendered parameters as an eighth field,
       * giving MessageFormat arguments 0 to 7.
       */
      private static String formatEvent(LogWriter writer, Level level, String msg, Object... params) {
         if (params != null && params.length != 0) {
            Object firstParam = params[0];
            if (firstParam != null) {
               String category = writer.name;
               String thisLevel = level.getName();
               String thread_id = Utilities.toHexString(Thread.currentThread().getId());
               String thread_name = Thread.currentThread().getName();
               String time_date = dateFormat.get().format(new Date(System.currentTimeMillis()));
               String caller = callerLocation();
               String formattedParams = formatObjects(params);
               // Non-raw output indents the argument block so it sits under the event header.
               formattedParams = writer.rawOutput ? formattedParams : Utilities.indent(formattedParams);
               Object[] fullArgs = new Object[]{category, thisLevel, thread_id, thread_name, time_date, caller, msg, formattedParams};
               return writer.rawOutput ? eventWithArgsRawFormat.format(fullArgs) : eventWithArgsFormat.format(fullArgs);
            }
         }

         // Reached when params is null, empty, or starts with null; only the seven header fields
         // are passed.
         String category = writer.name;
         String thisLevel = level.getName();
         String thread_id = Utilities.toHexString(Thread.currentThread().getId());
         String thread_name = Thread.currentThread().getName();
         String time_date = dateFormat.get().format(new Date(System.currentTimeMillis()));
         String caller = callerLocation();
         Object[] minimalArgs = new Object[]{category, thisLevel, thread_id, thread_name, time_date, caller, msg};
         return writer.rawOutput ? eventRawFormat.format(minimalArgs) : eventFormat.format(minimalArgs);
      }

      /**
       * Starts from a default table entry, kept when no frame qualifies.
       */
      private static String callerLocation() {
         StackTraceElement[] stackFrames = Thread.currentThread().getStackTrace();
         int frameIndex = 0;
         String callerLocation = strings[7];

         // Scans from the top of the stack and stops at the first frame whose class name starts
         // with neither of two table prefixes. That frame's file name and line number become the
         // location.
         for(boolean operateOnFrame = true; operateOnFrame; ++frameIndex) {
            String thisClassName = stackFrames[frameIndex].getClassName();
            if (!thisClassName.startsWith(strings[8]) && !stackFrames[frameIndex].getClassName().startsWith(strings[23])) {
               operateOnFrame = false;
               callerLocation = stackFrames[frameIndex].getFileName() + "" + stackFrames[frameIndex].getLineNumber();
            } else if (frameIndex + 1 == stackFrames.length) {
               operateOnFrame = false;
            }
         }

         return callerLocation;
      }

      /**
       * Items are joined with a table separator placed between items, not before the first. For
       * three parameters, two separators are added.
       */
      private static String formatObjects(Object... params) {
         StringBuilder builder = new StringBuilder(512);
         boolean isFirst = true;

         for(Object param : params) {
            if (isFirst) {
               isFirst = false;
            } else {
               builder.append(strings[12]);
            }

            // The instanceof checks run in order, and the first match picks the renderer. Anything
            // unmatched uses toString through stringOf.
            if (param instanceof Throwable) {
               builder.append(formatThrowable((Throwable)param));
            } else if (param instanceof Certificate) {
               builder.append(formatCertificate((Certificate)param));
            } else if (param instanceof ByteArrayInputStream) {
               builder.append(formatHexStream((ByteArrayInputStream)param));
            } else if (param instanceof ByteBuffer) {
               // The ByteBuffer renderer works on a duplicate, so the caller's buffer position is
               // not moved.
               builder.append(formatHexBuffer((ByteBuffer)param));
            } else if (param instanceof byte[]) {
               // A byte array is wrapped in a stream so it shares the hex-stream renderer.
               builder.append(formatHexStream(new ByteArrayInputStream((byte[])param)));
            } else if (param instanceof Map.Entry) {
               builder.append(formatEntry((Map.Entry)param));
            } else {
               builder.append(stringOf(param));
            }
         }

         return builder.toString();
      }

      /**
       * Prints the stack trace into an in-memory stream, indents it, and frames it with
       * blockFormat under a table title.
       */
      private static String formatThrowable(Throwable e) {
         StringBuilder builder = new StringBuilder(512);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();

         try {
            PrintStream ps = new PrintStream(baos);
            Throwable primaryException = null;

            try {
               e.printStackTrace(ps);
               // The captured bytes are decoded with the same charset choice that LogWriter uses
               // for output.
               if (SSLLogger.useDefaultCharset) {
                  builder.append(Utilities.indent(baos.toString()));
               } else {
                  builder.append(Utilities.indent(baos.toString(strings[5])));
               }
            } catch (Throwable t) {
               primaryException = t;
               throw t;
            } finally {
               if (ps != null) {
                  if (primaryException != null) {
                     try {
                        ps.close();
                     } catch (Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                     }
                  } else {
                     ps.close();
                  }
               }

            }
         } catch (Exception ex) {
            // Failures print a notice to System.out. The block is still returned with whatever
            // text was collected, possibly empty.
            System.out.println(strings[10] + ex);
         }

         Object[] blockArgs = new Object[]{strings[18], builder.toString()};
         return blockFormat.format(blockArgs);
      }

      /**
       * Non-X.509 certificates are rendered as indented toString text. X.509 ones are converted to
       * the implementation class so their certificate info and extensions can be read by
       * table-named keys.
       */
      private static String formatCertificate(Certificate cert) {
         if (!(cert instanceof X509Certificate)) {
            return Utilities.indent(cert.toString());
         } else {
            StringBuilder builder = new StringBuilder(512);

            try {
               X509CertImpl certImpl = X509CertImpl.toImpl((X509Certificate)cert);
               X509CertInfo certInfo = (X509CertInfo)certImpl.get(strings[16]);
               CertificateExtensions exts = (CertificateExtensions)certInfo.get(strings[11]);
               Object[] certFields;
               // Without extensions, eight fields fill certificateFormat: version, serial number
               // as hex, signature algorithm, issuer, validity dates, subject and key algorithm.
               if (exts == null) {
                  certFields = new Object[]{certImpl.getVersion(), Utilities.toHexString(certImpl.getSerialNumber().toByteArray()), certImpl.getSigAlgName(), certImpl.getIssuerX500Principal().toString(), dateFormat.get().format(certImpl.getNotBefore()), dateFormat.get().format(certImpl.getNotAfter()), certImpl.getSubjectX500Principal().toString(), certImpl.getPublicKey().getAlgorithm()};
                  builder.append(Utilities.indent(certificateFormat.format(certFields)));
               } else {
                  StringBuilder extBuilder = new StringBuilder(512);
                  boolean isFirst = true;

                  // Each extension's text is indented and wrapped in two table fragments, with a
                  // separator between extensions. The joined block becomes the ninth format field.
                  for(Extension extension : exts.getAllExtensions()) {
                     if (isFirst) {
                        isFirst = false;
                     } else {
                        extBuilder.append(strings[4]);
                     }

                     extBuilder.append(strings[6] + Utilities.indent(extension.toString()) + strings[19]);
                  }

                  certFields = new Object[]{certImpl.getVersion(), Utilities.toHexString(certImpl.getSerialNumber().toByteArray()), certImpl.getSigAlgName(), certImpl.getIssuerX500Principal().toString(), dateFormat.get().format(certImpl.getNotBefore()), dateFormat.get().format(certImpl.getNotAfter()), certImpl.getSubjectX500Principal().toString(), certImpl.getPublicKey().getAlgorithm(), Utilities.indent(extBuilder.toString())};
                  builder.append(Utilities.indent(certificateExtensionsFormat.format(certFields)));
               }
            } catch (Exception ex) {
            }

            // Any exception above leaves builder empty or partial, but the titled block is still
            // returned, indented once more.
            Object[] blockArgs = new Object[]{strings[13], builder.toString()};
            return Utilities.indent(blockFormat.format(blockArgs));
         }
      }

      /**
       * The encoder reads the stream, so a ByteArrayInputStream passed by a caller is read through
       * to its end. The dump is decoded with a named charset, whatever useDefaultCharset says.
       */
      private static String formatHexStream(ByteArrayInputStream stream) {
         StringBuilder builder = new StringBuilder(512);

         try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Throwable primaryException = null;

            try {
               (new HexDumpEncoder()).encodeBuffer(stream, baos);
               builder.append(Utilities.indent(baos.toString(strings[5])));
            } catch (Throwable t) {
               primaryException = t;
               throw t;
            } finally {
               if (baos != null) {
                  if (primaryException != null) {
                     try {
                        baos.close();
                     } catch (Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                     }
                  } else {
                     baos.close();
                  }
               }

            }
         } catch (IOException ex) {
         }

         return builder.toString();
      }

      /**
       * The dump of the duplicated buffer covers its remaining bytes. An IOException leaves the
       * result empty or partial.
       */
      private static String formatHexBuffer(ByteBuffer byteBuffer) {
         StringBuilder builder = new StringBuilder(512);

         try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Throwable primaryException = null;

            try {
               (new HexDumpEncoder()).encodeBuffer(byteBuffer.duplicate(), baos);
               builder.append(Utilities.indent(baos.toString(strings[2])));
            } catch (Throwable t) {
               primaryException = t;
               throw t;
            } finally {
               if (baos != null) {
                  if (primaryException != null) {
                     try {
                        baos.close();
                     } catch (Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                     }
                  } else {
                     baos.close();
                  }
               }

            }
         } catch (IOException ex) {
         }

         return builder.toString();
      }

      /**
       * Formats one key and value line, choosing the separator and rendering by the value's
       * runtime type. The key must be a String, and the result is indented.
       */
      private static String formatEntry(Map.Entry<String, ?> entry) {
         String entryLine = null;
         String key = entry.getKey();
         Object value = entry.getValue();
         if (value instanceof String) {
            entryLine = "" + key + strings[14] + value + "";
         } else if (value instanceof String[]) {
            StringBuilder listItems = new StringBuilder(512);
            String[] values = (String[])value;
            // A String[] value becomes a header line, one prefixed item per line, and a closing
            // table entry. An empty array yields just the header and the closing entry.
            listItems.append("" + key + strings[24]);

            for(String item : values) {
               listItems.append(strings[3] + item + "");
               if (item != values[values.length - 1]) {
                  listItems.append("");
               }

               listItems.append("\n");
            }

            listItems.append(strings[9]);
            entryLine = listItems.toString();
         } else if (value instanceof byte[]) {
            // Byte arrays and single bytes are shown as hex; other values use toString.
            entryLine = "" + key + strings[25] + Utilities.toHexString((byte[])value) + "";
         } else if (value instanceof Byte) {
            entryLine = "" + key + strings[25] + Utilities.toHexString(((Byte)value).byteValue()) + "";
         } else {
            entryLine = "" + key + strings[25] + value.toString() + "";
         }

         return Utilities.indent(entryLine);
      }

      /**
       * A null object throws NullPointerException here. When reached through LogWriter, that
       * exception is caught and the event is dropped.
       */
      private static String stringOf(Object object) {
         return object.toString();
      }

      static {
         // 26 entries, decoded from two blocks in the same layout as SSLLogger's table, each block
         // with its own seed.
         String[] decoded = new String[26];
         int count = 0;
         // Strings are stored as length-prefixed encrypted segments, split over two packed blocks
         String packed = "";
         int packedLength = "".length();
         int segmentLength = '\u00b6';
         int offset = -1;
         int seed = 8;
         boolean lastBlock = false;

         // an empty packed table decodes to empty entries
         java.util.Arrays.fill(decoded, "");
         if (packedLength > 0)
         while(true) {
            ++offset;
            char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
            int index = 0;

            do {
               int mask;
               switch(index % 7) {
               case 0:
                  mask = 44;
                  break;
               case 1:
                  mask = 46;
                  break;
               case 2:
                  mask = 86;
                  break;
               case 3:
                  mask = 123;
                  break;
               case 4:
                  mask = 40;
                  break;
               case 5:
                  mask = 63;
                  break;
               default:
                  mask = 53;
               }

               chars[index] = (char)(chars[index] ^ (seed ^ mask));
               ++index;
            } while(index < chars.length);

            decoded[count++] = (new String(chars)).intern();
            offset += segmentLength;
            if (offset < packedLength) {
               segmentLength = packed.charAt(offset);
            } else if (lastBlock) {
               break;
            } else {
               packed = "";
               packedLength = "".length();
               segmentLength = 5;
               offset = -1;
               seed = 33;
               lastBlock = true;
            }
         }

         strings = decoded;
         // The date pattern is decoded once in the anonymous subclass's own static initializer,
         // and each thread's initialValue builds a formatter from it with an English locale.
         dateFormat = new ThreadLocal<SimpleDateFormat>() {
            private static final String pattern;

            @Override
            protected SimpleDateFormat initialValue() {
               return new SimpleDateFormat(pattern, Locale.ENGLISH);
            }

            static {
               // The date pattern is stored encrypted
               char[] patternChars = "".toCharArray();
               int position = 0;

               // an empty packed text decodes to an empty string
               if (patternChars.length > 0)
               do {
                  int mask;
                  switch(position % 7) {
                  case 0:
                     mask = 49;
                     break;
                  case 1:
                     mask = 54;
                     break;
                  case 2:
                     mask = 35;
                     break;
                  case 3:
                     mask = 23;
                     break;
                  case 4:
                     mask = 11;
                     break;
                  case 5:
                     mask = 78;
                     break;
                  default:
                     mask = 78;
                  }

                  // Each pattern char is combined with a seven-position cycling key and a fixed
                  // value, the same scheme as the segment tables.
                  patternChars[position] = (char)(patternChars[position] ^ (85 ^ mask));
                  ++position;
               } while(position < patternChars.length);

               pattern = (new String(patternChars)).intern();
            }
         };
         // Every format is compiled once with Locale.ENGLISH, so numbers inside messages do not
         // follow the default locale. These instances are shared by all threads.
         certificateFormat = new MessageFormat(strings[21], Locale.ENGLISH);
         certificateExtensionsFormat = new MessageFormat(strings[20], Locale.ENGLISH);
         eventFormat = new MessageFormat(strings[0], Locale.ENGLISH);
         eventRawFormat = new MessageFormat(strings[17], Locale.ENGLISH);
         eventWithArgsFormat = new MessageFormat(strings[15], Locale.ENGLISH);
         eventWithArgsRawFormat = new MessageFormat(strings[22], Locale.ENGLISH);
         blockFormat = new MessageFormat(strings[1], Locale.ENGLISH);
      }
   }
}
