/*
 * Writes a KeyState as three keyed values, its comment, a numeric state code and a numeric
 * sub-state code, and reads them back into a new KeyState. On write, the State and SubState
 * objects become Integer codes through stateToCode and subStateToCode; on read, codeToState and
 * codeToSubState turn them back. Each pair of maps must therefore stay the inverse of the other.
 * An empty comment is written as a marker and mapped back to empty on read.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;
import com.rsa.kmc.KeyState;
import com.rsa.kmc.State;
import com.rsa.kmc.SubState;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

public final class KeyStateSerializer extends SerializerBase {

    private static final String CHANGE_REASON_KEY = ".changeReason";
    private static final String STATE_KEY = ".state";
    private static final String SUB_STATE_KEY = ".subState";
    
    private static final byte[] CHANGE_REASON_BYTES = AsciiCodec.toBytes(CHANGE_REASON_KEY);
    private static final byte[] STATE_BYTES = AsciiCodec.toBytes(STATE_KEY);
    private static final byte[] SUB_STATE_BYTES = AsciiCodec.toBytes(SUB_STATE_KEY);

    /**
     * On read, this string and EMPTY_COMMENT_MARKER turn back into an empty comment.
     */
    private static final String NO_REASON_MARKER = "NOSAER";
    /**
     * Written in place of an empty comment. readFrom maps it back to an empty comment.
     */
    private static final String EMPTY_COMMENT_MARKER = ".";
    
    /**
     * The codes are powers of two except DESTROYED_COMPROMISED_CODE, which is 24, the sum of
     * DESTROYED_CODE (8) and COMPROMISED_CODE (16). Each code must stay distinct, since
     * codeToState is keyed on it.
     */
    private static final Integer PRE_ACTIVATED_CODE = new Integer(1);
    private static final Integer ACTIVATED_CODE = new Integer(2);
    private static final Integer DEACTIVATED_CODE = new Integer(4);
    private static final Integer DESTROYED_CODE = new Integer(8);
    private static final Integer COMPROMISED_CODE = new Integer(16);
    private static final Integer DESTROYED_COMPROMISED_CODE = new Integer(24);
    
    /**
     * Keyed on State constants; a state missing from this map looks up as null on write.
     */
    private static final Map stateToCode = new HashMap();
    static {
        stateToCode.put(State.PRE_ACTIVATED, PRE_ACTIVATED_CODE);        
        stateToCode.put(State.ACTIVATED, ACTIVATED_CODE);
        stateToCode.put(State.DEACTIVATED, DEACTIVATED_CODE);
        stateToCode.put(State.DESTROYED, DESTROYED_CODE);
        stateToCode.put(State.COMPROMISED, COMPROMISED_CODE);
        stateToCode.put(State.DESTROYED_COMPROMISED, DESTROYED_COMPROMISED_CODE);
    }
    private static final Map codeToState;
    static {
        codeToState = new HashMap();
        codeToState.put(PRE_ACTIVATED_CODE, State.PRE_ACTIVATED);                
        codeToState.put(ACTIVATED_CODE, State.ACTIVATED);
        codeToState.put(DEACTIVATED_CODE, State.DEACTIVATED);
        codeToState.put(DESTROYED_CODE, State.DESTROYED);
        codeToState.put(COMPROMISED_CODE, State.COMPROMISED);
        codeToState.put(DESTROYED_COMPROMISED_CODE, State.DESTROYED_COMPROMISED);
    }
     
    /**
     * The sub-state codes reuse the values 1 to 4 that the states also use, so the two sets are
     * told apart only by the key they are written under.
     */
    private static final Integer PROTECT_ONLY_CODE = new Integer(1); 
    private static final Integer PROCESS_ONLY_CODE = new Integer(2); 
    private static final Integer PROTECT_AND_PROCESS_CODE = new Integer(3);
    private static final Integer NOT_APPLICABLE_CODE = new Integer(4);
    
    private static final Map subStateToCode = new HashMap();
    static {
        subStateToCode.put(SubState.PROTECT_ONLY, PROTECT_ONLY_CODE);
        subStateToCode.put(SubState.PROCESS_ONLY, PROCESS_ONLY_CODE); 
        subStateToCode.put(SubState.PROTECT_AND_PROCESS, PROTECT_AND_PROCESS_CODE);
        subStateToCode.put(SubState.NOT_APPLICABLE, NOT_APPLICABLE_CODE); 
    }
    private static final Map codeToSubState;
    static {
        codeToSubState = new HashMap();
        codeToSubState.put(PROTECT_ONLY_CODE, SubState.PROTECT_ONLY);
        codeToSubState.put(PROCESS_ONLY_CODE, SubState.PROCESS_ONLY); 
        codeToSubState.put(PROTECT_AND_PROCESS_CODE, SubState.PROTECT_AND_PROCESS);
        codeToSubState.put(NOT_APPLICABLE_CODE, SubState.NOT_APPLICABLE); 
    }

    static final KeyStateSerializer INSTANCE = new KeyStateSerializer();
    
    private KeyStateSerializer() {
    }
    
    public void writeTo(
    		Object obj, 
    		WritableByteChannel out,
    		ByteBuffer buffer) throws KMException {
        KeyState keyState = (KeyState)obj;
        String changeReason = keyState.getComment();
        Object stateNum = stateToCode.get(keyState.getState());
        Object subStateNum = subStateToCode.get(keyState.getSubState());
        
        // getComment must not return null, since length() is called on it. An empty comment is
        // replaced by "." before writing, so a comment that really is "." also comes back empty
        // from readFrom.
        if (changeReason.length() == 0) {
            changeReason = EMPTY_COMMENT_MARKER;
        }
        
    	// The key bytes written here must match the key strings that readFrom looks up.
    	ChannelValueWriter.writeValue(out, changeReason, buffer, CHANGE_REASON_BYTES);
    	ChannelValueWriter.writeValue(out, stateNum, buffer, STATE_BYTES);
    	ChannelValueWriter.writeValue(out, subStateNum, buffer, SUB_STATE_BYTES);
    }

	public Object readFrom(Map tagMap, StringBuffer tagAccumulator) 
			throws KMException {
        String changeReason = (String)MapValueReader.readValue(
                StringCodec.INSTANCE,
                tagMap, 
                tagAccumulator, 
                CHANGE_REASON_KEY);
        
        Integer stateNum = (Integer)MapValueReader.readValue(
                IntegerEntryCodec.INSTANCE,
                tagMap, 
                tagAccumulator, 
                STATE_KEY);
        
        Integer subStateNum = (Integer)MapValueReader.readValue(
                IntegerEntryCodec.INSTANCE,
                tagMap, 
                tagAccumulator, 
                SUB_STATE_KEY);
        
        // HashMap lookup compares Integer values, so a freshly read code still finds its entry; a
        // code not in the map yields a null state or sub-state.
        State state = (State)codeToState.get(stateNum);
        SubState subState = (SubState)codeToSubState.get(subStateNum);
        
        // Both markers collapse to an empty comment, which undoes the substitution made in
        // writeTo.
        if (changeReason.equals(NO_REASON_MARKER) || changeReason.equals(EMPTY_COMMENT_MARKER)) {
            changeReason = "";
        }
        
        return new KeyState(state, subState, changeReason);
	}

}
