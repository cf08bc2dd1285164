/*
 * Protects data three ways (default encryption, encryption with a 2.1 header, and signing) and
 * expects extractOriginId to return this client's own origin id from each. Looking that id up on
 * the server must give back the same originator fields. The test also expects a 1.5 header, which
 * the code refuses to read an origin from, and an unregistered MUID to throw.
 */
package com.rsa.kmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Read the originator id from data the client protected, and look the originator up on the
 * server.
 */
public class OriginatorTest extends ConnectedTest {

    @Test
    public void extractsOriginIdAndLooksUpOriginator() throws Exception {
        OriginatorInfo own = config.getOriginatorInfo();
        byte[] data = "secret".getBytes("UTF-8");
        byte[][] written = { ctx.encrypt("AES_CBC_256", data), ctx.encrypt("AES_CBC_256", data, HeaderFormat.VERSION_2_1),
                ctx.signData("RSA_2048", data, DigestAlgorithm.RSA_WITH_SHA256) };
        for (int i = 0; i < written.length; i++) {
            assertEquals(own.getOriginId(), ctx.extractOriginId(written[i]));
        }

        // Every field of the server's record must match what the config holds for itself.
        OriginatorInfo found = ctx.lookupOriginatorInfo(ctx.extractOriginId(written[0]));
        assertEquals(own.getOriginId(), found.getOriginId());
        assertEquals(own.getAppName(), found.getAppName());
        assertEquals(own.getClientIp(), found.getClientIp());
        assertEquals(own.getHostName(), found.getHostName());
        assertEquals(own.getUserLogin(), found.getUserLogin());
        assertEquals(own.getRegistrationDate(), found.getRegistrationDate());
        assertEquals(own.getIssuer(), found.getIssuer());
        assertEquals(own.getSerialNumber(), found.getSerialNumber());

        try {
            ctx.extractOriginId(ctx.encrypt("AES_CBC_256", data, HeaderFormat.VERSION_1_5));
            fail("an origin id from a 1.5 header");
        } catch (KMException expected) {
        }
        try {
            ctx.lookupOriginatorInfo(new MUID(new byte[32]));
            fail("an unknown originator was found");
        } catch (KMException expected) {
        }
    }
}
