// Stand-in for Duktape (com.squareup.duktape): the served AAR holds only Android-device native code, so scripts
// run on Mozilla Rhino (interpreted), in one scope that lives as long as the engine.
package com.squareup.duktape;

import java.io.Closeable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public final class Duktape implements Closeable {
    private ScriptableObject scope;

    private Duktape() {
        scope = enter().initStandardObjects();
        Context.exit();
    }

    public static Duktape create() {
        return new Duktape();
    }

    // Returns the script's value as null, Boolean, Double or String.
    public synchronized Object evaluate(String script) {
        try {
            Object result = enter().evaluateString(scope, script, "?", 1, null);
            if (result instanceof Boolean) {
                return result;
            }
            if (result instanceof Number) {
                return ((Number) result).doubleValue();
            }
            return result == null || result instanceof Undefined ? null : Context.toString(result);
        } finally {
            Context.exit();
        }
    }

    // Exposes the methods of type on object to scripts as the global `name`.
    public synchronized <T> void set(String name, Class<T> type, T object) {
        NativeObject global = new NativeObject();
        for (Method method : type.getMethods()) {
            global.put(method.getName(), global, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] javaArgs = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        javaArgs[i] = i < args.length ? toJava(args[i], types[i]) : null;
                    }
                    try {
                        return Context.javaToJS(method.invoke(object, javaArgs), scope);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw Context.throwAsScriptRuntimeEx(e);
                    }
                }
            });
        }
        scope.put(name, scope, global);
    }

    // Returns type backed by the global script object `name`: each method calls its same-named function.
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String name, Class<T> type) {
        Scriptable global = (Scriptable) scope.get(name, scope);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            synchronized (this) {
                try {
                    Context cx = enter();
                    Object[] jsArgs = new Object[args == null ? 0 : args.length];
                    for (int i = 0; i < jsArgs.length; i++) {
                        jsArgs[i] = Context.javaToJS(args[i], scope);
                    }
                    Function function = (Function) ScriptableObject.getProperty(global, method.getName());
                    return toJava(function.call(cx, scope, global, jsArgs), method.getReturnType());
                } finally {
                    Context.exit();
                }
            }
        });
    }

    public synchronized void close() {
        scope = null;
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    private static Object toJava(Object value, Class<?> type) {
        if (type == void.class || (!type.isPrimitive() && (value == null || value instanceof Undefined))) {
            return null;
        }
        return Context.jsToJava(value, type);
    }
}
