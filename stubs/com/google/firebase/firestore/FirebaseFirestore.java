// Stand-in for Cloud Firestore: one in-process store per app process, no server.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();
    /** collection name -> document id -> fields; guarded by this. */
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** The updates are applied together after the function returns, or none if one fails. */
    public synchronized <T> Task<T> runTransaction(Transaction.Function<T> function) {
        // The function runs once, at once, on the caller's thread under the store's lock, while
        // Firestore runs it on a background thread and may run it again when a document changes
        // meanwhile.
        try {
            Transaction transaction = new Transaction();
            T result = function.apply(transaction);
            transaction.commit();
            return Tasks.forResult(result);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** The live documents of a collection; the caller holds the lock. */
    Map<String, Map<String, Object>> documents(String collection) {
        Map<String, Map<String, Object>> docs = collections.get(collection);
        if (docs == null) {
            docs = new LinkedHashMap<>();
            collections.put(collection, docs);
        }
        return docs;
    }

    String autoId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return id.toString();
    }

    /** A value as the store keeps it: a fresh copy, whole numbers as Long, objects as field maps. */
    static Object value(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) {
            return v;
        }
        if (v instanceof Double || v instanceof Float) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof FieldValue) {
            // Every FieldValue reaching this line becomes the device's current time, including an
            // increment passed to set or add, while Firestore stores the server's time and stores
            // such an increment as the number itself.
            return new Date();
        }
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(String.valueOf(e.getKey()), value(e.getValue()));
            }
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) v) {
                list.add(value(item));
            }
            return list;
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        // Objects are mapped from all their declared instance fields, private ones too, while
        // Firestore maps public getters and public fields instead.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Class<?> c = v.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || f.isAnnotationPresent(Exclude.class) || map.containsKey(f.getName())) {
                    continue;
                }
                f.setAccessible(true);
                Object fieldValue;
                try {
                    fieldValue = f.get(v);
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(e);
                }
                boolean stamp = fieldValue == null && f.isAnnotationPresent(ServerTimestamp.class);
                map.put(f.getName(), stamp ? new Date() : value(fieldValue));
            }
        }
        return map;
    }

    /** Orders values by type (null, boolean, number, date, string, other), then by value. */
    static int compare(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return a == null || a.equals(b) ? 0 : a.toString().compareTo(b.toString());
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2
                : v instanceof Date ? 3 : v instanceof String ? 4 : 5;
    }
}
