/*
 * Byte-level helpers for reading an exact number of bytes and for variable-length int and long
 * encodings. The packed int format writes 7 value bits per byte, most significant group first,
 * with 0x80 set on every byte except the last. The signed variant also puts the sign in bit 0x40
 * of the first byte. The packed long format writes a header byte, with the sign in 0x80 and the
 * byte count in the low bits, followed by little-endian bytes. Each write method has a matching
 * read method, and the stream and Object overloads use identical bytes.
 */
package backstage.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

public class StreamTool {

  public static final void readFully(byte[] b, InputStream in) throws IOException {
    readFully(b, 0, b.length, in);
  }

  /**
   * The loop is needed because one read may return fewer bytes than asked. If the stream ends
   * before len bytes, EOFException is thrown and the bytes read so far stay in b. A len of 0
   * returns without reading.
   */
  public static final void readFully(byte[] b, int off, int len, InputStream in)
      throws IOException {
    if (len < 0) {
      throw new IndexOutOfBoundsException();
    }
    for (int total = 0; total < len;) {
      int got = in.read(b, off + total, len - total);
      if (got < 0) {
        throw new EOFException();
      }
      total += got;
    }
  }

  // PACKED INT METHODS
  public static final void writePackedInt(int i, OutputStream out) throws IOException {
    // Negative values are not encoded. They are reported on standard error with a stack trace and
    // written as a single 0 byte, so the reader gets 0.
    if (i < 0) {
      System.err.println("[StreamTool#writePackedInt] invalid number: " + i);
      Thread.dumpStack();
      out.write(0);
    }
    else if (i <= 0x0000007f) {
      out.write(i);
    }
    else if (i <= 0x00003fff) {
      out.write((i >> 7) | 0x80);
      out.write((i & 0x7f));
    }
    else if (i <= 0x001fffff) {
      out.write((i >> 14 & 0x7f) | 0x80);
      out.write((i >> 7 & 0x7f) | 0x80);
      out.write((i & 0x7f));
    }
    else if (i <= 0x0fffffff) {
      out.write((i >> 21 & 0x7f) | 0x80);
      out.write((i >> 14 & 0x7f) | 0x80);
      out.write((i >> 7 & 0x7f) | 0x80);
      out.write((i & 0x7f));
    }
    else {
      out.write((i >> 28 & 0x7f) | 0x80);
      out.write((i >> 21 & 0x7f) | 0x80);
      out.write((i >> 14 & 0x7f) | 0x80);
      out.write((i >> 7 & 0x7f) | 0x80);
      out.write((i & 0x7f));
    }
  }

