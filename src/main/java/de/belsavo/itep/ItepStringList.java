package de.belsavo.itep;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides methods to access a List<String> in a more convenient way
 */
public final class ItepStringList {

    private final List<String> entries;

    public ItepStringList() {
        entries = new ArrayList<>();
    }

    public ItepStringList(List<String> stringList) {
        // Copies the list, so the caller's later changes don't show here; a null list throws
        // NullPointerException.
        entries = new ArrayList<>(stringList);
    }

    public void appendEntry(String content) {
        entries.add(content);
    }

    /** Positions are 1-based */
    public String getEntry(int position) {
        // Position 0, or one above getLength, throws IndexOutOfBoundsException.
        return entries.get(position - 1);
    }

    public int getLength() {
        return entries.size();
    }
}
