/*
 * Plays both the user and the Android host under Robolectric. It keeps its own stack of activity
 * controllers. open builds a screen for an intent, and follow pushes screens the app started and
 * pops the ones that finished. settle repeats main-looper idling and follow until the AsyncTask
 * pool and serial executor have been quiet for three rounds. Every action ends with settle, so
 * checks see the app at rest. find and screen look in dialogs owned by the current screen before
 * the screen itself, and screen reports each toast once.
 */
package com.miveria.planner1Lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import server.StandInServer;

/**
 * Acts as the user and as the host: starts screens as the app asks for them, taps, types, waits
 * for the app's background work, and reads what the screen shows. The server stand-in runs once per
 * JVM on 127.0.0.1 and the app's server setting points at it.
 */
public class User {

    /**
     * Shared by every User in the JVM and set only inside the synchronized server().
     */
    private static StandInServer server;
    /**
     * The head of the deque is the current screen; push, pop and peek all work on the head.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Index of the first toast screen() has not reported yet; it starts at the count already shown
     * when this user was made.
     */
    private int toastsSeen;

    /** Starts the server stand-in once, before any screen reads the server setting. */
    public static synchronized StandInServer server() {
        // The server is started on port 0 and the bound port is read back from port(). These
        // properties must be set before any screen reads them, which is why the constructor calls
        // this first.
        if (server == null) {
            try {
                server = StandInServer.start(0, Paths.get("stubs/server/seed.txt"));
            } catch (Exception e) {
                // The checked exception is wrapped, so a failed start fails the first User
                // construction.
                throw new IllegalStateException(e);
            }
            System.setProperty("planner1Lite.scheme", "http");
            System.setProperty("planner1Lite.server", "127.0.0.1:" + server.port());
            // The probe properties get the same host and port as the server.
            System.setProperty("planner1Lite.probe.host", "127.0.0.1");
            System.setProperty("planner1Lite.probe.port", String.valueOf(server.port()));
        }
        return server;
    }

    public User() {
        server();
        toastsSeen = ShadowToast.shownToastCount();
    }

