package net.synoto.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import net.synoto.android.models.DynamicBasketEntryList;
import net.synoto.android.singletons.StorageHolder;
import net.synoto.android.state.AppState;
import timber.log.Timber;

/**
 * Robolectric as the app's host: starts, stops and finishes the activities as Android's activity manager
 * would, hands results back, and runs the main looper and the app's requests until the screen settles.
 */
public class AppHost {

    private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    public final List<Intent> externalIntents = new ArrayList<>();
    private final AtomicInteger requestsInFlight = new AtomicInteger();
    private RequestQueue watchedQueue;
    // Any activity's shadow reads the started activities (they are the app's, not the activity's)
    private Activity lastStarted;
    private final Map<View, Long> tapTimes = new WeakHashMap<>();

    /** Starts the app as Android's launcher does: the manifest's MAIN/LAUNCHER activity. */
    public static AppHost launch() {
        AppHost host = new AppHost();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        host.start(main.setClassName(app, launcher.activityInfo.name));
        return host;
    }

    public AppHost() {
        resetAppState();
        // A device has a browser and a share sheet; unknown schemes (part://) find no activity, as there
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
        chooser.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(browser, chooser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        watchRequests();
    }

    /** Static state of the app (holders, AppState) back to a fresh start, as in a new process. */
    public static void resetAppState() {
        try {
            // The script engine, the styles and the lifecycle callbacks are the application's start-up's: they stay
            for (String holder : new String[]{"ApiClientHolder", "ImageCacheHolder", "ItemStoreHolder", "MenuRegistryHolder",
                    "NodeStoreHolder", "PermissionsHolder", "ProfileHolder", "SessionHolder", "StorageHolder"}) {
                for (Field f : Class.forName("net.synoto.android.singletons." + holder).getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        if (f.get(null) instanceof RequestQueue) {
                            ((RequestQueue) f.get(null)).stop();
                        }
                        f.set(null, null);
                    }
                }
            }
            for (Field f : AppState.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.isEnumConstant() || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                Object value = f.get(null);
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (f.getType() == boolean.class) {
                    f.set(null, false);
                } else if (f.getType() == int.class) {
                    f.set(null, 1);
                } else if (f.getType() == Date.class) {
                    f.set(null, new Date(0));
                } else if (f.getType() == DynamicBasketEntryList.class) {
                    f.set(null, new DynamicBasketEntryList(null));
                } else if (f.getType() == String.class && value != null) {
                    f.set(null, "");
                } else if (!(value instanceof String)) {
                    f.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Each test's application plants a log tree: keep this one's only
        List<Timber.Tree> forest = Timber.forest();
        Timber.uprootAll();
        if (!forest.isEmpty()) {
            Timber.plant(forest.get(forest.size() - 1));
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    public <T extends Activity> T top(Class<T> type) {
        return type.cast(top());
    }

    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) {
            list.add(c.get());
        }
        return list;
    }

    public void start(Intent intent) {
        start(intent, null, -1);
    }

    private void start(Intent intent, Activity caller, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.pop());
            }
        }
        // As Android does: the one below pauses, the new one starts, then the one below stops
        ActivityController<? extends Activity> below = !stack.isEmpty() && !top().isFinishing() ? stack.peek() : null;
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        stack.push(controller);
        lastStarted = controller.get();
        if (caller != null && requestCode >= 0) {
            callers.put(controller.get(), caller);
            requestCodes.put(controller.get(), requestCode);
        }
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        } else {
            controller.destroy();
        }
        if (below != null) {
            below.stop();
        }
    }

    private void close(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        if (activity.isDestroyed()) {
            return;
        }
        if (!activity.isFinishing()) {
            activity.finish();
        }
        controller.pause().stop().destroy();
    }

    /** Runs the main looper and the app's requests until nothing is left to do. */
    public AppHost settle() {
        long deadline = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            watchRequests();
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = dispatchActivities();
            if (changed || requestsInFlight.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = 0;
            } else {
                quiet++;
            }
            sleep(20);
        }
        return this;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void watchRequests() {
        RequestQueue queue = StorageHolder.getRequestQueue();
        if (queue != watchedQueue) {
            watchedQueue = queue;
            queue.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    requestsInFlight.incrementAndGet();
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    requestsInFlight.decrementAndGet();
                }
            });
        }
    }

    // Closes the finished activities (resuming the one below), then starts those the app asked for
    private boolean dispatchActivities() {
        boolean changed = false;
        Iterator<ActivityController<? extends Activity>> it = stack.iterator();
        while (it.hasNext()) {
            ActivityController<? extends Activity> controller = it.next();
            Activity activity = controller.get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                boolean wasTop = controller == stack.peek();
                it.remove();
                close(controller);
                Activity caller = callers.remove(activity);
                if (caller != null) {
                    ShadowActivity result = shadowOf(activity);
                    shadowOf(caller).receiveResult(activity.getIntent(), result.getResultCode(), result.getResultIntent());
                }
                if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
                    stack.peek().restart().resume();
                }
                changed = true;
                it = stack.iterator();
            }
        }
        ShadowActivity.IntentForResult next;
        while (lastStarted != null && (next = shadowOf(lastStarted).getNextStartedActivityForResult()) != null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Intent intent = next.intent;
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                start(intent, top(), next.requestCode);
            } else {
                externalIntents.add(intent);
            }
            changed = true;
        }
        return changed;
    }

    /** The dialog on top of the screen, if one shows. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View screen() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** Each visible text of the screen on top (the dialog's, when one shows), in order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(screen(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Clicks the view showing the text (or its clickable parent), then lets the screen settle. */
    public AppHost tap(String text) {
        for (View view : find(screen(), text, new ArrayList<>())) {
            while (view != null && !view.hasOnClickListeners()) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            if (view != null) {
                // A user taps the same view again no faster than the app's double-tap guard allows
                Long last = tapTimes.get(view);
                if (last != null && last + 600 > System.currentTimeMillis()) {
                    sleep(last + 600 - System.currentTimeMillis());
                }
                tapTimes.put(view, System.currentTimeMillis());
                view.performClick();
                return settle();
            }
        }
        throw new AssertionError("No view to tap shows \"" + text + "\" in " + texts());
    }

    /** The visible views showing the text, in order. */
    public static List<View> find(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
        return found;
    }

    /** Recreates the screen on top, its state saved and restored, as a configuration change does. */
    public AppHost recreate() {
        stack.peek().recreate();
        return settle();
    }

    /** Presses back on the screen on top. */
    public AppHost back() {
        top().onBackPressed();
        return settle();
    }

    /** Draws the screen on top into a PNG file. */
    public void screenshot(File file) throws Exception {
        View view = screen().getRootView();
        int width = view.getWidth() > 0 ? view.getWidth() : 1080;
        int height = view.getHeight() > 0 ? view.getHeight() : 1920;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
