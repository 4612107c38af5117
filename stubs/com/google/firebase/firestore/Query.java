// Stand-in for Cloud Firestore's Query: filters, orders and pages the in-process store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String collection;
    private final List<Object[]> filters;
    private final List<Object[]> orders;
    private final long limit;
    private final DocumentSnapshot after;

    Query(FirebaseFirestore db, String collection) {
        this(db, collection, new ArrayList<>(), new ArrayList<>(), Long.MAX_VALUE, null);
    }

    private Query(FirebaseFirestore db, String collection, List<Object[]> filters,
                  List<Object[]> orders, long limit, DocumentSnapshot after) {
        this.db = db;
        this.collection = collection;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.after = after;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[]{field, FirebaseFirestore.value(value)});
        return new Query(db, collection, f, orders, limit, after);
    }

    /** Documents without the field are left out, as the real service does. */
    public Query orderBy(String field, Direction direction) {
        List<Object[]> o = new ArrayList<>(orders);
        o.add(new Object[]{field, direction});
        return new Query(db, collection, filters, o, limit, after);
    }

    public Query limit(long limit) {
        return new Query(db, collection, filters, orders, limit, after);
    }

    /** Starts after the given document's place in this query's order. */
    public Query startAfter(DocumentSnapshot snapshot) {
        return new Query(db, collection, filters, orders, limit, snapshot);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        synchronized (db) {
            for (Map.Entry<String, Map<String, Object>> e : db.documents(collection).entrySet()) {
                if (matches(e.getValue())) {
                    docs.add(new QueryDocumentSnapshot(e.getKey(), e.getValue()));
                }
            }
        }
        docs.sort(this::order);
        if (after != null) {
            docs.removeIf(d -> order(d, after) <= 0);
        }
        if (docs.size() > limit) {
            docs = new ArrayList<>(docs.subList(0, (int) limit));
        }
        return Tasks.forResult(new QuerySnapshot(docs));
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] f : filters) {
            // Filter fields match whole keys only, while Firestore reads a dotted field name as a
            // path into nested maps.
            if (!data.containsKey(f[0]) || FirebaseFirestore.compare(data.get(f[0]), f[1]) != 0) {
                return false;
            }
        }
        for (Object[] o : orders) {
            if (!data.containsKey(o[0])) {
                return false;
            }
        }
        return true;
    }

    /** By each orderBy in turn, then by id in the direction of the last orderBy. */
    private int order(DocumentSnapshot a, DocumentSnapshot b) {
        boolean ascending = true;
        for (Object[] o : orders) {
            ascending = o[1] == Direction.ASCENDING;
            int c = FirebaseFirestore.compare(a.get((String) o[0]), b.get((String) o[0]));
            if (c != 0) {
                return ascending ? c : -c;
            }
        }
        int c = a.getId().compareTo(b.getId());
        return ascending ? c : -c;
    }
}