    public Activity start(Class<? extends Activity> screen) {
        return start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    public Activity start(Intent intent) {
        // settle runs what the new screen starts and follows screens it opens at once, so the
        // activity returned may not be of the class asked for.
        open(intent);
        settle();
        return current();
    }

    public Activity current() {
        // null before the first start; the methods that use current() unchecked need a screen
        // open.
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Taps the view with this id name or text: a button, a list row, a dialog button or item. */
    public void tap(String idOrText) {
        View view = find(idOrText);
        View row = view;
        // Climbs from the found view to the child directly under an AdapterView, so tapping any
        // text inside a list row clicks that row.
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        // Spinners are AdapterViews but must be opened by a click, so they fall through. List rows
        // get performItemClick with their position and id, which runs the list's item listener. A
        // Checkable with no click listener is toggled directly.
        if (row.getParent() instanceof AdapterView && !(row.getParent() instanceof Spinner)) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else if (view instanceof Checkable && !view.hasOnClickListeners()) {
            ((Checkable) view).toggle();
        } else {
            // Everything else, such as buttons and dialog buttons, gets a plain click.
            view.performClick();
        }
        settle();
    }

    public void type(String id, String text) {
        ((EditText) find(id)).setText(text);
        settle();
    }

    /** Types a search word, and answers how many rows the list view holds before the search's reply is let in. */
    public int rowsWhileSearching(String text) {
        ((EditText) find("inputSearch")).setText(text);
        // Counted before settle, so it shows the rows left after the text watcher ran and before
        // any background reply is posted.
        int rows = ((ListView) find("listView")).getCount();
        settle();
        return rows;
    }

    /** Chooses the entry with this text in a spinner. */
    public void pick(String spinnerId, String text) {
        Spinner spinner = (Spinner) find(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each entry's string form is matched as given, then ignoring case; the first match
            // wins.
            if (String.valueOf(spinner.getItemAtPosition(i)).contains(text)
                    || String.valueOf(spinner.getItemAtPosition(i)).toUpperCase().contains(text.toUpperCase())) {
                spinner.setSelection(i);
                settle();
                return;
            }
        }
        // Fails loudly when no entry matches, naming the spinner.
        throw new IllegalArgumentException("no entry " + text + " in " + spinnerId);
    }

    public void menu(String id) {
        // The menu item is found by its resource id name, in the app package or else in android's.
        shadowOf(current()).clickMenuItem(idOf(id));
        settle();
    }

    public void back() {
        // A down and an up event make a full key press; settle then drops the screen if it
        // finished.
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Lets the app's clock run on, then waits for what it started. */
    public void waitFor(Duration time) {
        // idleFor moves the main-looper clock on and runs what falls due, e.g. a post due in 60 s
        // runs within idleFor of 60 s; settle then waits for the background work that run started.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    /** Runs the main looper and waits for background tasks until the app is quiet. */
    public void settle() {
        // The pool's task count minus its completed count gives tasks queued or running.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Stops after 30 s of wall time even if the app never quiets, so a stuck task ends in a
        // failed check, not a hang.
        long deadline = System.currentTimeMillis() + 30000;
        int quiet = 0;
        // Three quiet rounds in a row are needed: a finished task posts its result to the looper,
        // and that can start another task or screen on the next idle.
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = follow();
            boolean busy = pool.getTaskCount() > pool.getCompletedTaskCount() || serialTaskRunning();
            quiet = moved || busy ? 0 : quiet + 1;
            try {
                // Sleeps longer while busy to give pool threads time to run.
                Thread.sleep(busy ? 20 : 5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * AsyncTask.execute() hands tasks to the pool one at a time through the serial executor, which
     * holds the current one as active from hand-over until it has posted its result.
     */
    private static boolean serialTaskRunning() {
        // mActive is read reflectively while holding the executor's monitor; without this, a task
        // already handed over but with its result not yet posted would look idle.
        try {
            Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            synchronized (AsyncTask.SERIAL_EXECUTOR) {
                return active.get(AsyncTask.SERIAL_EXECUTOR) != null;
            }
        } catch (ReflectiveOperationException e) {
            // A missing field fails the run rather than reporting a wrong idle state.
            throw new IllegalStateException(e);
        }
    }

    /** Starts the screen the app asked for, and drops the screens it finished. */
    private boolean follow() {
        Application app = RuntimeEnvironment.getApplication();
        // One started intent per call; settle keeps calling until none is left.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            open(next);
            return true;
        }
        // A finishing top screen is popped through pause, stop and destroy. The screen under it is
        // restarted and resumed, as returning to it would be.
        if (!stack.isEmpty() && current().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) {
                stack.peek().restart().resume();
            }
            return true;
        }
        return false;
    }

    private void open(Intent intent) {
        Class<? extends Activity> screen = screenFor(intent);
        // An intent with no component, or naming a class not on the classpath, is only logged,
        // e.g. an implicit intent to another app.
        if (screen == null) {
            System.out.println("(opens outside the app: " + intent + ")");
            return;
        }
        // CLEAR_TOP pops screens down to and including an existing instance of the target, which
        // is then built anew; with no such instance nothing is popped. Trace: for a stack Main, A,
        // B opening Main, B and A are popped with below still true, then Main is popped and below
        // becomes false, and a new Main is pushed.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            boolean below = false;
            for (ActivityController<? extends Activity> c : stack) {
                below |= c.get().getClass() == screen;
            }
            while (below && !stack.isEmpty()) {
                ActivityController<? extends Activity> top = stack.pop();
                top.pause().stop().destroy();
                below = top.get().getClass() != screen;
            }
        }
        if (!stack.isEmpty()) {
            // The screen left below is paused and stopped but kept, for follow to resume later.
            stack.peek().pause().stop();
        }
        // setup takes the new screen through create, start, resume and visible.
        stack.push(Robolectric.buildActivity(screen, intent).setup());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenFor(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public View find(String idOrText) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : dialogs()) {
            // Inserting each dialog at the front puts the last one shown first, with the
            // activity's window searched last. Within one root, an id match wins over a text
            // match.
            roots.add(0, dialog.getWindow().getDecorView());
        }
        roots.add(current().getWindow().getDecorView());
        // 0 means the name is no known id, so only text is searched.
        int id = idOf(idOrText);
        for (View root : roots) {
            View found = id != 0 ? root.findViewById(id) : null;
            if (found == null) {
                found = withText(root, idOrText);
            }
            if (found != null) {
                return found;
            }
        }
        // The error carries the whole screen text, to show what was there.
        throw new IllegalArgumentException("nothing on screen is " + idOrText + "\n" + screen());
    }

    /** The dialogs open over the current screen. */
    private List<Dialog> dialogs() {
        List<Dialog> open = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            // A dialog's context may be a wrapper, so it is unwrapped down to the Activity to
            // decide whether the dialog belongs to the current screen.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            // Dismissed dialogs and dialogs of screens below are left out.
            if (dialog.isShowing() && owner == current()) {
                open.add(dialog);
            }
        }
        return open;
    }

    private static View withText(View view, String text) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) {
            return null;
        }
        // Text is trimmed and compared ignoring case, depth first, and the first match is
        // returned.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private int idOf(String name) {
        Activity activity = current();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // Falls back to the android package so framework ids resolve by name; 0 when neither has
        // the name.
        return id != 0 ? id : activity.getResources().getIdentifier(name, "id", "android");
    }

    /** Text of the visible views, one a line as "id: text", then open dialogs and new toasts. */
    public String screen() {
        // The first line names the current screen's class, e.g. "== MainActivity".
        StringBuilder out = new StringBuilder("== " + current().getClass().getSimpleName() + "\n");
        print(current().getWindow().getDecorView(), out, true);
        for (Dialog dialog : dialogs()) {
            out.append("-- dialog\n");
            print(dialog.getWindow().getDecorView(), out, true);
        }
        // Advancing toastsSeen prints each toast once, so a later call shows only newer toasts.
        for (; toastsSeen < ShadowToast.shownToastCount(); toastsSeen++) {
            Toast toast = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().get(toastsSeen);
            View view = toast.getView();
            StringBuilder text = new StringBuilder();
            if (view != null) {
                print(view, text, false);
            }
            // A toast with a view prints that view's text; one without a view has its text read
            // from the shadow's private text field.
            Object shown = view == null ? ReflectionHelpers.getField(shadowOf(toast), "text") : text.toString().trim();
            out.append("-- toast: ").append(shown).append("\n");
        }
        return out.toString();
    }

    private void print(View view, StringBuilder out, boolean shown) {
        // shown is false for toast views, which are never attached, so isShown would otherwise
        // hide them.
        if (shown && !view.isShown()) {
            return;
        }
        String id = "";
        try {
            // Only ids from the app's own package get a name. A generated id has no resource
            // entry, and its lookup error is caught.
            if (view.getId() > 0 && view.getContext().getPackageName().equals(
                    view.getResources().getResourcePackageName(view.getId()))) {
                id = view.getResources().getResourceEntryName(view.getId());
            }
        } catch (Resources.NotFoundException e) {
            // an id made at run time
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // An empty field shows its hint in brackets.
        if (view instanceof EditText && text.isEmpty() && ((EditText) view).getHint() != null) {
            text = "(" + ((EditText) view).getHint() + ")";
        }
        if (view instanceof Checkable) {
            // Checkables get "[x] " or "[ ] " before their text.
            text = (((Checkable) view).isChecked() ? "[x] " : "[ ] ") + text;
        }
        if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            // A spinner shows only its selected item, and its children are not walked, so other
            // entries never appear.
            text = "< " + ((Spinner) view).getSelectedItem() + " >";
        }
        if (!id.isEmpty() || !text.isEmpty()) {
            // Line breaks inside a view's text become " / ", so each view stays on one line, e.g.
            // "etUserName: supervisor".
            out.append(id.isEmpty() ? "" : id + ": ").append(text.replace("\n", " / ")).append("\n");
        }
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), out, shown);
            }
        }
    }
}
