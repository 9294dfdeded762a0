package com.valrino.PathPixLib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects data in memory, then save() writes a PPathHeader followed by the data. The header
 * carries the data length, so nothing reaches the file until save().
 */
public final class PpzWriter {

    public PpzWriter(final String marker, final int headerVersion, final int dataVersion) {
        this.marker = marker;
        this.headerVersion = headerVersion;
        this.dataVersion = dataVersion;

        errorMessage = "";

        // A marker of any other length is flagged, not rejected; construction goes on and
        // hasError() reports it.
        if( !( this.marker.length() == 4 ) ) {
            setError(WriteError.ILLEGAL_MARKER, " '" + this.marker + "'");
        }
        // Initial capacity in bytes; the buffer grows beyond it as needed.
        buffer = new ByteArrayOutputStream(100000);
        dataStream = new DataOutputStream(buffer);
    }

    private enum WriteError {
        NO_ERROR,
        WRITEBYTE_FAILED,
        WRITEBYTES_FAILED,
        WRITEFLOAT_FAILED,
        WRITESHORT_FAILED,
        WRITEINT_FAILED,
        UNKNOWN_HEADER_VERSION,
        ILLEGAL_MARKER,
        CANNOT_WRITE_MARKER,
        CANNOT_WRITE_HEADER_VERSION,
        CANNOT_WRITE_DATA_VERSION,
        CANNOT_WRITE_DATA_SIZE,
        CANNOT_WRITE_CHECKSUM,
        NO_OUTPUT_STREAM,
        CANNOT_WRITE_HEADER,
        INCORRECT_DATA_SIZE,
        CANNOT_WRITE_DATA,
        CANNOT_CLOSE_STREAM,
    }

    private final String                marker;
    private final int                   headerVersion;
    private final int                   dataVersion;
    private final DataOutputStream      dataStream;
    private final ByteArrayOutputStream buffer;
    private       String                errorMessage;
    private       boolean               error;

    private void setError(final WriteError error) {
        errorMessage = error.name();
        // Sticky as in PpzReader: only reset() clears it.
        this.error |= !( error == WriteError.NO_ERROR );
    }

    private void setError(final WriteError error, final String additionalInfo) {
        errorMessage = error.name() + "; " + additionalInfo;
        this.error |= !( error == WriteError.NO_ERROR );
    }

    /**
     * A close failure makes the result false, but its message is recorded only if nothing failed
     * before, so the first error stays reported.
     */
    private boolean closeStream(final OutputStream os, final boolean done) {
        try {
            os.close();
        } catch( final IOException e ) {
            if( !done ) setError(WriteError.CANNOT_CLOSE_STREAM);
            return false;
        }
        return done;
    }

    /**
     * Returns whether an error has occurred
     * @return true:   An error has occurred <br>
     *         false:  No error (yet)
     */
    public boolean hasError() {
        return error;
    }

    /**
     * Wrapper for DataOutputStream.writeFloat
     * @param value Float value to be written
     * @return      See writeFloat(DataOutputStream,float)
     * @see PpzWriter#writeFloat(DataOutputStream, float) writeFloat
     */
    public boolean writeFloat(final float value) {
        return writeFloat(dataStream, value);
    }

    /**
     * Wrapper for DataOutputStream.writeByte
     * @param value Value to be written as byte
     * @return      See writeByte(DataOutputStream,int)
     * @see PpzWriter#writeByte(DataOutputStream,int) writeByte
     */
    public boolean writeByte(final int value) {
        return writeByte(dataStream, value);
    }

    /**
     * Writes a float value to target
     * @param target Where to write the float value to
     * @param value  Float value to be written
     * @return       true:  No exception occurred during writing <br>
     *               false: Exception occurred during writing
     */
    public boolean writeFloat(final DataOutputStream target, final float value) {
        try {
            target.writeFloat(value);
        } catch( final IOException e ) {
            setError(WriteError.WRITEFLOAT_FAILED);
            return false;
        }
        return true;
    }

