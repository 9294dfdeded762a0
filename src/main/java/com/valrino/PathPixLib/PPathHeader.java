/*
 * Reads and writes the binary header that comes before path data. The header holds a 4-byte
 * marker, a header version byte, a data version byte, and a size field whose width depends on the
 * version. Version 0 has no data version byte and ends with 8 skipped bytes. Each step runs only
 * if the ones before it succeeded. Failures are not thrown: they record an ErrorCode name and set
 * a sticky flag. HeaderFactory.read fills a header from a reader, and the four-argument
 * constructor builds one for write.
 */
package com.valrino.PathPixLib;

import java.io.DataOutputStream;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class PPathHeader {
  public static final HeaderFactory factory = new HeaderFactory(null);
  /**
   * Error flag read by hasError. strict holds the constructor's strict argument.
   */
  private boolean errorFlag;

  private enum ErrorCode {
    NO_ERROR,
    UNKNOWN_MARKER,
    UNKNOWN_HEADER_VERSION,
    CANNOT_READ_HEADER,
    CANNOT_READ_HEADER_VERSION,
    CANNOT_READ_MARKER,
    CANNOT_READ_DATA_VERSION,
    CANNOT_READ_DATA_SIZE,
    CANNOT_WRITE_HEADER_VERSION,
    CANNOT_WRITE_MARKER,
    CANNOT_WRITE_DATA_VERSION,
    CANNOT_WRITE_DATA_SIZE
  }

  public static final class HeaderFactory {
    private HeaderFactory() {}

    public HeaderFactory(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * Sizes in bytes match readHeader. Version 0 is 4+1+4+8 = 17; versions 1 and 4 are 4+1+1+2 =
     * 8; version 2 is 4+1+1+4 = 10; unknown versions give 0.
     */
    public final int headerSize(int headerVersion) {
      switch (headerVersion) {
        case 0:
          return 17;
        case 1:
          return 8;
        case 2:
          return 10;
        case 4:
          return 8;
        default:
          return 0;
      }
    }

    /**
     * A header is always returned, and callers learn of failure through hasError and getError.
     */
    public final PPathHeader read(PpzReader ib, boolean strict) {
      Intrinsics.checkNotNullParameter(ib, "ib");
      PPathHeader ph = new PPathHeader(strict);
      PPathHeader.readFrom(ph, ib);
      return ph;
    }
  }

  private final boolean strict;
  private String marker;
  private int headerVersion;
  private int dataVersion;
  private int dataSize;
  private String error;

  public PPathHeader(String marker, int headerVersion, int dataVersion, int dataSize) {
    this(false);
    Intrinsics.checkNotNullParameter(marker, "marker");
    this.marker = marker;
    this.headerVersion = headerVersion;
    this.dataVersion = dataVersion;
    this.dataSize = dataSize;
  }

  /**
   * Unread numeric fields start at -1 and keep that value if reading stops before them.
   */
  public PPathHeader(boolean strict) {
    this.strict = strict;
    this.marker = "";
    this.headerVersion = -1;
    this.dataVersion = -1;
    this.dataSize = -1;
    this.error = "";
  }

  /**
   * The message is replaced on each call, but the flag only ever gains true, so a later NO_ERROR
   * leaves hasError set.
   */
  private final void setError(ErrorCode code) {
    this.error = code.name();
    this.errorFlag |= !Intrinsics.areEqual(code, ErrorCode.NO_ERROR);
  }

  private final void setError(ErrorCode code, String info) {
    this.error = code.name() + "; " + info;
    this.errorFlag |= !Intrinsics.areEqual(code, ErrorCode.NO_ERROR);
  }

  /**
   * Returns true only when every field was read.
   */
  public static final boolean readFrom(PPathHeader header, PpzReader ib) {
    return header.readHeader(ib);
  }

  private final boolean readHeader(PpzReader ib) {
    // Every step after the first error is skipped, so readHeader records at most one error.
    boolean failed = false;
    byte[] bMarker = new byte[4];
    int l = ib.readBuffer(bMarker, 0, bMarker.length);
    if (ib.hasError()) {
      setError(ErrorCode.CANNOT_READ_MARKER);
      failed = true;
    }
    // A short read reports the count, for example found 3 bytes.
    if (!failed && l != 4) {
      setError(ErrorCode.CANNOT_READ_MARKER, "found " + l + " bytes");
      failed = true;
    }
    if (!failed) {
      this.marker = new String(bMarker, Charsets.UTF_8);
    }
    if (!failed) {
      this.headerVersion = ib.readByte();
      if (ib.hasError()) {
        setError(ErrorCode.CANNOT_READ_HEADER_VERSION);
        failed = true;
      }
    }
    // Old "PPS " files store the data version where the header version is expected.
    if (!failed && this.strict && Intrinsics.areEqual(this.marker, "PPS ")) {
      // Only when strict is set. A stored byte 5 becomes dataVersion 5 and headerVersion 0.
      switch (this.headerVersion) {
        case 4:
        case 5:
        case 6:
          this.dataVersion = this.headerVersion;
          this.headerVersion = 0;
          break;
      }
    }
    if (!failed) {
      // Versions 0, 1, 2 and 4 are accepted; 3 or any other value stops the read.
      switch (this.headerVersion) {
        case 0:
        case 1:
        case 2:
        case 4:
          break;
        default:
          setError(ErrorCode.UNKNOWN_HEADER_VERSION, "found headerVersion " + this.headerVersion);
          failed = true;
          break;
      }
    }
    // Version 0 headers carry no data version byte, so dataVersion stays -1 unless the strict
    // remap above set it.
    if (!failed && this.headerVersion != 0) {
      this.dataVersion = ib.readByte();
      if (ib.hasError()) {
        setError(ErrorCode.CANNOT_READ_DATA_VERSION);
        failed = true;
      }
    }
    if (failed) {
      return false;
    }
    switch (this.headerVersion) {
      case 0:
        this.dataSize = ib.readInt();
        break;
      case 1:
        // The mask reads the 16-bit size as unsigned, so a stored 0xFFFF gives 65535 rather than
        // -1.
        this.dataSize = ib.readShort() & 65535;
        break;
      case 2:
        this.dataSize = ib.readInt();
        break;
      case 4:
        this.dataSize = ib.readShort() & 65535;
        break;
    }
    if (ib.hasError()) {
      setError(ErrorCode.CANNOT_READ_DATA_SIZE);
      failed = true;
    }
    if (!failed && this.headerVersion == 0) {
      // Version 0 ends with 8 more bytes, which are skipped unread.
      ib.skipBytes(8);
    }
    return !failed;
  }

  public final String getMarker() {
    return this.marker;
  }

  /**
   * Writes the marker, header version, data version and size in that order, and stops at the first
   * failed write; unlike reading, it writes the data version byte whatever the version.
   */
  public final boolean write(PpzWriter ob, DataOutputStream hds) {
    boolean ok;
    Intrinsics.checkNotNullParameter(ob, "ob");
    Intrinsics.checkNotNullParameter(hds, "hds");
    ob.writeString(hds, this.marker);
    boolean ok2 = !ob.hasError();
    if (!ok2) {
      setError(ErrorCode.CANNOT_WRITE_MARKER);
    }
    if (ok2) {
      ob.writeByte(hds, this.headerVersion);
      ok2 = !ob.hasError();
      if (!ok2) {
        setError(ErrorCode.CANNOT_WRITE_HEADER_VERSION);
      }
    }
    if (ok2) {
      ob.writeByte(hds, this.dataVersion);
      ok2 = !ob.hasError();
      if (!ok2) {
        setError(ErrorCode.CANNOT_WRITE_DATA_VERSION);
      }
    }
    if (!ok2) {
      return ok2;
    }
    // Only versions 1, 2 and 4 have a size field that can be written; version 0 and any other
    // value fail here, after the marker and both version bytes are already written.
    switch (this.headerVersion) {
      case 2:
        ob.writeInt(hds, this.dataSize);
        ok = !ob.hasError();
        if (!ok) {
          setError(ErrorCode.CANNOT_WRITE_DATA_SIZE);
        }
        return ok;
      case 1:
      case 4:
        ob.writeShort(hds, this.dataSize);
        ok = !ob.hasError();
        if (!ok) {
          setError(ErrorCode.CANNOT_WRITE_DATA_SIZE);
        }
        return ok;
      default:
        setError(ErrorCode.UNKNOWN_HEADER_VERSION, "found " + this.headerVersion);
        return false;
    }
  }

  public final int getHeaderVersion() {
    return this.headerVersion;
  }

  public final int getDataVersion() {
    return this.dataVersion;
  }

  public final int getDataSize() {
    return this.dataSize;
  }

  public final String getError() {
    return this.error;
  }

  public final boolean hasError() {
    return this.errorFlag;
  }
}
