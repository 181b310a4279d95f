// Stand-in for Realm (io.realm): the real one needs native libraries for Android devices and a bytecode
// transformer. Objects are kept by class and the whole store is written to the configuration's file on commit.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm implements Closeable {
    static Context context;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<File, HashMap<Class<?>, ArrayList<RealmObject>>> stores = new HashMap<>();

    private final RealmConfiguration configuration;
    private HashMap<Class<?>, ArrayList<RealmObject>> transaction;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    public static void init(Context context) {
        Realm.context = context;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return new Realm(defaultConfiguration);
    }

    public void beginTransaction() {
        transaction = new HashMap<>();
        for (Map.Entry<Class<?>, ArrayList<RealmObject>> table : store().entrySet()) {
            transaction.put(table.getKey(), new ArrayList<>(table.getValue()));
        }
    }

    public void commitTransaction() {
        HashMap<Class<?>, ArrayList<RealmObject>> committed = writable();
        transaction = null;
        synchronized (stores) {
            stores.put(configuration.file, committed);
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(configuration.file))) {
                out.writeObject(committed);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public void cancelTransaction() {
        writable();
        transaction = null;
    }

    // Runs the transaction at once on the calling thread (the real one runs it on a background thread).
    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        return executeTransactionAsync(transaction, onSuccess, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        Realm realm = new Realm(configuration);
        realm.beginTransaction();
        try {
            transaction.execute(realm);
            realm.commitTransaction();
        } catch (RuntimeException e) {
            realm.cancelTransaction();
            if (onError == null) {
                throw e;
            }
            onError.onError(e);
            return new RealmAsyncTask();
        }
        if (onSuccess != null) {
            onSuccess.onSuccess();
        }
        return new RealmAsyncTask();
    }

    // Replaces the stored object whose ID field equals the new one's, else adds it.
    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> copied = new ArrayList<>();
        for (E object : objects) {
            ArrayList<RealmObject> table = writable().computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            int i = 0;
            while (i < table.size() && !Objects.equals(get(table.get(i), "ID"), get(object, "ID"))) {
                i++;
            }
            if (i < table.size()) {
                table.set(i, object);
            } else {
                table.add(object);
            }
            copied.add(object);
        }
        return copied;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void deleteAll() {
        writable().clear();
    }

    public void close() {
        transaction = null;
    }

    List<RealmObject> table(Class<?> clazz) {
        HashMap<Class<?>, ArrayList<RealmObject>> data = transaction != null ? transaction : store();
        return data.getOrDefault(clazz, new ArrayList<>());
    }

    HashMap<Class<?>, ArrayList<RealmObject>> writable() {
        if (transaction == null) {
            throw new IllegalStateException("Not in a transaction");
        }
        return transaction;
    }

    static Object get(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass().getName());
    }

    // The committed store of this configuration's file, read from the file the first time it is opened.
    @SuppressWarnings("unchecked")
    private HashMap<Class<?>, ArrayList<RealmObject>> store() {
        synchronized (stores) {
            HashMap<Class<?>, ArrayList<RealmObject>> store = stores.get(configuration.file);
            if (store == null) {
                store = new HashMap<>();
                if (configuration.file.exists()) {
                    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(configuration.file))) {
                        store = (HashMap<Class<?>, ArrayList<RealmObject>>) in.readObject();
                    } catch (IOException | ClassNotFoundException e) {
                        if (!configuration.deleteRealmIfMigrationNeeded) {
                            throw new IllegalStateException("Cannot read " + configuration.file, e);
                        }
                        configuration.file.delete();
                    }
                }
                stores.put(configuration.file, store);
            }
            return store;
        }
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
