package com.melrolia.DataCollect.Cmd;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecordBase;

/** Device facts sent with the first event set of a run; filled by GetPhoneProp. */
public class DCPhoneEvent extends SpecificRecordBase {
    public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"DCPhoneEvent\","
            + "\"namespace\":\"com.melrolia.DataCollect.Cmd\",\"fields\":["
            + "{\"name\":\"Manufacturer\",\"type\":\"string\"},"
            + "{\"name\":\"Model\",\"type\":\"string\"},"
            + "{\"name\":\"OSVersion\",\"type\":\"string\"},"
            + "{\"name\":\"SDKInt\",\"type\":\"int\"},"
            + "{\"name\":\"NetType\",\"type\":\"int\"},"
            + "{\"name\":\"Locale\",\"type\":\"string\"}]}");

    public CharSequence Manufacturer = "";
    public CharSequence Model = "";
    public CharSequence OSVersion = "";
    public int SDKInt;
    public int NetType;
    public CharSequence Locale = "";

    @Override
    public Schema getSchema() {
        return SCHEMA$;
    }

    @Override
    public Object get(int field) {
        switch (field) {
            case 0: return Manufacturer;
            case 1: return Model;
            case 2: return OSVersion;
            case 3: return SDKInt;
            case 4: return NetType;
            case 5: return Locale;
            default: throw new IndexOutOfBoundsException("Invalid index: " + field);
        }
    }

    @Override
    public void put(int field, Object value) {
        switch (field) {
            case 0: Manufacturer = (CharSequence) value; break;
            case 1: Model = (CharSequence) value; break;
            case 2: OSVersion = (CharSequence) value; break;
            case 3: SDKInt = (Integer) value; break;
            case 4: NetType = (Integer) value; break;
            case 5: Locale = (CharSequence) value; break;
            default: throw new IndexOutOfBoundsException("Invalid index: " + field);
        }
    }
}
