/*
 * Position-indexed list of objects, with plain and labeled-value setters.
 */
package app.values;

public interface ValueList {

    Object get(int position);

    int size();

    void put(int position, Object value);

    void putLabeled(int position, LabeledValue value);
}
