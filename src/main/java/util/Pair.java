/*
 * Mutable pair of two objects, either of which may be null, compared by value.
 */
package util;

public class Pair {

    public Object first;
    public Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    private boolean valuesEqual(Object value, Object existingValue) {
        return value == existingValue || value != null && value.equals(existingValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Pair)) {
            return false;
        }

        Pair pair = (Pair) obj;
        return this.valuesEqual(pair.first, this.first) && this.valuesEqual(pair.second, this.second);
    }

    /**
     * XORs the two element hashes, with null counting as 0, so Pair(a, b) and Pair(b, a) share a
     * hash but are not equal. Changing a field after adding the pair to a hash set changes its
     * hash.
     */
    @Override
    public int hashCode() {
        return (this.first != null ? this.first.hashCode() : 0) ^
                (this.second != null ? this.second.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Pair{" +
                this.first +
                " " +
                this.second +
                "}";
    }
}
