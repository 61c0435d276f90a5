package com.fenlaro.neckfragrances;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): starts the replacement server, launches the app from the manifest's
 * launcher activity on a phone with location on, runs the services it starts, and prints what each screen
 * shows. Optional steps in
 * -Dsteps, separated by ';': "<view id>=<text>" types into a field, "click <view id>", "item <list id> <n>",
 * "menu <item id>", "back", "wait <seconds>" (then a second passes on the phone's clock, for the screens' location polls). After each step it waits for the app's answer and follows any screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private Activity activity;
    private ActivityController<? extends Activity> controller;

    @Test
    public void start() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.preparePhone(28.6139, 77.2090);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup();
        activity = controller.get();
        settle();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("> " + step.trim());
                run(step.trim());
                settle();
            }
        }
    }

    private void run(String step) {
        String[] words = step.split(" ");
        if (step.contains("=") && !step.startsWith("click")) {
            ((EditText) view(step.substring(0, step.indexOf('=')))).setText(step.substring(step.indexOf('=') + 1));
        } else if (words[0].equals("click")) {
            view(words[1]).performClick();
        } else if (words[0].equals("item")) {
            AdapterView<?> list = (AdapterView<?>) view(words[1]);
            int position = Integer.parseInt(words[2]);
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        } else if (words[0].equals("menu")) {
            MenuBuilder menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onOptionsItemSelected(menu.findItem(id(words[1])));
        } else if (words[0].equals("back")) {
            activity.onBackPressed();
        } else if (words[0].equals("wait")) {
            pass(Long.parseLong(words[1]) * 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
    }

    private void settle() throws ClassNotFoundException {
        pass(3000);
        AppTestSupport.runStartedServices();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(activity.getPackageName())) {
                continue;
            }
            // A screen that finished is destroyed as the system would; one left below is stopped.
            if (activity.isFinishing()) {
                controller.pause().stop().destroy();
            } else {
                controller.pause().stop();
            }
            controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup();
            activity = controller.get();
            pass(3000);
            AppTestSupport.runStartedServices();
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle()
                + (activity.isFinishing() ? " (finished)" : ""));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        print(activity.getWindow().getDecorView(), "   ");
    }

    /** Waits for the app's answers, which arrive on the main looper. */
    private void pass(long millis) {
        AppTestSupport.waitFor(() -> false, millis);
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0 || text instanceof EditText) {
                System.out.println(indent + name + " (" + view.getClass().getSimpleName() + "): " + text.getText()
                        + (text.getHint() != null ? " [" + text.getHint() + "]" : "")
                        + (text.getError() != null ? " error: " + text.getError() : ""));
            }
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            System.out.println(indent + name + " (Spinner): " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    private View view(String name) {
        return activity.findViewById(id(name));
    }
}
