package de.belsavo.itep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class provides methods to handle an Itep variable and constants for the TRUE/FALSE values.
 * !!! It is crucial that this class does not reference any other ITEP or NON-SDK class !!!
 */
public class ItepVariable {

    private String value;

    private final transient boolean readOnly;
    private final transient boolean onlyBoolAllowed;
    /** All values in this field must be lower case */
    private final transient List<String> allowedValues;

    /** All strings in this map must be lower case */
    public final transient Map<String, String> mappedBooleans = new HashMap<>();

    /** The boolean TRUE will always be this value */
    public static final String ITEP_VAR_TRUE = "true";
    /** The boolean FALSE will always be this value */
    public static final String ITEP_VAR_FALSE = "false";


    public ItepVariable(String value, boolean readOnly, List<String> allowedValues){
        // The map itself is built by its field initializer, which runs before any constructor
        // body. It is filled here, and the two-boolean constructor needs it filled before its
        // lookup.
        init();
        this.value = value;
        this.readOnly = readOnly;
        this.onlyBoolAllowed = false;
        this.allowedValues = mapToLower(allowedValues);
    }

    /**
     * The value is mapped through mappedBooleans even when onlyBoolAllowed is false. A string that
     * is not a key, such as "maybe", leaves the value null, and a null value throws
     * NullPointerException.
     */
    public ItepVariable(String value, boolean readOnly, boolean onlyBoolAllowed){
        init();
        // Make sure the value is always in the desired format
        this.value = mappedBooleans.get(value.toLowerCase(Locale.getDefault()));
        this.readOnly = readOnly;
        this.onlyBoolAllowed = onlyBoolAllowed;
        this.allowedValues = null;
    }

    /**
     * The value stays null until setValue is called.
     */
    public ItepVariable(){
        init();
        this.readOnly = false;
        this.onlyBoolAllowed = false;
        this.allowedValues = null;
    }

    /**
     * A null list stays null, so expectsSpecialValue returns false. Otherwise a new lower-cased
     * list is returned, and later changes to the caller's list do not reach it.
     */
    private static List<String> mapToLower(List<String> list){
        // Only clone the list if it is not null
        List<String> newList = null;
        if (null != list){
            // Translate all strings of the old list to lower case
            newList = new ArrayList<>(list.size());
            for(String item : list){
                newList.add(item.toLowerCase(Locale.ENGLISH));
            }
        }
        return newList;
    }

    /**
     * Keys are lower case because every lookup lower-cases its input first. For example, "Ja"
     * becomes "ja" and then "true".
     */
    private void init() {
        mappedBooleans.put("0", ITEP_VAR_FALSE);
        mappedBooleans.put("1", ITEP_VAR_TRUE);
        mappedBooleans.put(ITEP_VAR_TRUE, ITEP_VAR_TRUE);
        mappedBooleans.put(ITEP_VAR_FALSE, ITEP_VAR_FALSE);
        mappedBooleans.put("ja", ITEP_VAR_TRUE);
        mappedBooleans.put("nein", ITEP_VAR_FALSE);
        mappedBooleans.put("wahr", ITEP_VAR_TRUE);
        mappedBooleans.put("falsch", ITEP_VAR_FALSE);
        mappedBooleans.put("yes", ITEP_VAR_TRUE);
        mappedBooleans.put("no", ITEP_VAR_FALSE);
        mappedBooleans.put("y", ITEP_VAR_TRUE);
        mappedBooleans.put("j", ITEP_VAR_TRUE);
        mappedBooleans.put("n", ITEP_VAR_FALSE);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isOnlyBoolAllowed() {
        return onlyBoolAllowed;
    }

    public boolean expectsSpecialValue(){
        return allowedValues != null;
    }

    public List<String> getAllowedValues() {
        return allowedValues;
    }

    public String getValue() {
        return value;
    }


    public void setValue(String value) {
        // Input outside the mapped keys stores null, and null input throws NullPointerException.
        // For example, "YES" becomes "true" and "2" becomes null.
        if (onlyBoolAllowed){
            // Make sure the value is always in the desired format
            this.value = mappedBooleans.get(value.toLowerCase(Locale.ENGLISH));
        }
        else{
            this.value = value;
        }
    }
}
