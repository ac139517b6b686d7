package com.melrolia.DataCollect.Cmd;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecordBase;

/**
 * One collected event or page visit. Index is the local database row id; Duration is 0 for a
 * plain event and the measured time in ms for a page visit, a begin/end pair or a duration event.
 */
public class DCEvent extends SpecificRecordBase {
    public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"DCEvent\","
            + "\"namespace\":\"com.melrolia.DataCollect.Cmd\",\"fields\":["
            + "{\"name\":\"Index\",\"type\":\"long\"},"
            + "{\"name\":\"ContextID\",\"type\":\"int\"},"
            + "{\"name\":\"EventID\",\"type\":\"int\"},"
            + "{\"name\":\"Value\",\"type\":\"string\"},"
            + "{\"name\":\"Time\",\"type\":\"long\"},"
            + "{\"name\":\"Duration\",\"type\":\"long\"}]}");

    public long Index;
    public int ContextID;
    public int EventID;
    public CharSequence Value = "";
    public long Time;
    public long Duration;

    @Override
    public Schema getSchema() {
        return SCHEMA$;
    }

    @Override
    public Object get(int field) {
        switch (field) {
            case 0: return Index;
            case 1: return ContextID;
            case 2: return EventID;
            case 3: return Value;
            case 4: return Time;
            case 5: return Duration;
            default: throw new IndexOutOfBoundsException("Invalid index: " + field);
        }
    }

    @Override
    public void put(int field, Object value) {
        switch (field) {
            case 0: Index = (Long) value; break;
            case 1: ContextID = (Integer) value; break;
            case 2: EventID = (Integer) value; break;
            case 3: Value = (CharSequence) value; break;
            case 4: Time = (Long) value; break;
            case 5: Duration = (Long) value; break;
            default: throw new IndexOutOfBoundsException("Invalid index: " + field);
        }
    }
}
