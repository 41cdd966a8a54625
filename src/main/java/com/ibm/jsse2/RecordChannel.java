package com.ibm.jsse2;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLProtocolException;

abstract class RecordChannel
implements ByteChannel, Closeable
{
    final TlsContext        context;
    ConnectionState         state;
    RecordConnection        connection;
    ProtocolVersion         protocolVersion;
    int                     maxPacketSize;
    boolean                 closed;

    /**
     * Construct a {@code RecordChannel}.
     *
     * @param context
     *     The TLS context.
     * @param connection
     *     The record connection which is the low level layer.
     */
    RecordChannel(TlsContext context, RecordConnection connection)
    {
        this.connection = connection;
        this.protocolVersion = ProtocolVersion.TLS10;
        this.context = context;
        this.closed = false;
        this.maxPacketSize = 16384;
    }

    /**
     * Set the protocol version for sending/receiving records.
     *
     * @param protocolVersion  the protocol version
     */
    void setProtocolVersion(ProtocolVersion protocolVersion)
    {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Checks whether the transport of the record connection is present
     * and ready.
     *
     * @return true if the connection is ready, otherwise false.
     */
    boolean isConnectionReady()
    {
        if (connection.transport == null)
            return false;
        if (!connection.transport.available())
            return false;
        return true;
    }

    /**
     * Indicate if the channel is encrypted or not.
     *
     * @return false, the channel is not encrypted at this point, subclass
     *         will override this method to return correct information.
     */
    boolean isEncrypted()
    {
        return false;
    }

    @Override
    public synchronized void close() throws IOException
    {
        // Redundant close calls are ignored.
        if (!closed) {
            closed = true;
            connection.release();
        }
    }

    /**
     * Check whether the channel is closed
     *
     * @return {@code true} when the channel is closed, otherwise, return
     *         {@code false} if the channel is still alive.
     */
    synchronized boolean isClosed()
    {
        return closed;
    }

    /**
     * Replace connection of this channel with a new one, and release the
     * old connection resource.
     */
    void replaceConnection(RecordConnection newConnection)
    {
        connection.release();
        connection = newConnection;
    }

    /**
     * Set the maximum record packet size of this record channel.
     */
    void setMaxPacketSize(int maxPacketSize)
    {
        this.maxPacketSize = maxPacketSize;
    }

    /**
     * Reads application data into the given destination buffers.
     * Not supported by default.
     *
     * @param dsts       the destination buffers
     * @param offset     the offset of the first destination buffer
     * @param length     the number of destination buffers
     *
     * @return the amount read
     *
     * @throws IOException on I/O errors.
     * @throws UnsupportedOperationException if this operation is not supported
     *            on this channel.
     */
    int read(ByteBuffer[] dsts, int offset, int length) 
        throws IOException
    {
        // Default action is unsupported
        throw new UnsupportedOperationException(unsupportedMessage);
    }

    /**
     * Indicates the number of bytes currently available to be read.
     * Not supported by default.
     *
     * @return the number of bytes available
     * @throws IOException
     *             if a problem occurs checking the stream
     */
    int available() throws IOException
    {
        // Default action is unsupported
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the input stream of this channel. Not supported by default.
     */
    void setInputStream(InputStream in)
    {
        // Default action is unsupported
        throw new UnsupportedOperationException();
    }

    /**
     * Decodes records from the given source buffers.
     */
    abstract SSLRecord[] unwrap(ByteBuffer[] buffers, int offset, int length) throws IOException, BadPaddingException;

    /**
     * Sets the output stream of this channel. Not supported by default.
     */
    void setOutputStream(OutputStream out)
    {
        // Default action is unsupported
        throw new UnsupportedOperationException();
    }

    /**
     * Adjusts a record length. Not supported by default.
     *
     * @param recordLength
     *     The record length.
     *
     * @return The adjusted record length.
     */
    int adjustRecordLength(int recordLength)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Converts an SSLv2 client hello message into a TLS client hello
     * message. A record header of five bytes is included for the synthesised message.
     *
     * @param buffer
     *     The SSLv2 client hello message.
     *
     * @return The TLS client hello record.
     */
    static ByteBuffer convertV2Hello(ByteBuffer buffer) {
        try
        {
            int buffer_position = buffer.position();

            // Extract the record length
            int v2HelloLength = (buffer.get() & 0x7f) << 8;
            v2HelloLength |= (buffer.get() & 0xff) << 0;
            v2HelloLength += 2;

            // Advance the buffer position to skip the message type
            buffer.position(buffer_position + 3);

            // Read the version
            byte versionMajor = buffer.get();
            byte versionMinor = buffer.get();

            // Extract the other length fields
            int cipherSpecsLength = (buffer.get() & 0xff) << 8;
            cipherSpecsLength |= (buffer.get() & 0xff) << 0;
            int sessionIdLength = (buffer.get() & 0xff) << 8;
            sessionIdLength |= (buffer.get() & 0xff) << 0;
            int challengeLength = (buffer.get() & 0xff) << 8;
            challengeLength |= (buffer.get() & 0xff) << 0;
            if (cipherSpecsLength % 3 != 0 || sessionIdLength > 32
                    || 11 + cipherSpecsLength + sessionIdLength + challengeLength > v2HelloLength)
                throw new SSLProtocolException("Invalid SSLv2 client hello length fields");
            // Each three byte SSLv2 cipher spec becomes at most a two byte cipher suite
            byte[] record_data = new byte[48 + sessionIdLength + (2 * cipherSpecsLength / 3)];

            // Create the framing for the record; bytes 3 and 4 hold the record length, filled in later
            record_data[0] = ContentType.HANDSHAKE.id;
            record_data[1] = versionMajor;
            record_data[2] = versionMinor;

            // Begin the handshake message framing; bytes 6 to 8 hold the message length, filled in later
            record_data[5] = SSLHandshake.CLIENT_HELLO.id;

            // Write the client version
            record_data[9] = versionMajor;
            record_data[10] = versionMinor;
            int buffer_index = 11;

            // Adjust position so we can more easily read the additional fields
            buffer_position += 11 + cipherSpecsLength + sessionIdLength;

            // Load and extend the client random as necessary
            if (challengeLength < 32)
            {
                // Pad with zeros prior to the challenge
                for (int i = 0; i < 32 - challengeLength; i++)
                    record_data[buffer_index++] = 0x00;
                buffer.position(buffer_position);
                buffer.get(record_data, buffer_index, challengeLength);
                buffer_index += challengeLength;
            }
            else
            {
                // Use only the last 32 bytes of the challenge
                buffer.position(buffer_position + challengeLength - 32);
                buffer.get(record_data, buffer_index, 32);
                buffer_index += 32;
            }

            // Write the session ID length
            record_data[buffer_index++] = (byte)(sessionIdLength & 0xff);

            // Copy the existing session ID
            buffer.position(buffer_position - sessionIdLength);
            buffer.get(record_data, buffer_index, sessionIdLength);
            buffer_index += sessionIdLength;
            buffer.position(buffer_position - sessionIdLength - cipherSpecsLength);

            // Extract the cipher suites dropping the leading zeroes
            int buffer_index_cipher_suite_length = buffer_index;
            buffer_index += 2;
            for (int i = 0; i < cipherSpecsLength; i += 3)
            {
                if (buffer.get() == 0x00)
                {
                    // It is a standard cipher suite
                    record_data[buffer_index++] = buffer.get();
                    record_data[buffer_index++] = buffer.get();
                }
                else
                {
                    // It is an SSLv2 only cipher spec, skip it
                    buffer.get();
                    buffer.get();
                }
            }
            int cipherSuitesLength = buffer_index - buffer_index_cipher_suite_length - 2;

            // Fill in the length
            record_data[buffer_index_cipher_suite_length++] = (byte)((cipherSuitesLength >>> 8) & 0xff);
            record_data[buffer_index_cipher_suite_length++] = (byte)((cipherSuitesLength >>> 0) & 0xff);

            // A single compression method: null
            record_data[buffer_index++] = 0x01;
            record_data[buffer_index++] = 0x00;

            // Fill in the lengths now we know where the end of the buffer is
            int recordLength = (buffer_index - 5);
            record_data[3] = (byte)((recordLength >>> 8) & 0xff);
            record_data[4] = (byte)((recordLength >>> 0) & 0xff);
            int handshakeLength = buffer_index - 9;
            record_data[6] = (byte)((handshakeLength >>> 16) & 0xff);
            record_data[7] = (byte)((handshakeLength >>> 8) & 0xff);
            record_data[8] = (byte)((handshakeLength >>> 0) & 0xff);

            // Advance the buffer position past the whole SSLv2 message
            buffer.position(buffer_position + v2HelloLength - 11 - cipherSpecsLength - sessionIdLength);

            // Return the TLS hello as a ByteBuffer
            return ByteBuffer.wrap(record_data, 5, buffer_index - 5);
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    static ByteBuffer extractRecord(ByteBuffer[] buffers, int offset, int length, int record_header_length) {
        try
        {
            int v3RecordLength = -1;
            int v3RecordLengthIndex = 0;
            loop:
            for (int i = offset; i < offset + length; i++)
            {
                int remaining = buffers[i].remaining();
                int position = buffers[i].position();
                for (int j = 0; j < remaining; j++)
                {
                    if (v3RecordLengthIndex >= record_header_length)
                        break loop;
                    byte b = buffers[i].get(position + j);
                    if (v3RecordLengthIndex == record_header_length - 2)
                    {
                        v3RecordLength = (b & 0xff) << 8;
                    }
                    else
                    {
                        if (v3RecordLengthIndex == record_header_length - 1)
                            v3RecordLength |= b & 0xff;
                    }
                    v3RecordLengthIndex++;
                }
            }
            if (record_header_length > 0 && v3RecordLengthIndex == record_header_length)
            {
                int v3RecordCapacity = record_header_length + v3RecordLength;
                int available_length = 0;
                for (int i = offset; i < offset + length; i++)
                {
                    available_length += buffers[i].remaining();
                    if (available_length >= v3RecordCapacity)
                        break;
                }
                if (available_length >= v3RecordCapacity)
                {
                    byte[] v3Record = new byte[v3RecordCapacity];
                    int v3RecordIndex = 0;
                    int remaining = v3RecordCapacity;
                    for (int i = offset; i < offset + length; i++)
                    {
                        if (buffers[i].hasRemaining())
                        {
                            int toRead = Math.min(remaining, buffers[i].remaining());
                            buffers[i].get(v3Record, v3RecordIndex, toRead);
                            v3RecordIndex += toRead;
                            remaining -= toRead;
                        }
                        if (remaining <= 0)
                            break;
                    }
                    return ByteBuffer.wrap(v3Record);
                } else
                {
                    throw new BufferUnderflowException();
                }
            } else
            {
                throw new BufferUnderflowException();
            }
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    private static final String unsupportedMessage;

    static
    {
        char[] chars = "".toCharArray();
        int i = 0;
        // an empty packed text decodes to an empty string
        if (chars.length > 0)
        do
        {
            int mask;
            switch (i % 7)
            {
                case 0:
                    mask = 58;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 85;
                    break;
                case 3:
                    mask = 48;
                    break;
                case 4:
                    mask = 7;
                    break;
                case 5:
                    mask = 14;
                    break;
                default:
                    mask = 93;
                    break;
            }
            chars[i] = (char)(chars[i] ^ (110 ^ mask));
            i++;
        }
        while (i < chars.length);
        unsupportedMessage = new String(chars).intern();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable caught) throws T {
        throw (T)caught;
    }

}
