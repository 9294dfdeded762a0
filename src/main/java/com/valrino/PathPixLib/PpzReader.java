package com.valrino.PathPixLib;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a PPZ file or stream: a header through PPathHeader, then getDataSize() bytes held in
 * memory and read back with readByte, readShort, readInt and readFloat.
 */
public final class PpzReader {

    public PpzReader() {
        mHeader = new PPathHeader(false);
    }

    private enum ReadError {
        NO_ERROR,
        FILE_DOES_NOT_EXIST,
        NOT_A_FILE,
        CANNOT_READ_HEADER,
        FILE_SHORTER_THAN_HEADER,
        NO_INPUT_STREAM,
        INCORRECT_DATA_SIZE,
        CANNOT_READ_CHECKSUM,
        NEGATIVE_DATA_SIZE,
        CANNOT_READ_DATA,
        INCORRECT_CHECKSUM,
        READBYTE_FAILED,
        READBUFFER_FAILED,
        SKIPBYTES_FAILED,
        READSHORT_FAILED,
        READINT_FAILED,
        READFLOAT_FAILED,
    }

    private String  mErrorMessage = "";
    private boolean mError;

    private void setError(final ReadError error) {
        mErrorMessage = error.name();
        // The flag is sticky: a later NO_ERROR replaces the message but never clears the flag;
        // only reset() does.
        mError |= !( error == ReadError.NO_ERROR );
    }

    private void setError(final ReadError error, final String additionalInfo) {
        mErrorMessage = error.name() + "; " + additionalInfo;
        mError |= !( error == ReadError.NO_ERROR );
    }

    /**
     * Returns signed byte as unsigned integer from data array
     * @param index Index
     * @return Unsigned integer, 0 if there is no data or the index is out of range
     */
    public int getUnsignedByte(final int index) {
        // Example: a stored byte of -1 returns 255.
        return (!( mData != null ) || !( index >= 0 ) || !( index < mData.length )) ? 0 : ( mData[index] & 0xff );
    }

    /**
     * Wrapper for DataInputStream.read(buffer,offset,count)
     * @param buffer Byte array to be read
     * @param offset Starting index
     * @param count Number of bytes to be read
     * @return Number of bytes read, -1 if there is no stream
     */
    public int readBuffer(final byte[] buffer, final int offset, final int count) {
        Integer bytesRead = -1;
        try {
            // With no stream, bytesRead becomes null and the method returns -1.
            bytesRead = mStream != null ? mStream.read(buffer, offset, count) : null;
            // A stream may hand over fewer bytes at a time; reading goes on until count or the end.
            while( bytesRead != null && bytesRead > 0 && bytesRead < count ) {
                final int more = mStream.read(buffer, offset + bytesRead, count - bytesRead);
                if( more <= 0 ) {
                    break;
                }
                bytesRead += more;
            }
            if( bytesRead == null ) {
                setError(ReadError.READBUFFER_FAILED, "expected " + count + " bytes, received " + "-1");
            }
            else if( !( bytesRead == count ) ) {
                setError(ReadError.READBUFFER_FAILED, "expected " + count + " bytes, received " + bytesRead);
            }
        } catch( final IOException e ) {
            setError(ReadError.READBUFFER_FAILED);
        }
        return bytesRead != null ? bytesRead : -1;
    }

    /**
     * Returns whether an error has occurred
     * @return true:   An error has occurred <br>
     *         false:  No error (yet)
     */
    public boolean hasError() {
        return mError;
    }

    /**
     * Loads the PPZ file named in parameter inf into the reader
     * @param inf         File to be read
     * @param strict   Passed on to the header reader
     * @return            See loadStream
     * @see PpzReader#loadStream
     */
    public boolean loadFile(final File inf, final boolean strict) {
        reset();
        if( !inf.exists() ) {
            setError(ReadError.FILE_DOES_NOT_EXIST);
        }
        else if( !inf.isFile() ) {
            setError(ReadError.NOT_A_FILE);
        }
        else {
            FileInputStream ins = null;
            try {
                ins = new FileInputStream(inf);
            } catch( final FileNotFoundException e ) {
                setError(ReadError.NO_INPUT_STREAM);
            }
            return ins != null && loadStream(ins, strict, inf);
        }
        return false;
    }

    /**
     * Loads a PPZ stream from parameter ins into the reader
     * @param ins       Stream to be read
     * @param strict Passed on to the header reader
     * @return          true:  No errors occurred whilst loading the specified stream
     *                  false: Errors occurred during loading
     */
    public boolean loadStream(final InputStream ins, final boolean strict) {
        return loadStream(ins, strict, null);
    }

