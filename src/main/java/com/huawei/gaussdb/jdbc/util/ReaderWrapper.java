package com.huawei.gaussdb.jdbc.util;

import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;

import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The ReaderWrapper class wraps readers.
 *
 */
public class ReaderWrapper implements Closeable {
    /**
     * Up to 50 * 1024 = 51200 chars stay in memory. Longer input spills to a temp file.
     */
    private static final int MAX_MEMORY_BUFFER_CHARS = 50 * 1024;
    private static final String TEMP_FILE_PREFIX = "postgres-pgjdbc-reader";
    private static Log LOGGER = Logger.getLogger(ReaderWrapper.class.getName());

    private final Reader reader;
    private final char[] rawData;
    private final int offset;
    private final int length;
    private ReaderWrapperFinalizeAction finalizeAction;

    /**
     * Constructs reader wrapper.
     *
     * @param limit the limit value
     * @param reader the reader
     * @throws PSQLException if something wrong happens
     */
    public ReaderWrapper(int limit, Reader reader) throws PSQLException {
        // The caller's reader is drained here and never kept. getReader serves either the char
        // array or the temp file.
        try {
            CharArrayWriter memoryWriter = new CharArrayWriter();
            int memoryLength = copyReader(reader, memoryWriter, MAX_MEMORY_BUFFER_CHARS);
            char[] data = memoryWriter.toCharArray();
            // limit counts chars. Input that reaches limit exactly is rejected too.
            if (data.length >= limit) {
                throwTooLargeException();
            }
            // -1 means the memory cap was reached and more input may follow. Input of exactly
            // 51200 chars still goes to disk, with 0 disk chars.
            if (memoryLength == -1) {
                Path tempFile = Files.createTempFile(TEMP_FILE_PREFIX, ".tmp");
                int diskLength;
                // Delete the temp file if copying fails with an unchecked error or a PSQLException.
                // Otherwise the writer is closed and the temp file is used to create finalizeAction.
                try (BufferedWriter diskWriter = Files.newBufferedWriter(tempFile)) {
                    diskWriter.write(data);
                    // The disk copy only gets the remaining budget, so the total stays below
                    // limit. For example, limit 100000 with 51200 chars in memory leaves 48800.
                    diskLength = copyReader(reader, diskWriter, limit - data.length);
                    if (diskLength == -1) {
                        throwTooLargeException();
                    }
                } catch (RuntimeException | Error | PSQLException e) {
                    tempFile.toFile().delete();
                    throw e;
                }
                // From here finalizeAction owns the temp file and deletes it on close() or
                // finalization.
                finalizeAction = new ReaderWrapperFinalizeAction(tempFile);
                offset = 0;
                // rawData stays null for spilled data, so getChars() returns null in this case.
                length = data.length + diskLength;

                rawData = null;
                this.reader = null;
            } else {
                this.rawData = data;
                this.reader = null;
                offset = 0;
                length = data.length;
            }
        } catch (IOException e) {
            // I/O failures while reading or writing the temp file surface as PSQLException with
            // IO_ERROR.
            LOGGER.error("IOException occurred when construct reader wrapper.", e);
            throw new PSQLException(GT.tr("An I/O error occurred while sending to the backend."),
                    PSQLState.IO_ERROR, e);
        }
    }

    /**
     * Constructs reader wrapper.
     *
     * @param data the data
     * @param offset the offset
     * @param length the goal length
     */
    public ReaderWrapper(char[] data, int offset, int length) {
        // Keeps the caller's array without copying, so later changes to it show through getReader
        // and getChars.
        this.reader = null;
        this.rawData = data;
        this.offset = offset;
        this.length = length;
    }

    private void throwTooLargeException() throws PSQLException {
        ExceptionUtil.logAndThrowPSQLException(new PSQLException(GT.tr("Object is too large to send over the protocol."),
            PSQLState.NUMERIC_CONSTANT_OUT_OF_RANGE));
    }

    /**
     * The function of copy the reader to the writer.
     *
     * @param reader reader
     * @param writer writer
     * @param limit limit value
     * @return the number of chars copied, or -1 if the limit was reached
     * @throws IOException if something wrong happens
     */
    private int copyReader(Reader reader, Writer writer, int limit) throws IOException {
        int totalLength = 0;
        char[] buffer = new char[10240];
        // Stops at -1 or a 0-length read. The limit is checked after each 10240-char chunk is
        // written, so up to 10239 chars past limit can be written before -1 is returned.
        for (int readLength = reader.read(buffer); readLength > 0; readLength = reader.read(buffer)) {
            totalLength += readLength;
            writer.write(buffer, 0, readLength);
            if (totalLength >= limit) {
                return -1;
            }
        }
        return totalLength;
    }

    /**
     * Get reader.
     *
     * @return reader
     * @throws IOException if something wrong happens
     */
    public Reader getReader() throws IOException {
        if (reader != null) {
            return reader;
        }
        // Spilled data: every call returns the same file reader, positioned where the last read
        // stopped.
        if (finalizeAction != null) {
            return finalizeAction.getReader();
        }
        // In-memory data: every call returns a fresh reader starting at offset.
        return new CharArrayReader(rawData, offset, length);
    }

    @Override
    public void close() throws IOException {
        // Only spilled data holds resources. Repeated calls do nothing.
        if (finalizeAction != null) {
            finalizeAction.close();
            finalizeAction = null;
        }
    }

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }

    public char[] getChars() {
        return rawData;
    }

    @Override
    public String toString() {
        return "<reader of " + length + " chars>";
    }
}
