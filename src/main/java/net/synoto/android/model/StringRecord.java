package net.synoto.android.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.l;

public class StringRecord extends RealmObject
        implements l {
    private
    String value;

    public StringRecord() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy)this).e();
        }
    }

    @Override
    public String a() {
        return this.value;
    }

    @Override
    public void a(String value) {
        this.value = value;
    }
}
