package com.melrolia.DataCollect.Common.Util;

import com.melrolia.DataCollect.Cmd.DCEventSet;
import com.melrolia.DataCollect.Common.Logger;

import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;

import java.io.ByteArrayOutputStream;

public class PktStream {
    private final static String TAG = PktStream.class.getSimpleName();

    /** The set in Avro binary encoding (no container, no schema), or null when it cannot be written. */
    public static byte[] getBytesFromEventSet(DCEventSet eventSet) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(bos, null);
            new GenericDatumWriter<DCEventSet>(DCEventSet.SCHEMA$).write(eventSet, encoder);
            encoder.flush();
            return bos.toByteArray();
        } catch (Exception e) {
            Logger.e(TAG, "getBytesFromEventSet() Exception = " + e);
            return null;
        }
    }

    /** The bytes read as one unsigned big-endian number. */
    public static long byteArrayToVal(byte[] byData) {
        long lVal = 0;
        for (int i = 0; i < byData.length; i++) {
            lVal = (lVal << 8) | (byData[i] & 0xFF);
        }
        return lVal;
    }
}
