package com.melrolia.DataCollect.Cmd;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecordBase;

import java.util.List;

/** One batch of events, the unit PktStream serialises and DBLoader splits into packet parts. */
public class DCEventSet extends SpecificRecordBase {
    public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"DCEventSet\","
            + "\"namespace\":\"com.melrolia.DataCollect.Cmd\",\"fields\":["
            + "{\"name\":\"DCVersion\",\"type\":\"string\"},"
            + "{\"name\":\"APKInfo\",\"type\":\"int\"},"
            + "{\"name\":\"PackageVersion\",\"type\":\"string\"},"
            + "{\"name\":\"mDCEvents\",\"type\":{\"type\":\"array\",\"items\":" + DCEvent.SCHEMA$ + "}},"
            + "{\"name\":\"mDCPhoneEvent\",\"type\":[\"null\"," + DCPhoneEvent.SCHEMA$ + "],\"default\":null}]}");

    private CharSequence DCVersion = "";
    private int APKInfo;
    private CharSequence PackageVersion = "";
    public List<DCEvent> mDCEvents;
    public DCPhoneEvent mDCPhoneEvent;

    public void setDCVersion(CharSequence value) {
        DCVersion = value;
    }

    public void setAPKInfo(int value) {
        APKInfo = value;
    }

    public void setPackageVersion(CharSequence value) {
        PackageVersion = value;
    }

    @Override
    public Schema getSchema() {
        return SCHEMA$;
    }

    @Override
    public Object get(int field) {
        switch (field) {
            case 0: return DCVersion;
            case 1: return APKInfo;
            case 2: return PackageVersion;
            case 3: return mDCEvents;
            case 4: return mDCPhoneEvent;
            default: throw new IndexOutOfBoundsException("Invalid index: " + field);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void put(int field, Object value) {
        switch (field) {
            case 0: DCVersion = (CharSequence) value; break;
            case 1: APKInfo = (Integer) value; break;
            case 2: PackageVersion = (CharSequence) value; break;
            case 3: mDCEvents = (List<DCEvent>) value; break;
            case 4: mDCPhoneEvent = (DCPhoneEvent) value; break;
            default: throw new IndexOutOfBoundsException("Invalid index: " + field);
        }
    }
}
