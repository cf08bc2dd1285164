/*
 * Writes a key state change as two tagged values: the change reason text and an integer code for
 * the state action. writeTo takes the comment and the action from a KeyStateOperation. It looks up
 * the action's code in ACTION_TO_CODE and sends both values through TaggedValueWriter with
 * precomputed tag bytes, reason first.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;
import com.rsa.kmc.StateAction;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializes key state change operations as tagged values.
 */
public final class StateChangeSerializer extends SerializerBase {
    private static final String CHANGE_REASON_TAG = ".changeReason";
    private static final String STATE_OPERATION_TAG = ".majorStateOperation";

    /**
     * The tag bytes are built once at class load, so each write reuses them instead of encoding
     * the tag strings again.
     */
    private static final byte[] CHANGE_REASON_BYTES =
        AsciiCodec.toBytes(CHANGE_REASON_TAG);
    private static final byte[] STATE_OPERATION_BYTES =
        AsciiCodec.toBytes(STATE_OPERATION_TAG);

    private static final String DOT_TAG = ".";

    
    // *** Constructors ***

    private StateChangeSerializer() {
    }

    // *** Public Methods ***

    /**
     * This method serializes a KeyStateOperation object into the supplied
     * stream as a sequence of bytes, of the form
     * <p>
     *     <code>.changeReason = [serialized string]</code>
     * <p>
     *     <code>.majorStateOperation = [serialized integer]</code>
     * <p>
     * If the KeyStateOperation's "comment" field is empty, then <code>.</code>
     * is written instead of the actual string.
     */
    public void writeTo(Object obj, WritableByteChannel channel,
            ByteBuffer buf) throws KMException {
        KeyStateOperation stateChange = (KeyStateOperation) obj;
        String comment = stateChange.getComment();
        // An action missing from ACTION_TO_CODE gives a null code from HashMap.get, so each new
        // StateAction needs an entry in that table.
        Integer majorStateOperation = (Integer)
            ACTION_TO_CODE.get(stateChange.getAction());
        
        // An empty reason is replaced by DOT_TAG, so the written reason is never empty; a comment
        // such as "x" passes through unchanged.
        if (comment.length() == 0) {
            // An empty comment is written as ".".
            comment = DOT_TAG;
        }
        
        TaggedValueWriter.write(channel, comment, buf, CHANGE_REASON_BYTES);
        TaggedValueWriter.write(channel, majorStateOperation, buf,
            STATE_OPERATION_BYTES);
    }
    
    // Private fields

    private static final Integer ACTIVATE_CODE = new Integer(2);
    /**
     * Each code is a distinct power of two from 2 to 128, one per action. Changing a value changes
     * the integer that is written for that action.
     */
    private static final Integer DEACTIVATE_CODE = new Integer(4);
    private static final Integer DESTROY_CODE = new Integer(8);
    private static final Integer COMPROMISE_CODE = new Integer(16);
    private static final Integer PROTECT_ONLY_CODE = new Integer(32);
    private static final Integer PROCESS_ONLY_CODE = new Integer(64);
    private static final Integer PROTECT_AND_PROCESS_CODE = new Integer(128);

    /**
     * Static initializers run in textual order and INSTANCE is created last, so this table is
     * filled before any write can happen.
     */
    private static final Map ACTION_TO_CODE = new HashMap();
    
    static { 
        ACTION_TO_CODE.put(StateAction.ACTIVATE, ACTIVATE_CODE);
        ACTION_TO_CODE.put(StateAction.DEACTIVATE, DEACTIVATE_CODE);
        ACTION_TO_CODE.put(StateAction.DESTROY, DESTROY_CODE);
        ACTION_TO_CODE.put(StateAction.COMPROMISE, COMPROMISE_CODE);
        ACTION_TO_CODE.put(StateAction.SET_PROTECT_ONLY, PROTECT_ONLY_CODE);
        ACTION_TO_CODE.put(StateAction.SET_PROCESS_ONLY, PROCESS_ONLY_CODE);
        ACTION_TO_CODE.put(StateAction.SET_PROTECT_AND_PROCESS,
            PROTECT_AND_PROCESS_CODE);
    }

    /**
     * Holds the same seven pairs as ACTION_TO_CODE, reversed. An added action must be entered in
     * both tables to keep them inverse.
     */
    private static final Map CODE_TO_ACTION = new HashMap();
    
    static { 
        CODE_TO_ACTION.put(ACTIVATE_CODE, StateAction.ACTIVATE);
        CODE_TO_ACTION.put(DEACTIVATE_CODE, StateAction.DEACTIVATE);
        CODE_TO_ACTION.put(DESTROY_CODE, StateAction.DESTROY);
        CODE_TO_ACTION.put(COMPROMISE_CODE, StateAction.COMPROMISE);
        CODE_TO_ACTION.put(PROTECT_ONLY_CODE, StateAction.SET_PROTECT_ONLY);
        CODE_TO_ACTION.put(PROCESS_ONLY_CODE, StateAction.SET_PROCESS_ONLY);
        CODE_TO_ACTION.put(PROTECT_AND_PROCESS_CODE,
            StateAction.SET_PROTECT_AND_PROCESS);
    }

    // Package members.

    static final StateChangeSerializer INSTANCE = new StateChangeSerializer();
} // End class
