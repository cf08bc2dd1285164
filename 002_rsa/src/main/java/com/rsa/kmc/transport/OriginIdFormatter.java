/*
 * Appends ": originid= " and an origin id to a message being built. It adds nothing when the
 * settings carry no originator info or the id is null.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.MUID;
import com.rsa.kmc.OriginatorInfo;

/**
 * Appends an origin id to a message being built.
 */
public final class OriginIdFormatter {

    private OriginIdFormatter() {
        // no ctor
    }

    public static void appendOriginId(ClientSettings settings, StringBuilder sb) {
        OriginatorInfo originatorInfo = settings.getOriginatorInfo();
        if (originatorInfo != null) {
            appendOriginId(originatorInfo.getOriginId(), sb);
        }
    }

    public static void appendOriginId(MUID muid, StringBuilder sb) {
        if (muid != null) {
            // For example, if sb holds "login failed" and the id prints as X, the result is "login
            // failed: originid= X".
            sb.append(": originid= ");
            sb.append(muid);
        }
    }
}
