package app.channel;

/**
 * Holds a mutable pair of string key and value with plain accessors. The no-argument constructor
 * leaves both fields null.
 */
public class KeyValue {

    public String key;
    public String value;

    public KeyValue() {}

    public KeyValue(String key,
                    String value) {

        this.key = key;
        this.value = value;

    }

    public String getValue() {

        return value;

    }

    public void setValue(String value) {

        this.value = value;

    }

    public String getKey() {

        return key;

    }

    public void setKey(String key) {

        this.key = key;

    }

}
