/*
 * Base for transport header formats. It picks a concrete codec either from a HeaderFormat (create)
 * or from the bytes at an offset (detect). It also normalises incoming data (decode) by rewriting
 * a leading decimal type prefix into a 4-byte integer, including when that prefix sits inside
 * Base64 text. Subclasses encode and parse headers and fill the shared protected fields.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.HeaderFormat;
import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.KMUUID;
import com.rsa.kmc.MUID;
import com.rsa.kmc.OriginatorInfo;
import com.rsa.kmc.TransportException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.crypto.ShortBufferException;

abstract class Header {

    /**
     *  These fields capture the essential data elements of the data format headers.
     *  Each header implementation is responsible for setting these fields when reading
     *  and writing headers.
     */

	public static final int MAX_RECORD_SIZE = 1000;
	public static final int HEADER_SIZE = 12;

	// A '0' const.
	protected static final byte NULL_BYTE = 0;

	protected static final String OUTPUT_TOO_SHORT_MESSAGE = "Output buffer too short.";

	protected MUID muid;
	protected KMUUID uuid;
	protected MUID sourceMuid;
	protected int length;
	protected byte[] data;
	protected boolean active;
	
    /**
     * Maps each format to its codec, with VERSION_2_7 and DEFAULT sharing MuidHeader. Any other
     * value, null included, throws KMHeaderException.
     */
    public static Header create(HeaderFormat headerFormat) throws KMHeaderException
    {
        if (headerFormat == HeaderFormat.NONE) {
            return new NullCryptoProcessor();
        } else if (headerFormat == HeaderFormat.VERSION_1_5) {
            return new KeyHeaderProcessor();
        } else if (headerFormat == HeaderFormat.VERSION_1_5_BASE64) {
            return new SealedHeaderCodec();
        } else if (headerFormat == HeaderFormat.VERSION_2_1) {
            return new HeaderV21();
        } else if (headerFormat == HeaderFormat.VERSION_2_7 || headerFormat == HeaderFormat.DEFAULT) {
            return new MuidHeader();
        } else {
            throw new KMHeaderException("Unknown HeaderFormat.");
        }
    }

	/**
	 * The checks are ordered. A 2.1 header comes back untouched as the whole input array. A
	 * numeric-prefix header comes back as a converted copy of just the given range. Base64 text is
	 * decoded, converted and re-encoded. Anything else returns the same array.
	 */
	public static byte[] decode(byte[] input, int start, int length) throws KMHeaderException {
	    if (HeaderV21.matches(input, start)) {
	        return input;
	    }
	    if (KeyHeaderProcessor.isValidHeaderRange(input, start, length)) {
	        return convertNumericPrefix(java.util.Arrays.copyOfRange(input, start, start + length));
	    }

        if (SealedHeaderCodec.matchesPrefix(input, start, length)) {
            byte[] result;
            try {
                String b64 = new String(input, start, length).trim();
                // mainSep marks the end of the first Base64 block. If its '=' is directly followed
                // by another, the pair is treated as one "==" pad and mainSep moves to the second.
                int mainSep = b64.indexOf("=", 0);
                int padSep = b64.indexOf("=", mainSep + 1);
                if (mainSep+1 == padSep) {
                    mainSep = padSep;
                }
                int lastSep = b64.lastIndexOf("=");
                // The text is one block when it has no '=' or when its only pad ends it. For
                // example, an 8-char string with '=' at 6 and 7 gives mainSep 7, lastSep 7 and
                // length 8, so it is decoded whole.
                if (mainSep == -1 || (mainSep == lastSep && b64.length() == mainSep + 1)) {
                    result = com.rsa.kmc.transport.Base64.decode(b64);
                } else {
                    // Otherwise two blocks were joined. With '=' at index 3 and 7, chars 0-3 and
                    // 4-7 are decoded separately and their bytes concatenated.
                    byte[] first = com.rsa.kmc.transport.Base64.decode(b64.substring(0, mainSep + 1));
                    byte[] second = com.rsa.kmc.transport.Base64.decode(b64.substring(mainSep + 1));
                    int firstLength = first.length;
                    int secondLength = second.length;
                    result = new byte[firstLength + secondLength];
                    System.arraycopy(first, 0, result, 0, firstLength);
                    System.arraycopy(second, 0, result, firstLength, secondLength);
                }
            } catch (TransportException transportException) {
                throw new KMHeaderException(transportException.getMessage());
            }
            // The prefix conversion runs on the decoded bytes, and the result is turned back into
            // Base64 text returned as platform-charset bytes.
            result = Header.convertNumericPrefix(result);
            return Base64.encode(result).getBytes();
        }
        return input;
	}

    /**
     * Finds the first zero byte. If the bytes before it are a non-empty run of digits, they are
     * replaced by their value as a 4-byte big-endian int. Example: '1','2',0,P... of length 3+n
     * becomes 0,0,0,12,0,P... of length 5+n. No zero byte, an empty prefix or any non-digit leaves
     * the input unchanged.
     */
    private static byte[] convertNumericPrefix(byte[] input) throws KMHeaderException {
        int nullPosition = -1;
        for (int i = 0; i < input.length; i++) {
            if (NULL_BYTE == input[i]) {
                nullPosition = i;
                break;
            }
        }
        if (nullPosition == -1) {
            return input;
        }
        byte[] prefix = new byte[nullPosition];
        System.arraycopy(input, 0, prefix, 0, nullPosition);
        String prefixAsString = new String(prefix);
        char[] arr = prefixAsString.toCharArray();
        boolean isNumeric = true;
        for (int i = 0; i < arr.length; i++) {
            if (!Character.isDigit(arr[i])) {
                isNumeric = false;
                break;
            }
        }
        if (!isNumeric || prefixAsString.trim().length() <= 0) {
            return input;
        }
        int typeId = Integer.parseInt(prefixAsString);
        byte[] typeBytes;
        try {
            typeBytes = Header.intToBytes(typeId);
        } catch (IOException ioException) {
            throw new KMHeaderException("Unknown HeaderFormat.");
        }
        // Four bytes for the int plus everything from the zero byte onward, the zero byte
        // included.
        byte[] filtered = new byte[input.length + 4 - nullPosition];
        System.arraycopy(typeBytes, 0, filtered, 0, 4);
        System.arraycopy(input, nullPosition, filtered, 4, input.length - nullPosition);
        return filtered;
    }

    /**
     * DataOutputStream.writeInt writes exactly four bytes, high byte first.
     */
    private static byte[] intToBytes(int value) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(value);
        dos.flush();
        return bos.toByteArray();
    }
    /**
     * Order decides ties: the MUID magic is checked first, then the 2.1 magic, then
     * KeyHeaderProcessor's null-terminator test before SealedHeaderCodec's. No match throws.
     */
    public static Header detect(byte[] input, int start) throws KMHeaderException
    {
        if (MuidHeader.matchesMagic(input, start)) {
            return new MuidHeader();
        } else if (HeaderV21.matches(input, start)) {
            return new HeaderV21();
        } else if (KeyHeaderProcessor.hasNullTerminator(input, start)) {
            return new KeyHeaderProcessor();
        } else if (SealedHeaderCodec.hasNullTerminator(input, start)) {
            return new SealedHeaderCodec();
        } else {
            throw new KMHeaderException("No header found.");
        }
    }

	public abstract int encode(KMKey key, OriginatorInfo originatorInfo, byte[] src, byte[] dest, int offset, boolean framed) throws ShortBufferException;

	public abstract int computeSize(int plaintextLength);

	public abstract int computeSizeFor(KMKey key, int plaintextLength);

	public abstract int readHeader(byte[] data, int offset, int size, boolean framed) throws KMHeaderException;

	public boolean isStreaming() {
	    return false;
	}

	public MUID getMuid() {
		return muid;
	}

	public KMUUID getUuid() {
		return uuid;
	}

	public abstract MUID computeMuid();

	public int getLength() {
		return length;
	}

	public byte[] getData() {
		return data;
	}

    public boolean isActive() {
        return active;
    }
    
    protected abstract double getVersion();
	
	/**
	 * muid is not cleared, so getMuid still returns the value from before the reset.
	 */
	public void reset() {
		active = false;
		uuid = null;
		sourceMuid = null;
		length = 0;
		data = null;
	}


}
