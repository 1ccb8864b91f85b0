/*
 * Owns a temporary file and at most one reader opened on it. getReader opens a buffered reader on
 * the first call and hands back that same reader afterwards. close deletes the file, closes the
 * reader and clears both fields, so a second close does nothing. finalize calls close when the
 * owner never did.
 */
package com.huawei.gaussdb.jdbc.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finalize action.
 *
 */
class ReaderWrapperFinalizeAction implements Closeable {
    private static final Logger LOGGER = Logger.getLogger(ReaderWrapperFinalizeAction.class.getName());
    private Reader fileReader;
    private Path tempFile;

    ReaderWrapperFinalizeAction(Path tempFile) {
        this.tempFile = tempFile;
    }

    /**
     * Get reader.
     *
     * @return reader file reader
     * @throws IOException if something wrong happens
     */
    public Reader getReader() throws IOException {
        Reader reader = fileReader;
        // Because one reader is reused, a later call continues from where earlier reads stopped.
        if (reader == null) {
            reader = Files.newBufferedReader(tempFile);
            fileReader = reader;
        }
        return fileReader;
    }

    @Override
    public void close() throws IOException {
        if (tempFile != null) {
            boolean isDeleted = tempFile.toFile().delete();
            // A failed delete is only logged at FINER, and close still goes on to close the
            // reader.
            if (!isDeleted) {
                LOGGER.log(Level.FINER, GT.tr("tempFile delete failed!").replaceAll("[\r\n]", ""));
            }
            tempFile = null;
        }
        if (fileReader != null) {
            fileReader.close();
            fileReader = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();
    }

    @Override
    public String toString() {
        return "ReaderWrapperFinalizeAction{"
                + "reader=" + fileReader
                + ", tempFile=" + tempFile
                + '}';
    }
}