    /**
     * Writes a byte (value) to target
     * @param target Where to write the byte
     * @param value Value to be written as byte
     * @return       true:  No exception occurred during writing <br>
     *               false: Exception occurred during writing
     */
    public boolean writeByte(final DataOutputStream target, final int value) {
        try {
            // Only the low eight bits are kept; e.g. 300 is written as 44.
            target.writeByte(value);
        } catch( final IOException e ) {
            setError(WriteError.WRITEBYTE_FAILED);
            return false;
        }
        return true;
    }

    /**
     * Writes a string into the target data stream
     * @param target Where to write the string
     * @param str    String to be written
     * @return       true:  No exception occurred during writing <br>
     *               false: Exception occurred during writing
     */
    public boolean writeString(final DataOutputStream target, final String str) {
        try {
            // Each char is written as its low eight bits with no length prefix. Chars above 0xFF
            // do not read back as written, and the reader must know the length.
            target.writeBytes(str);
        } catch( final IOException e ) {
            setError(WriteError.WRITEBYTES_FAILED);
            return false;
        }
        return true;
    }

    /**
     * Writes the buffer containing header and data to the file outf
     * @param outf File to be written
     * @return     true:  No exception occurred during writing <br>
     *             false: Exception occurred during writing
     */
    public boolean save(final File outf) {
        boolean done = false;

        OutputStream os = null;
        try {
            // Creates or truncates outf; on failure the buffer is left untouched.
            os = new FileOutputStream(outf);
        } catch( final FileNotFoundException e ) {
            setError(WriteError.NO_OUTPUT_STREAM);
            return false;
        }

        final byte[] dat = buffer.toByteArray();

        // The header is built in memory first, so it reaches the file only once it has been
        // produced in full.
        final ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream(64);
        final DataOutputStream headerStream = new DataOutputStream(headerBuffer);

        // The header gets dat.length, so its data size matches the bytes that follow.
        done = new PPathHeader(marker, headerVersion, dataVersion, dat.length).write(this, headerStream);

        if( done ) {
            try {
                headerBuffer.writeTo(os);
            } catch( final IOException e ) {
                setError(WriteError.CANNOT_WRITE_HEADER);
                done = false;
            }
        }

        try {
            headerStream.close();
        } catch( final IOException e ) {
            // Nothing to do, really.
        }

        if( done ) {
            try {
                os.write(dat);
            } catch( final IOException e ) {
                setError(WriteError.CANNOT_WRITE_DATA);
                done = false;
            }
        }
        // Close is attempted on every path that opened the file; the result is false if any step
        // failed.
        return closeStream(os, done);
    }

    /**
     * Writes a string into the data buffer
     * @param str String to be written
     * @return    See writeString(DataOutputStream,String)
     * @see PpzWriter#writeString(DataOutputStream, String) writeString
     */
    public boolean writeString(final String str) {
        return writeString(dataStream, str);
    }

    /**
     * Closes the data buffer stream and clears error state
     */
    public void reset() {
        // Closing has no effect on the ByteArrayOutputStream, so buffered data is kept. Later
        // writes append, and save() still writes all of it.
        try {
            dataStream.close();
        } catch( final IOException e ) {
            // Nothing to do, really.
        }
        errorMessage = "";
        error = false;
    }

    /**
     * Writes a short to the data stream
     * @param target Where to write the short
     * @param value  Value to be written to the target as signed short
     * @return       true:  No exception occurred during writing <br>
     *               false: Exception occurred during writing
     */
    public boolean writeShort(final DataOutputStream target, final int value) {
        try {
            // Only the low 16 bits are kept; e.g. 70000 is written as 4464.
            target.writeShort(value);
        } catch( final IOException e ) {
            setError(WriteError.WRITESHORT_FAILED);
            return false;
        }
        return true;
    }

    /**
     * Writes an int to the data stream
     * @param target Where to write the integer
     * @param value  Value to be written
     * @return       true:  No exception occurred during writing <br>
     *               false: Exception occurred during writing
     */
    public boolean writeInt(final DataOutputStream target, final int value) {
        try {
            target.writeInt(value);
        } catch( final IOException e ) {
            setError(WriteError.WRITEINT_FAILED);
            return false;
        }
        return true;
    }
}
