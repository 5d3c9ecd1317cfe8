// Stand-in for io.realm.RealmQuery (Realm Java): conditions on the fields of one model class,
// joined by and (the default) / or, with groups, evaluated over the stored objects of the realm.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Each condition becomes a Java predicate over a field read by reflection, and find() tests the
 * stored objects of the class when a result is asked for. Unlike Realm, a value whose type does
 * not match the field just fails to match instead of throwing IllegalArgumentException when the
 * condition is added. Examples are greaterThan on a String field, or equalTo with a String on a
 * number field.
 */
public class RealmQuery<E> {

    /** A group is a disjunction of conjunctions: or() starts a new conjunction. */
    private static final class Group {
        final List<List<Predicate<Object>>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<>());
        }

        void add(Predicate<Object> p) {
            alternatives.get(alternatives.size() - 1).add(p);
        }

        boolean test(Object row) {
            for (List<Predicate<Object>> all : alternatives) {
                boolean ok = true;
                for (Predicate<Object> p : all) {
                    if (!p.test(row)) {
                        ok = false;
                        break;
                    }
                }
                if (ok) return true;
            }
            return false;
        }
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final Deque<Group> groups = new ArrayDeque<>();
    private Comparator<Object> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.push(new Group());
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        final Field field = RealmStore.field(clazz, fieldName);
        groups.peek().add(row -> test.test(RealmStore.get(field, row)));
        return this;
    }

    // ---- equality ----

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v == null ? value == null
                : value != null && (casing == Case.SENSITIVE ? v.equals(value) : fold(v).equals(fold(value))));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> v == null ? value == null : v.equals(value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, v -> v == null ? value != null : !v.equals(value));
    }

    // ---- comparisons ----

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return add(fieldName, v -> v instanceof Number && ((Number) v).longValue() > value);
    }

    // ---- strings ----

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v != null && value != null && text(v, casing).startsWith(text(value, casing)));
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v != null && value != null && text(v, casing).contains(text(value, casing)));
    }

    public RealmQuery<E> endsWith(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v != null && value != null && text(v, casing).endsWith(text(value, casing)));
    }

    // ---- logic ----

    /** Conditions are joined by and unless or() stands between them. */
    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        Group g = groups.peek();
        if (g.alternatives.get(g.alternatives.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing left-hand side of OR");
        }
        g.alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("Subgroup could not be closed");
        }
        Group inner = groups.pop();
        groups.peek().add(inner::test);
        return this;
    }

    // ---- order and results ----

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        final Field field = RealmStore.field(clazz, fieldName);
        Comparator<Object> c = (a, b) -> compareValues(RealmStore.get(field, a), RealmStore.get(field, b));
        if (sortOrder == Sort.DESCENDING) c = c.reversed();
        order = order == null ? c : order.thenComparing(c);
        return this;
    }

    public long count() {
        return find(false).size();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, find(false));
    }

    public E findFirst() {
        List<E> found = find(true);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<E> find(boolean firstOnly) {
        if (groups.size() != 1) {
            throw new UnsupportedOperationException("Missing endGroup()");
        }
        Group top = groups.peek();
        RealmStore store = realm.store();
        List<E> found = new ArrayList<>();
        synchronized (store) {
            for (Object row : store.rows(clazz)) {
                if (top.test(row)) {
                    found.add(clazz.cast(row));
                    if (firstOnly && order == null) break;
                }
            }
        }
        if (order != null) found.sort(order::compare);
        return found;
    }

    // ---- helpers ----

    private static String fold(Object s) {
        return s.toString().toLowerCase(Locale.ROOT);
    }

    private static String text(Object s, Case casing) {
        return casing == Case.INSENSITIVE ? fold(s) : s.toString();
    }

    private static boolean sameNumber(Object v, Number value) {
        if (v == null || value == null) return v == null && value == null;
        if (v instanceof Number) return ((Number) v).longValue() == value.longValue();
        return false;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null) return b == null ? 0 : -1;
        if (b == null) return 1;
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