  /**
   * This overload writes the same bytes as the OutputStream one. Any IOException from
   * ObjectOutput.write is rethrown undeclared through sneakyThrow.
   */
  public static final void writePackedInt(int i, ObjectOutput out) {
    try {
      if (i < 0) {
        System.err.println("[StreamTool#writePackedInt] invalid number: " + i);
        Thread.dumpStack();
        out.write(0);
      }
      else if (i <= 0x0000007f) {
        out.write(i);
      }
      else if (i <= 0x00003fff) {
        out.write((i >> 7) | 0x80);
        out.write((i & 0x7f));
      }
      else if (i <= 0x001fffff) {
        out.write((i >> 14 & 0x7f) | 0x80);
        out.write((i >> 7 & 0x7f) | 0x80);
        out.write((i & 0x7f));
      }
      else if (i <= 0x0fffffff) {
        out.write((i >> 21 & 0x7f) | 0x80);
        out.write((i >> 14 & 0x7f) | 0x80);
        out.write((i >> 7 & 0x7f) | 0x80);
        out.write((i & 0x7f));
      }
      else {
        out.write((i >> 28 & 0x7f) | 0x80);
        out.write((i >> 21 & 0x7f) | 0x80);
        out.write((i >> 14 & 0x7f) | 0x80);
        out.write((i >> 7 & 0x7f) | 0x80);
        out.write((i & 0x7f));
      }
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Each step shifts the accumulated value left 7 bits and ORs in the next byte's low 7 bits,
   * until a byte without 0x80 ends the value. At most five bytes are read, and the fifth ends the
   * value whatever its 0x80 bit. A read of -1 means the stream ended mid-value and throws
   * EOFException.
   */
  public static final int readPackedInt(InputStream in) throws IOException {
    int i = in.read();
    if (i < 0) {
      throw new java.io.EOFException();
    }
    else if ((i & 0x80) == 0) {
      /* 1 byte: 0 to 127 decimal is 0XXXXXXX binary */
      return (i & 0x7f);
    }
    else {
      i = (i & 0x7f) << 7;
      int val = in.read();
      if (val < 0) {
        throw new java.io.EOFException();
      }
      else if ((val & 0x80) == 0) {
        /* 2 bytes: 128 to 16383 decimal is 1XXXXXXX binary */
        return (i | (val & 0x7f));
      }
      else {
        i |= (val & 0x7f);
        i <<= 7;
        val = in.read();
        if (val < 0) {
          throw new java.io.EOFException();
        }
        else if ((val & 0x80) == 0) {
          /* 3 bytes: 16384 to 2097151 decimal is 1XXXXXXX binary */
          return (i | (val & 0x7f));
        }
        else {
          i |= (val & 0x7f);
          i <<= 7;
          val = in.read();
          if (val < 0) {
            throw new java.io.EOFException();
          }
          else if ((val & 0x80) == 0) {
            /* 4 bytes: 2097152 to 268435455 decimal is 1XXXXXXX binary */
            return (i | (val & 0x7f));
          }
          else {
            i |= (val & 0x7f);
            i <<= 7;
            val = in.read();
            if (val < 0) {
              throw new java.io.EOFException();
            }
            /* 5 bytes: 268435456 and above */
            return (i | (val & 0x7f));
          }
        }
      }
    }
  }

  public static final int readPackedInt(ObjectInput in) throws IOException {
    int i = in.read();
    if (i < 0) {
      throw new java.io.EOFException();
    }
    else if ((i & 0x80) == 0) {
      /* 1 byte: 0 to 127 decimal is 0XXXXXXX binary */
      return (i & 0x7f);
    }
    else {
      i = (i & 0x7f) << 7;
      int val = in.read();
      if (val < 0) {
        throw new java.io.EOFException();
      }
      else if ((val & 0x80) == 0) {
        /* 2 bytes: 128 to 16383 decimal is 1XXXXXXX binary */
        return (i | (val & 0x7f));
      }
      else {
        i |= (val & 0x7f);
        i <<= 7;
        val = in.read();
        if (val < 0) {
          throw new java.io.EOFException();
        }
        else if ((val & 0x80) == 0) {
          /* 3 bytes: 16384 to 2097151 decimal is 1XXXXXXX binary */
          return (i | (val & 0x7f));
        }
        else {
          i |= (val & 0x7f);
          i <<= 7;
          val = in.read();
          if (val < 0) {
            throw new java.io.EOFException();
          }
          else if ((val & 0x80) == 0) {
            /* 4 bytes: 2097152 to 268435455 decimal is 1XXXXXXX binary */
            return (i | (val & 0x7f));
          }
          else {
            i |= (val & 0x7f);
            i <<= 7;
            val = in.read();
            if (val < 0) {
              throw new java.io.EOFException();
            }
            /* 5 bytes: 268435456 and above */
            return (i | (val & 0x7f));
          }
        }
      }
    }
  }

  /**
   * Only the bytes in.available() reports are consumed, so a value split across arrivals is
   * finished by later calls. A complete value is returned as non-negative. A partial value is
   * already shifted 7 bits for the next byte, so it is a multiple of 128 and never clashes with
   * the -1 used for zero. Example: byte 0x82 alone returns -256, and a later call with off -256
   * and byte 0x2C returns 256 | 44 = 300.
   */
  public static final int readPackedIntOffset(InputStream in, int off) throws IOException {
    /* value assumed positive; off is 0 at first, then the last result: the negated partial value (-1 for 0) */
    int i = (off == -1) ? 0 : (-off);
    /* calculate how many bytes remaining in input stream to decode */
    int j = in.available();
    if (j > 0) {
      int val;
      while (j > 0) {
        val = in.read();
        if (val < 0) {
          throw new java.io.EOFException();
        }
        j--;
        if ((val & 0x80) == 0)
          return (i | val);
        i |= (val & 0x7f);
        i <<= 7;
      }
    }
    return (i == 0) ? -1 : (-i);
  }

  /**
   * absVal keeps the low 31 bits, and the sign moves to 0x40 of the first byte, leaving that byte
   * 6 value bits and each later byte 7. Negative values keep their two's-complement low bits
   * rather than their magnitude, so the reader restores them exactly by ORing the sign bit back.
   * Example: 100 is not below 63, so it is written as 0x80 then 0x64.
   */
  public static final void writeSignedPackedInt(int val, ObjectOutput out) throws IOException {
    // bit 0x40 of the first byte carries the sign, bit 0x80 marks a following byte
    int absVal = (val & 0x7FFFFFFF);
    int signMask = (val & 0x80000000) != 0 ? 64 : 0;
    if (absVal < 63) {
      out.write(signMask | (absVal));
    }
    else if (absVal <= 8191) {
      out.write(signMask | ((absVal >> 7) | 128));
      out.write((absVal & 127));
    }
    else if (absVal <= 1048575) {
      out.write(signMask | (((absVal >> 14) & 63) | 128));
      out.write((((absVal >> 7) & 127) | 128));
      out.write((absVal & 127));
    }
    else if (absVal <= 134217727) {
      out.write(signMask | (((absVal >> 21) & 63) | 128));
      out.write((((absVal >> 14) & 127) | 128));
      out.write((((absVal >> 7) & 127) | 128));
      out.write((absVal & 127));
    }
    else {
      out.write(signMask | (((absVal >> 28) & 63) | 128));
      out.write((((absVal >> 21) & 127) | 128));
      out.write((((absVal >> 14) & 127) | 128));
      out.write((((absVal >> 7) & 127) | 128));
      out.write((absVal & 127));
    }
  }

  /**
   * The sign bit is removed before the EOF test. A -1 read stays negative after masking, so end of
   * stream is still detected. Decoding then follows readPackedInt, with signMask ORed into the
   * result.
   */
  public static final int readSignedPackedInt(ObjectInput in) throws IOException {
    // bit 0x40 of the first byte carries the sign, bit 0x80 marks a following byte
    int i = in.read();
    int signMask = ((i & 64) != 0) ? 0x80000000 : 0;
    i = (i & (~64));
    if (i < 0) {
      throw new java.io.EOFException();
    }
    else if ((i & 128) == 0) {
      return (signMask | (i & 127));
    }
    else {
      i = (i & 127) << 7;
      int val = in.read();
      if (val < 0) {
        throw new java.io.EOFException();
      }
      else if ((val & 128) == 0) {
        return (signMask | (i | (val & 0x7f)));
      }
      else {
        i |= (val & 0x7f);
        i <<= 7;
        val = in.read();
        if (val < 0) {
          throw new java.io.EOFException();
        }
        else if ((val & 0x80) == 0) {
          return (signMask | (i | (val & 0x7f)));
        }
        else {
          i |= (val & 0x7f);
          i <<= 7;
          val = in.read();
          if (val < 0) {
            throw new java.io.EOFException();
          }
          else if ((val & 0x80) == 0) {
            return (signMask | (i | (val & 0x7f)));
          }
          else {
            i |= (val & 0x7f);
            i <<= 7;
            val = in.read();
            if (val < 0) {
              throw new java.io.EOFException();
            }
            return (signMask | (i | (val & 0x7f)));
          }
        }
      }
    }
  }

  /**
   * bits holds the number of magnitude bytes after the header and is also the return value.
   * Example: 1000 (0x3E8) is at most 0xFFFF, so the output is header 2, then 0xE8 and 0x03. absVal
   * is the low 63 bits, so negative values round-trip through the sign bit exactly rather than by
   * magnitude.
   */
  public static final int writePackedLong(long val, ObjectOutput out) throws IOException {
    int bits = 0;
    long absVal = (val & 0x7FFFFFFFFFFFFFFFL);
    int signMask = ((val & 0x8000000000000000L) != 0) ? 128 : 0;
    if (absVal == 0) {
      /* zero magnitude: a header byte holding only the sign */
      out.write(signMask);
    }
    else if (absVal <= 0xFF) {
      out.write(signMask | (bits = 1));
    }
    else if (absVal <= 0xFFFF) {
      out.write(signMask | (bits = 2));
    }
    else if (absVal <= 0xFFFFFF) {
      out.write(signMask | (bits = 3));
    }
    else if (absVal <= 0xFFFFFFFFL) {
      out.write(signMask | (bits = 4));
    }
    else if (absVal <= 0xFFFFFFFFFFL) {
      out.write(signMask | (bits = 5));
    }
    else if (absVal <= 0xFFFFFFFFFFFFL) {
      out.write(signMask | (bits = 6));
    }
    else if (absVal <= 0xFFFFFFFFFFFFFFL) {
      out.write(signMask | (bits = 7));
    }
    else {
      out.write(signMask | (bits = 8));
    }
    for (int i = 0; i < bits; i++) {
      out.write((int) (absVal >> (8 * i)));
    }
    return bits;
  }

  /**
   * A header of 0 returns 0 without reading further. A header of 0x80 alone gives a count of 0 and
   * returns Long.MIN_VALUE, which is what writePackedLong writes for it.
   */
  public static final long readPackedLong(ObjectInput in) throws IOException {
    long ret = 0;
    int bits = in.read();
    if (bits < 0) {
      throw new java.io.EOFException();
    }
    else if (bits == 0) {
      return (0);
    }
    else {
      long val = 0;
      long signMask = ((bits & 0x80) != 0) ? Long.MIN_VALUE : 0l;
      bits = (bits & 0x7f);
      for (int i = 0; i < bits; i++) {
        val = in.read();
        if (val < 0) {
          throw new java.io.EOFException();
        }
        // val is a long, so shifts of up to 56 bits keep all eight bytes.
        ret |= (val << (8 * i));
      }
      return (ret | signMask);
    }
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site and the cast is unchecked, so checked
    // exceptions get past the compiler. The return type only lets callers write throw
    // sneakyThrow(t).
    throw (T) thrown;
  }

}
