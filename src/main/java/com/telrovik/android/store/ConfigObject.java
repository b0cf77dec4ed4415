/*
 * Keeps a named set of typed settings: subclasses declare each property with a type, default and
 * optional format, and current values live in a map layered over those defaults. load copies every
 * declared property from the Android SharedPreferences file called name into the value map, and
 * store writes each non-null value back and commits. Reads fall back to the declared default
 * whenever the map holds no value, and typed getters turn a still-missing value into 0 or false.
 * Properties must be defined before load or store, since both walk only the declared records.
 */
package com.telrovik.android.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class ConfigObject {

    /**
     * One instance shared by every date property; the pattern gives day, abbreviated month,
     * two-digit year and 24-hour time with seconds.
     */
    private static final DateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat(
            "dd-MMM-yy HH:mm:ss");

    private String name;

    /**
     * Current values; a missing or null entry means the declared default applies.
     */
    private Map<String, Object> valueByName;

    /**
     * Declared properties; this key set drives load, store, reset and dump.
     */
    private Map<String, PropertyRecord> propertyByName;

    protected ConfigObject(String name) {
        this.name = name;
        propertyByName = new HashMap<String, PropertyRecord>();
        valueByName = new HashMap<String, Object>();
    }

    public String getName() {
        return name;
    }

    /**
     * The type may be Long, since getFormattedValue turns Long values into dates for display.
     */
    protected PropertyRecord defineDateProperty(
            String name, Class type, Object defaultValue, boolean stored) {
        return defineProperty(name, type, defaultValue, stored, DEFAULT_DATE_FORMAT);
    }

    /**
     * Leaves stored true and format null; defining the same name again replaces the earlier
     * record.
     */
    protected PropertyRecord defineProperty(String name, Class type,
                                            Object defaultValue) {
        PropertyRecord record = new PropertyRecord(name, type, defaultValue);
        propertyByName.put(name, record);

        return record;
    }

    protected PropertyRecord defineProperty(String name, Class type,
                                            Object defaultValue, boolean stored, Format format) {
        PropertyRecord record = new PropertyRecord(name, type, defaultValue);
        record.format = format;
        record.stored = stored;

        propertyByName.put(name, record);

        return record;
    }

    public boolean hasProperty(String name) {
        return propertyByName.containsKey(name);
    }

    public Class getPropertyType(String name) {
        PropertyRecord record = propertyByName.get(name);
        // The name must be defined, as an unknown name has no record.
        return record.type;
    }

    public Object getValue(String property) {
        Object value = valueByName.get(property);
        // Example: after setValue(p, null) this returns p's default again, and an undefined
        // property gives null.
        if (value == null) {
            PropertyRecord record = propertyByName.get(property);
            value = (record == null ? null : record.defaultValue);
        }

        return value;
    }

    public void setValue(String property, Object value) {
        valueByName.put(property, value);
    }

    /**
     * The name must be defined, as an unknown name has no record.
     */
    public Object getDefaultValue(String name) {
        PropertyRecord record = propertyByName.get(name);
        return record.defaultValue;
    }

    protected void reset(String... properties) {
        for (String property : properties) {
            // Writes the default into the value map, so the value stays at the default even if the
            // definition later changes.
            setValue(property, getDefaultValue(property));
        }
    }

    protected void reset() {
        for (String property : propertyByName.keySet()) {
            setValue(property, getDefaultValue(property));
        }
    }

    protected void setString(String property, String value) {
        valueByName.put(property, value);

    }

    protected String getString(String property) {
        return (String) getValue(property);
    }

    protected void setInt(String property, int value) {
        valueByName.put(property, value);
    }

    protected int getInt(String property) {
        // The stored value must be an Integer; with no value and no default the result is 0.
        Integer wrapper = (Integer) getValue(property);
        int value = (wrapper == null ? 0 : wrapper.intValue());

        return value;
    }

    protected void setLong(String property, long value) {
        valueByName.put(property, value);
    }

    protected long getLong(String property) {
        Long wrapper = (Long) getValue(property);
        long value = (wrapper == null ? 0 : wrapper.longValue());

        return value;
    }

    protected void setFloat(String property, float value) {
        valueByName.put(property, value);
    }

    protected float getFloat(String property) {
        Float wrapper = (Float) getValue(property);
        float value = (wrapper == null ? 0 : wrapper.floatValue());

        return value;
    }

    protected void setBoolean(String property, boolean value) {
        valueByName.put(property, value);
    }

    protected boolean getBoolean(String property) {
        Boolean wrapper = (Boolean) getValue(property);
        // With no value and no default the result is false.
        boolean value = (wrapper == null ? Boolean.FALSE
                .booleanValue() : wrapper.booleanValue());

        return value;
    }

    public Format getFormat(String property) {
        PropertyRecord record = propertyByName.get(property);
        return (record == null ? null : record.format);
    }

    public String getFormattedValue(String property) {
        String s;

        Object value = getValue(property);
        if (value == null) {
            s = "null";
        } else {
            PropertyRecord record = propertyByName.get(property);
            Format format = record.format;
            // Example: a Long 0 under a date format is formatted as the epoch start; a String
            // under a date format gives "Unknown".
            if (format instanceof DateFormat) {
                if (value instanceof Long) {
                    value = new Date(((Long) value).longValue());
                }
                if (!(value instanceof Date)) {

                    return "Unknown";
                }
            }

            if (format != null) {
                s = format.format(value);
            } else {
                s = String.valueOf(value);
            }
        }

        return s;
    }

    public void load(Context context) {
        // MODE_PRIVATE keeps the file private to this application.
        SharedPreferences preferences = context.getSharedPreferences(name,
                Context.MODE_PRIVATE);
        for (Map.Entry<String, PropertyRecord> e : propertyByName.entrySet()) {
            String property = e.getKey();
            PropertyRecord record = e.getValue();

            Class type = record.type;
            Object defalutValue = record.defaultValue;
            // Types outside the five handled ones read as null, which leaves getValue falling back
            // to the default.
            Object value = readValue(preferences, property, type,
                    defalutValue);

            valueByName.put(property, value);
        }
    }

    public void store(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(name,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, PropertyRecord> e : propertyByName.entrySet()) {
            String property = e.getKey();
            PropertyRecord record = e.getValue();

            Class type = record.type;
            Object value = valueByName.get(property);

            // Null values are skipped, so an entry already in the file keeps its earlier content.
            if (value != null) {
                storeValue(editor, type, property, value);
            }
        }
        editor.commit();
    }

    public void dump(PrintWriter writer, String title) {
        writer.println("-------" + title + " -------");

        ArrayList<String> names = new ArrayList<String>();
        names.addAll(propertyByName.keySet());
        // Sorted so the dump lists properties alphabetically, whatever the map's order.
        Collections.sort(names);

        for (String property : names) {
            writer.println(property + ": " + getFormattedValue(property));
        }
    }

    private Object readValue(SharedPreferences preferences, String property,
                             Class type, Object defaultValue) {
        // Matches wrapper and primitive classes alike; a null default becomes false, 0 or 0.0f,
        // and a String default is passed through as given.
        return ((type == String.class) ? preferences.getString(property,
                (String) defaultValue) : (((type == Boolean.class) || (type == boolean.class)) ? Boolean
                .valueOf(preferences.getBoolean(property, defaultValue == null ? false
                        : ((Boolean) defaultValue).booleanValue()))
                : (((type == Integer.class) || (type == int.class)) ? (Object) Integer
                .valueOf(preferences.getInt(property, defaultValue == null ? 0
                        : ((Integer) defaultValue).intValue()))
                : (((type == Long.class) || (type == long.class)) ? (Object) Long
                .valueOf(preferences.getLong(property, defaultValue == null ? 0L
                        : ((Long) defaultValue).longValue()))
                : (((type == Float.class) || (type == float.class)) ? Float
                .valueOf(preferences.getFloat(property, defaultValue == null ? 0.0f
                        : ((Float) defaultValue).floatValue()))
                : null)))));

    }

    private void storeValue(SharedPreferences.Editor editor, Class type,
                            String property, Object value) {
        // Values of any other type are not written; each cast requires the value to match the
        // declared type.
        if (type == String.class) {
            editor.putString(property, (String) value);
        } else if ((type == Boolean.class) || (type == boolean.class)) {
            editor.putBoolean(property, ((Boolean) value).booleanValue());
        } else if ((type == Integer.class) || (type == int.class)) {
            editor.putInt(property, ((Integer) value).intValue());
        } else if ((type == Long.class) || (type == long.class)) {
            editor.putLong(property, ((Long) value).longValue());

        } else if ((type == Float.class) || (type == float.class)) {
            editor.putFloat(property, ((Float) value).floatValue());
        }

    }

    /**
     * Definition of one property: name, value type, default, optional display format and stored
     * flag.
     */
    private static class PropertyRecord {

        public String name;

        public Class type;

        /**
         * True unless the five-argument defineProperty sets it otherwise.
         */
        public boolean stored = true;

        public Object defaultValue;

        public Format format;

        private PropertyRecord(String name, Class type, Object defaultValue) {
            this(name, type);
            this.defaultValue = defaultValue;
        }

        private PropertyRecord(String name, Class type) {
            super();
            this.name = name;
            this.type = type;
        }
    }
}
