/*
 * Writes a StateChange as two protocol values: its comment under ".changeReason" and its action's
 * numeric code under ".majorStateOperation". The work is done through the shared INSTANCE, while
 * static maps translate between StateAction values and codes in both directions.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.StateAction;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines the packing layout of {@link StateChange} instances to protocol fields.
 */
public final class StateActionCodec extends Serializer {

    private static final String CHANGE_REASON_NAME = ".changeReason";
    private static final String MAJOR_OPERATION_NAME = ".majorStateOperation";

    /**
     * UTF-8 bytes of the field names, used as tags by ValueWriter.
     */
    private static final byte[] CHANGE_REASON_BYTES = ByteUtils.toUtf8Bytes(CHANGE_REASON_NAME);
    private static final byte[] MAJOR_OPERATION_BYTES = ByteUtils.toUtf8Bytes(MAJOR_OPERATION_NAME);

    /**
     * Written in place of an empty comment, so the reason field is never empty.
     */
    private static final String NAME_SEPARATOR = ".";

    /**
     * Each code is a distinct single bit from 0x02 to 0x80, so every action has its own code.
     */
    private static final Integer ACTIVATE_CODE = Integer.valueOf(0x02);
    private static final Integer DEACTIVATE_CODE = Integer.valueOf(0x04);
    private static final Integer DESTROY_CODE = Integer.valueOf(0x08);
    private static final Integer COMPROMISE_CODE = Integer.valueOf(0x10);
    private static final Integer SET_PROTECT_ONLY_CODE = Integer.valueOf(0x20);
    private static final Integer SET_PROCESS_ONLY_CODE = Integer.valueOf(0x40);
    private static final Integer SET_PROTECT_AND_PROCESS_CODE = Integer.valueOf(0x80);

    /**
     * The two maps mirror each other, so adding an action means adding it to both with the same
     * code.
     */
    private static final Map CODE_BY_ACTION = new HashMap();
    private static final Map ACTION_BY_CODE;

    static {
        CODE_BY_ACTION.put(StateAction.ACTIVATE, ACTIVATE_CODE);
        CODE_BY_ACTION.put(StateAction.DEACTIVATE, DEACTIVATE_CODE);
        CODE_BY_ACTION.put(StateAction.DESTROY, DESTROY_CODE);
        CODE_BY_ACTION.put(StateAction.COMPROMISE, COMPROMISE_CODE);
        CODE_BY_ACTION.put(StateAction.SET_PROTECT_ONLY, SET_PROTECT_ONLY_CODE);
        CODE_BY_ACTION.put(StateAction.SET_PROCESS_ONLY, SET_PROCESS_ONLY_CODE);
        CODE_BY_ACTION.put(StateAction.SET_PROTECT_AND_PROCESS, SET_PROTECT_AND_PROCESS_CODE);

        ACTION_BY_CODE = new HashMap();
        ACTION_BY_CODE.put(ACTIVATE_CODE, StateAction.ACTIVATE);
        ACTION_BY_CODE.put(DEACTIVATE_CODE, StateAction.DEACTIVATE);
        ACTION_BY_CODE.put(DESTROY_CODE, StateAction.DESTROY);
        ACTION_BY_CODE.put(COMPROMISE_CODE, StateAction.COMPROMISE);
        ACTION_BY_CODE.put(SET_PROTECT_ONLY_CODE, StateAction.SET_PROTECT_ONLY);
        ACTION_BY_CODE.put(SET_PROCESS_ONLY_CODE, StateAction.SET_PROCESS_ONLY);
        ACTION_BY_CODE.put(SET_PROTECT_AND_PROCESS_CODE, StateAction.SET_PROTECT_AND_PROCESS);
    }

    static final StateActionCodec INSTANCE = new StateActionCodec();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private StateActionCodec() {}

    @Override
    public void writeTo(Object object, WritableByteChannel channel, ByteBuffer dest) throws KMException {
        // The comment must be non-null. An action missing from CODE_BY_ACTION leaves action null.
        StateChange change = (StateChange)object;
        String comment = change.getComment();
        Integer action = (Integer)CODE_BY_ACTION.get(change.getStateAction());
        if (comment.length() == 0) {
            comment = NAME_SEPARATOR;
        }
        // The reason is written before the operation. Example: DESTROY with comment "" writes "."
        // and then the code 8.
        ValueWriter.writeValue(channel, comment, dest, CHANGE_REASON_BYTES);
        ValueWriter.writeValue(channel, action, dest, MAJOR_OPERATION_BYTES);
    }

}
