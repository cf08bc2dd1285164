/*
 * A Header that writes and reads no header bytes: encode and readHeader only mark it active and
 * report 0 bytes handled, both size methods return 0 whatever the input, the version is 0.0 and no
 * MUID is produced.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMKey;
import com.rsa.kmc.MUID;
import com.rsa.kmc.OriginatorInfo;

import javax.crypto.ShortBufferException;

/**
 * A representation that does no processing whatsoever.
 */
final class NullCryptoProcessor extends Header {
	@Override
	public int encode(KMKey key, OriginatorInfo ctx, byte[] iv, byte[] buf,
			int offset, boolean asBytes) throws ShortBufferException {
		active = true;
		return 0;
	}

	@Override
	public int computeSize(int iSize) {
		return 0;
	}

	@Override
	public int computeSizeFor(KMKey key, int iSize) {
		return 0;
	}

	@Override
	public int readHeader(byte[] src, int offset, int len, boolean isString) {
		active = true;
		return 0;
	}

	@Override
	protected double getVersion() {
		return 0.0;
	}

	@Override
	public MUID computeMuid() {
		return null;
	}
}
