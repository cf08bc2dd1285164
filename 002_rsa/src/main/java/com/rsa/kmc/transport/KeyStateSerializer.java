/*
 * Converts a KeyState to and from three keyed values: the change reason, an integer state code and
 * an integer sub-state code. Enum values travel as numbers through paired lookup maps, one map for
 * each direction. Each pair must stay an exact inverse so that a written state reads back
 * unchanged. An empty reason is sent as ".", and either that text or NO_REASON_MARKER reads back
 * as an empty reason.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.KeyState;
import com.rsa.kmc.State;
import com.rsa.kmc.SubState;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

public final class KeyStateSerializer extends Serializer {

	private static final String CHANGE_REASON_KEY = ".changeReason";
	private static final String STATE_KEY = ".state";
	private static final String SUB_STATE_KEY = ".subState";

	private static final byte[] CHANGE_REASON_KEY_BYTES = ByteUtils.toUtf8Bytes(CHANGE_REASON_KEY);
	private static final byte[] STATE_KEY_BYTES = ByteUtils.toUtf8Bytes(STATE_KEY);
	private static final byte[] SUB_STATE_KEY_BYTES = ByteUtils.toUtf8Bytes(SUB_STATE_KEY);

	private static final String NO_REASON_MARKER = "NOSAER";
	private static final String SEPARATOR = ".";

	/**
	 * The state codes are powers of two except the combined code, 24, which is the sum of the
	 * destroyed code 8 and the compromised code 16.
	 */
	private static final Integer CODE_PRE_ACTIVATED = Integer.valueOf(1);
	private static final Integer CODE_ACTIVATED = Integer.valueOf(2);
	private static final Integer CODE_DEACTIVATED = Integer.valueOf(4);
	private static final Integer CODE_DESTROYED = Integer.valueOf(8);
	private static final Integer CODE_COMPROMISED = Integer.valueOf(16);
	private static final Integer CODE_DESTROYED_COMPROMISED = Integer.valueOf(24);

	/**
	 * These maps are filled once in static blocks and not changed afterwards; a State that has no
	 * entry here is looked up as null.
	 */
	private static final Map STATE_TO_CODE = new HashMap();
	static {
		STATE_TO_CODE.put(State.PRE_ACTIVATED,
				CODE_PRE_ACTIVATED);
		STATE_TO_CODE.put(State.ACTIVATED, CODE_ACTIVATED);
		STATE_TO_CODE.put(State.DEACTIVATED,
				CODE_DEACTIVATED);
		STATE_TO_CODE.put(State.DESTROYED, CODE_DESTROYED);
		STATE_TO_CODE.put(State.COMPROMISED,
				CODE_COMPROMISED);
		STATE_TO_CODE.put(State.DESTROYED_COMPROMISED,
				CODE_DESTROYED_COMPROMISED);
	}

	private static final Map CODE_TO_STATE = new HashMap();
	static {
		CODE_TO_STATE.put(CODE_PRE_ACTIVATED,
				State.PRE_ACTIVATED);
		CODE_TO_STATE.put(CODE_ACTIVATED, State.ACTIVATED);
		CODE_TO_STATE.put(CODE_DEACTIVATED,
				State.DEACTIVATED);
		CODE_TO_STATE.put(CODE_DESTROYED, State.DESTROYED);
		CODE_TO_STATE.put(CODE_COMPROMISED,
				State.COMPROMISED);
		CODE_TO_STATE.put(CODE_DESTROYED_COMPROMISED,
				State.DESTROYED_COMPROMISED);
	}

	/**
	 * The sub-state codes are plain consecutive numbers from 1 to 4, unlike the bit-style state
	 * codes.
	 */
	private static final Integer SUB_CODE_PROTECT_ONLY = Integer.valueOf(1);
	private static final Integer SUB_CODE_PROCESS_ONLY = Integer.valueOf(2);
	private static final Integer SUB_CODE_PROTECT_AND_PROCESS = Integer.valueOf(3);
	private static final Integer SUB_CODE_NOT_APPLICABLE = Integer.valueOf(4);

	private static final Map SUB_STATE_TO_CODE = new HashMap();
	static {
		SUB_STATE_TO_CODE.put(SubState.PROTECT_ONLY,
				SUB_CODE_PROTECT_ONLY);
		SUB_STATE_TO_CODE.put(SubState.PROCESS_ONLY,
				SUB_CODE_PROCESS_ONLY);
		SUB_STATE_TO_CODE.put(
				SubState.PROTECT_AND_PROCESS,
				SUB_CODE_PROTECT_AND_PROCESS);
		SUB_STATE_TO_CODE.put(SubState.NOT_APPLICABLE,
				SUB_CODE_NOT_APPLICABLE);
	}

	private static final Map CODE_TO_SUB_STATE = new HashMap();
	static {
		CODE_TO_SUB_STATE.put(SUB_CODE_PROTECT_ONLY,
				SubState.PROTECT_ONLY);
		CODE_TO_SUB_STATE.put(SUB_CODE_PROCESS_ONLY,
				SubState.PROCESS_ONLY);
		CODE_TO_SUB_STATE.put(
				SUB_CODE_PROTECT_AND_PROCESS,
				SubState.PROTECT_AND_PROCESS);
		CODE_TO_SUB_STATE.put(SUB_CODE_NOT_APPLICABLE,
				SubState.NOT_APPLICABLE);
	}

	static final KeyStateSerializer INSTANCE = new KeyStateSerializer();

	private KeyStateSerializer() {
		super();
	}

	@Override
	public void writeTo(Object value, WritableByteChannel out,
			ByteBuffer buf) throws KMException {
		KeyState ks = (KeyState) value;
		// The comment must be non-null, because its length is read below.
		String comment = ks.getComment();
		Object intState = STATE_TO_CODE.get(ks.getState());
		Object intSubState = SUB_STATE_TO_CODE.get(ks
				.getSubState());

		// An empty reason is replaced by ".", which readFrom maps back to an empty string.
		if (comment.length() == 0) {
			comment = SEPARATOR;
		}
		// Fields are written in the order reason, state, sub-state, under the same keys that
		// readFrom reads.
		ValueWriter.writeValue(out, comment, buf, CHANGE_REASON_KEY_BYTES);
		ValueWriter.writeValue(out, intState, buf, STATE_KEY_BYTES);
		ValueWriter.writeValue(out, intSubState, buf, SUB_STATE_KEY_BYTES);
	}

	@Override
	public Object readFrom(Map ht, StringBuilder sb)
			throws KMException {

		String comment = (String) MapPathReader.readValue(
				StringCodec.INSTANCE, ht, sb,
				CHANGE_REASON_KEY);
		Integer intState = (Integer) MapPathReader.readValue(
				IntegerSerializer.INSTANCE, ht, sb, STATE_KEY);
		Integer intSubState = (Integer) MapPathReader.readValue(
				IntegerSerializer.INSTANCE, ht, sb, SUB_STATE_KEY);

		// A code that has no entry in the map yields a null state or sub-state rather than an
		// error.
		State state = (State) CODE_TO_STATE.get(intState);
		SubState subState = (SubState) CODE_TO_SUB_STATE
				.get(intSubState);
		// Both "." and the marker mean no reason, so a real reason of exactly "." also reads back
		// as an empty string.
		if (comment.equals(NO_REASON_MARKER) || comment.equals(SEPARATOR)) {
			comment = "";
		}

		return new KeyState(state, subState, comment);
	}
}
