/*
 * Drives an interactive session. A GameActivity is built and set up. Each line of standard input
 * is split into a command, which acts on the views on screen or on the SDK, and settle() follows.
 * The stack list holds activity controllers from bottom to top, and requestCodes is kept index for
 * index with it. startAndFinish pushes activities whose start intents the shadows recorded and
 * pops finishing ones, handing their results to the one below. Once nothing changes any more,
 * printScreen writes new server log lines, a changed toast, and a text rendering of the top
 * activity plus any extra windows.
 */
package com.zenvono.pay.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test (its name is not surefire's): the body of the example. It plays Android's part: starts the
 * game, starts each activity that gets started, hands results back, and prints the screen that is
 * showing. Commands read from standard input drive it; see help().
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleScript {
    /**
     * Controllers from the bottom, where index 0 is always the GameActivity that command casts, to
     * the top, which top() reads.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Request code for the stack entry at the same index; a negative code means that finishing
     * that activity delivers no result to the one below.
     */
    private final List<Integer> requestCodes = new ArrayList<>();
    /**
     * Text of the toast printed last, so the same toast is not printed again on every settle.
     */
    private String lastToast;
    /**
     * How many ZenvonoServer log entries were already printed; printScreen resumes from this
     * index.
     */
    private int logsShown;

    @Test
    public void run() throws Exception {
        // setup() runs create, start and resume; the root gets -1 because nothing below it can
        // receive a result.
        stack.add(Robolectric.buildActivity(GameActivity.class).setup());
        requestCodes.add(-1);
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        // Each line is split on whitespace into at most three parts, so in "type ID TEXT" the text
        // may contain spaces, e.g. "type name a b" gives [type, name, a b]; input ending or the
        // word quit ends the loop.
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            try {
                command(line.trim().split("\\s+", 3));
                settle();
            } catch (RuntimeException e) {
                System.out.println("[example] " + e);
            }
        }
    }

    private void help() {
        System.out.println("[example] commands: type ID TEXT | click ID-or-TEXT | item ID POSITION | back | "
                + "pay AMOUNT | login | logout | switch | helper NAME PASSWORD | ball | quit");
    }

    /**
     * c[0] is the verb; a missing argument raises an index exception that run catches and prints.
     */
    private void command(String[] c) {
        GameActivity game = (GameActivity) stack.get(0).get();
        switch (c[0]) {
        case "type":
            ((TextView) find(c[1])).setText(c.length > 2 ? c[2] : "");
            break;
        case "click":
            // Rejoins everything after the verb with one space, so a view can be named by text of
            // several words, e.g. "click Log in" finds the view whose text is "Log in".
            find(c.length > 2 ? c[1] + " " + c[2] : c[1]).performClick();
            break;
        case "item":
            AdapterView<?> list = (AdapterView<?>) find(c[1]);
            int pos = Integer.parseInt(c[2]);
            // The child index is the adapter position minus the first visible position, e.g.
            // position 5 with 3 first visible uses child 2; a position off screen gives a null
            // child view.
            list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
            break;
        case "back":
            top().onBackPressed();
            break;
        case "pay":
            game.buy(c[1]);
            break;
        case "login":
            com.zenvono.pay.ZenvoNoPaySDK.anfanLogin(game);
            break;
        case "logout":
            com.zenvono.pay.ZenvoNoPaySDK.anfanLogout(game);
            break;
        case "switch":
            com.zenvono.pay.ZenvoNoPaySDK.changeUser(game);
            break;
        case "helper":
            // Sets up HelperAccountProvider under the authority com.game.alarm and signs the given
            // account name and password in through it.
            Robolectric.setupContentProvider(com.zenvono.pay.shadows.HelperAccountProvider.class, "com.game.alarm")
                    .signIn(c[1], c[2]);
            break;
        case "ball":
            ((View) find("anfan_float_icon").getParent()).performClick();
            break;
        default:
            help();
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Lets the server stand-in answer, starts and closes activities as Android would, then prints. */
    private void settle() throws InterruptedException {
        // Loops until about 20 rounds in a row change nothing. Each round sleeps 10 ms so
        // background threads can post, runs the main looper 10 ms ahead, and restarts the count
        // when an activity was started or finished, so at least about 200 ms pass before printing.
        for (int quiet = 0; quiet < 20; quiet++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (startAndFinish()) {
                quiet = 0;
            }
        }
        printScreen();
    }

    /**
     * Returns true when any start intent was seen or any activity finished. The first loop reads
     * stack.size() on every pass, so activities pushed during it are checked in the same call.
     */
    private boolean startAndFinish() {
        boolean changed = false;
        for (int i = 0; i < stack.size(); i++) {
            ShadowActivity.IntentForResult started = shadowOf(stack.get(i).get()).getNextStartedActivityForResult();
            if (started == null) {
                continue;
            }
            Intent intent = started.intent;
            changed = true;
            // An intent without a component, such as an implicit view intent, is only printed,
            // never started.
            if (intent.getComponent() == null) {
                System.out.println("[android] " + intent.getAction() + " " + intent.getData());
                continue;
            }
            try {
                // ClassNotFoundException becomes an IllegalStateException and asSubclass throws
                // ClassCastException for a non-Activity; run catches and prints both.
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(cls, intent).setup());
                requestCodes.add(started.requestCode);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Walks from the top down to index 1, so the root GameActivity is never removed and the
        // parent at i-1 always exists; removing from the top first keeps the lower indexes valid.
        for (int i = stack.size() - 1; i > 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing()) {
                changed = true;
                int request = requestCodes.remove(i);
                // The popped controller is taken through pause, stop and destroy before its result
                // is passed to the activity below.
                stack.remove(i).pause().stop().destroy();
                Activity parent = stack.get(i - 1).get();
                // Only activities started for a result, with a code of 0 or more, send one back;
                // the parent receives the result code and data as onActivityResult would.
                if (request >= 0) {
                    shadowOf(parent).receiveResult(a.getIntent(), shadowOf(a).getResultCode(),
                            shadowOf(a).getResultIntent());
                }
            }
        }
        return changed;
    }

    /** The view with that id name, or with that text, in the windows showing (topmost first). */
    private View find(String name) {
        // In each window the id name is tried before visible text, so an id wins over a view whose
        // text happens to equal the name.
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            // getIdentifier returns 0 when no id resource has that name, and then only text
            // matching is tried.
            int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
            View v = id == 0 ? null : root.findViewById(id);
            if (v == null) {
                v = withText(root, name);
            }
            if (v != null) {
                return v;
            }
        }
        throw new IllegalArgumentException("nothing called " + name + " on the screen");
    }

    /**
     * Depth-first search for the first shown TextView whose whole text equals the given text;
     * hidden views never match.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<View> roots() {
        try {
            // Reads WindowManagerGlobal's private mViews list by reflection to get every window's
            // root view, including dialogs and popups; the list is copied into a new ArrayList
            // before it is returned.
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(global));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void printScreen() {
        // Log entries build up across calls, so logsShown marks where printing resumes.
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("ZenvonoServer");
        for (; logsShown < sms.size(); logsShown++) {
            System.out.println("[server] " + sms.get(logsShown).msg);
        }
        // Uses the toast's text when it has one, else the joined text of its custom view; null
        // when no toast was shown yet.
        String toast = ShadowToast.getLatestToast() == null ? null
                : ShadowToast.getTextOfLatestToast() != null ? ShadowToast.getTextOfLatestToast()
                        : texts(ShadowToast.getLatestToast().getView());
        // Prints only when the text differs from last time, so a second toast with the same text
        // is not printed either.
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("[toast] " + toast);
        }
        lastToast = toast;
        System.out.println("==== " + top().getClass().getSimpleName() + " ====");
        // Decor views of every stacked activity are gathered so the loop below prints only the
        // other windows, such as dialogs or the float ball.
        List<View> decors = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) {
            decors.add(c.get().getWindow().getDecorView());
        }
        // Only the top activity's screen is printed; lower activities stay hidden behind it.
        print(top().getWindow().getDecorView(), "");
        for (View root : roots()) {
            if (!decors.contains(root) && root.isShown()) {
                System.out.println("---- window ----");
                print(root, "");
            }
        }
    }

    /**
     * Joins the text of every TextView in the tree, depth first, with no separator.
     */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static void print(View v, String indent) {
        // Views that are invisible or gone are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // A name is looked up only for ids whose top byte is 0x7f, the package id of the app's own
        // resources; framework ids print as null or not at all.
        String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : null;
        if (v instanceof WebView) {
            System.out.println(indent + "[web page " + shadowOf((WebView) v).getLastLoadedUrl() + "]");
        } else if (v instanceof EditText) {
            EditText e = (EditText) v;
            boolean hidden = e.getTransformationMethod() instanceof PasswordTransformationMethod;
            // Password fields show one star per character; each field prints its id name, text and
            // hint.
            System.out.println(indent + "[" + id + ": " + (hidden ? e.getText().toString().replaceAll(".", "*") : e.getText())
                    + "] (" + e.getHint() + ")");
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Checkable views, such as check boxes, get a [x] or [ ] prefix; a TextView with empty
            // text prints nothing.
            String mark = v instanceof Checkable ? (((Checkable) v).isChecked() ? "[x] " : "[ ] ") : "";
            if (t.getText().length() > 0) {
                // The id name is appended only for clickable views, giving the name to use with
                // click.
                System.out.println(indent + mark + t.getText() + (id != null && v.isClickable() ? "  <" + id + ">" : ""));
            }
        } else if (id != null && (v.isClickable() || v instanceof ImageView)) {
            System.out.println(indent + "<" + id + ">");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Children of an AdapterView that has an app id are indented two more spaces so
                // list rows stand out.
                print(((ViewGroup) v).getChildAt(i), indent + (id != null && v instanceof AdapterView ? "  " : ""));
            }
        }
    }
}
