/*
 * Serializes a DataField job record as three keyed values (job id, job definition id and job data)
 * and reads one back from a map under a parent path. Each key exists as a string for reading and
 * as UTF-8 bytes for writing, so both forms of a key must match or a written field cannot be found
 * on read.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public final class JobSerializer extends Serializer {
    private static final String JOB_ID_KEY = ".jobid";

    private static final String JOB_DEF_ID_KEY = ".jobdefid";

    private static final String JOB_DATA_KEY = ".jobdata";

    private static final byte[] JOB_ID_KEY_BYTES = ByteUtils.toUtf8Bytes(JOB_ID_KEY);

    private static final byte[] JOB_DEF_ID_KEY_BYTES = ByteUtils.toUtf8Bytes(JOB_DEF_ID_KEY);

    private static final byte[] JOB_DATA_KEY_BYTES = ByteUtils.toUtf8Bytes(JOB_DATA_KEY);

    /**
     * This is the single shared instance, and the private constructor prevents any others.
     */
    static final JobSerializer INSTANCE = new JobSerializer();

    private JobSerializer() {
        // singleton
    }

    @Override
    public void writeTo(final Object data, final WritableByteChannel output, final ByteBuffer assistBuffer)
            throws KMException {
        final DataField field = (DataField) data;
        final String jobData = field.getData();
        final Integer jobId = field.getId();
        final Integer jobDefId = field.getDefId();

        ValueWriter.writeValue(output, jobId, assistBuffer, JOB_ID_KEY_BYTES);
        ValueWriter.writeValue(output, jobDefId, assistBuffer, JOB_DEF_ID_KEY_BYTES);
        ValueWriter.writeValue(output, jobData, assistBuffer, JOB_DATA_KEY_BYTES);
    }

    @Override
    public Object readFrom(final Map map, final StringBuilder parent) throws KMException {
        // Both ids are read with the integer serializer and the data with the string codec,
        // matching the Integer and String values that writeTo emits.
        final Integer jobId = (Integer) MapPathReader.readValue(IntegerSerializer.INSTANCE, map, parent, JOB_ID_KEY);
        final Integer jobDefId = (Integer) MapPathReader.readValue(IntegerSerializer.INSTANCE, map, parent,
                JOB_DEF_ID_KEY);
        final String jobData = (String) MapPathReader.readValue(StringCodec.INSTANCE, map, parent, JOB_DATA_KEY);
        return new DataField(jobId, jobDefId, jobData);
    }
}
