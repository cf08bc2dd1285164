package com.rsa.kmc.transport;

/**
 * Radix of the format-preserving cipher for a format's charset code (see AlphabetCodec).
 */
public class BlockSize {

    /**
     * @param charset 1 digits, 4 letters, 5 digits and letters
     * @return the number of symbols in that alphabet
     * @throws ClientException for any other code
     */
    public static int blockSize(int charset) throws ClientException {
        switch (charset) {
        case 1:
            return 10;
        case 4:
            return 52;
        case 5:
            return 62;
        default:
            throw new ClientException("Unsupported charset " + charset);
        }
    }
}