    // inf is the file ins reads, or null; only with a file is the data size checked against its
    // length.
    private boolean loadStream(final InputStream ins, final boolean strict, final File inf) {
        // Drops any previous stream, data and error state; the header is replaced on the next
        // line.
        reset();
        mFile = inf;
        mStream = new DataInputStream(ins);
        mHeader = PPathHeader.factory.read(this, strict);

        boolean failed = mHeader.hasError();

        if( failed ) {
            // The argument is built before setError overwrites mErrorMessage, so any message set
            // while the header was read stays in front.
            setError(ReadError.CANNOT_READ_HEADER, mErrorMessage + "; " + "BHError: " + mHeader.getError());
        }

        // Checked before allocation, since a negative length would throw at new byte[ds].
        if( !failed && getDataSize() < 0 ) {
            setError(ReadError.NEGATIVE_DATA_SIZE);
            failed = true;
        }

        if( !failed && mFile != null ) {
            final int av = (int) mFile.length() - PPathHeader.factory.headerSize(getHeaderVersion());
            final int ds = getDataSize();
            if( ds != av ) {
                setError(ReadError.INCORRECT_DATA_SIZE, "expected = " + ds + ", available from file = " + av);
                failed = true;
            }
        }

        if( !failed ) {

            final int ds = getDataSize();

            mData = new byte[ds];
            final int read = readBuffer(mData, 0, mData.length);

            // readBuffer flags any count other than ds, so mError covers short reads and end of
            // stream here.
            if( mError ) {
                setError(ReadError.CANNOT_READ_DATA, "expected " + ds + "bytes, " + "received " + read + " bytes");
                failed = true;
            }
        }

        // Closes the source in every outcome; closing the DataInputStream also closes ins.
        try {
            if( mStream != null ) {
                mStream.close();
            }
        } catch( final IOException e ) {
            // ignored
        }

        if( !failed ) {
            // On success, later readX calls read from this in-memory copy, starting at the first
            // data byte, because the header was already consumed from the source.
            mStream = new DataInputStream(new ByteArrayInputStream(mData));
        }

        return !failed;
    }

    /**
     * Skips the specified number of bytes
     * @param count Number of bytes to be skipped
     * @return      Number of bytes actually skipped
     */
    public int skipBytes(final int count) {
        // Returns -1 with no stream or on failure; DataInputStream.skipBytes may skip fewer than
        // count.
        Integer result = -1;
        try {
            result = mStream != null ? mStream.skipBytes(count) : null;
        } catch( final IOException e ) {
            setError(ReadError.SKIPBYTES_FAILED);
        }
        return result != null ? result : -1;
    }

    public String getMarker() {
        return mHeader.getMarker();
    }
    /**
     * Returns the header version; PPathHeader.factory.headerSize(getHeaderVersion()) turns it into the header's byte length.
     */
    public int    getHeaderVersion() {
        return mHeader.getHeaderVersion();
    }
    public int    getVersion() {
        return mHeader.getDataVersion();
    }
    public int    getDataSize() {
        return mHeader.getDataSize();
    }

    private PPathHeader     mHeader;
    private File            mFile;
    private DataInputStream mStream;
    private byte[]          mData;

    public boolean isClosed() {
        return !( mData != null ) || !( mStream != null );
    }

    /**
     * Read a signed byte from the data stream
     * @return Signed byte
     */
    public byte readByte() {
        // Once an error is set, every read returns 0 without touching the stream, so a caller can
        // read a whole record and check hasError() once.
        if( mError ) return 0;

        Byte value = 0;

        try {
            // With no stream the result is 0 and no error is recorded.
            value = mStream != null ? mStream.readByte() : null;
        } catch( final IOException e ) {
            setError(ReadError.READBYTE_FAILED);
        }

        return value != null ? value : (byte) 0;
    }

    /**
     * Reads a signed short from the data stream
     * @return Signed short
     */
    public short readShort() {
        if( mError ) return 0;

        Short value = 0;
        try {
            value = mStream != null ? mStream.readShort() : null;
        } catch( final IOException e ) {
            setError(ReadError.READSHORT_FAILED);
        }
        return value != null ? value : (short) 0;
    }

    /**
     * Reads an integer value from the data stream
     * @return Integer value
     */
    public int readInt() {
        if( mError ) return 0;

        Integer value = 0;
        try {
            value = mStream != null ? mStream.readInt() : null;
        } catch( final IOException e ) {
            setError(ReadError.READINT_FAILED);
        }
        return value != null ? value : 0;
    }

    /**
     * Reads a float value from the data stream
     * @return Float value
     */
    public float readFloat() {
        if( mError ) return 0.0f;

        Float value = 0.0f;
        try {
            value = mStream != null ? mStream.readFloat() : null;
        } catch( final IOException e ) {
            setError(ReadError.READFLOAT_FAILED);
        }
        return value != null ? value : 0.0f;
    }

    /**
     * Clear the reader so it can load a new file
     */
    public void reset() {
        // mHeader is left as is, so the getters keep reporting the last header read.
        try {
            if( mStream != null ) {
                mStream.close();
            }
        } catch( final IOException e ) {
            // ignored
        }
        mStream = null;
        mData = null;
        mErrorMessage = "";
        mError = false;
        mFile = null;
    }
}
