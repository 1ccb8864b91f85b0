package com.huawei.gaussdb.jdbc.core.v3;

import com.huawei.gaussdb.jdbc.core.VisibleBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Buffered input that keeps a CRC32 of the bytes read, unless paused.
 */
public class UALTVisibleBufferedInputStream extends VisibleBufferedInputStream {
    private final CRC32 checksum;

    private boolean isFrozen;

    public UALTVisibleBufferedInputStream(InputStream in, int bufferSize) {
        super(in, bufferSize);
        checksum = new CRC32();
        isFrozen = false;
    }

    @Override
    public int read() throws IOException {
        int r = super.read();
        // A byte of 0 is counted here, like readRaw, and -1 at stream end is skipped.
        if (!isFrozen && r >= 0) {
            checksum.update(r);
        }
        return r;
    }

    @Override
    public byte readRaw() {
        byte r = super.readRaw();
        if (!isFrozen) {
            checksum.update(r);
        }
        return r;
    }

    @Override
    public int read(byte[] to, int off, int len) throws IOException {
        int r = super.read(to, off, len);
        if (!isFrozen && r > 0) {
            // Only the bytes actually read are added, from the given offset.
            checksum.update(to, off, r);
        }
        return r;
    }

    /**
     * Returns the checksum so far and starts a new one at zero.
     */
    public long ualtResetChecksum() {
        long result = checksum.getValue();
        checksum.reset();
        return result;
    }

    public long ualtGetChecksum() {
        return checksum.getValue();
    }

    /**
     * Stop calculating checksum temporarily. Usually, it is necessary at the end of each package
     */
    public void ualtStopCalcChecksum() {
        // Bytes read while paused are never counted, even after restart.
        isFrozen = true;
    }

    /**
     * Start checksum calculation immediately.
     */
    public void ualtStartCalcChecksum() {
        isFrozen = false;
    }
}
