package com.fenlaro.neckfragrances;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): starts the replacement server, launches the app from the manifest's
 * launcher activity on a phone with location on, runs the services it starts, and prints what each screen
 * shows. Optional steps in
 * -Dsteps, separated by ';': "<view id>=<text>" types into a field, "click <view id>", "item <list id> <n>",
 * "menu <item id>", "back". After each step it waits for the app's answer and follows any screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private Activity activity;

    @Test
    public void start() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.preparePhone(28.6139, 77.2090);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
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
        }
    }

    private void settle() {
        AppTestSupport.waitFor(() -> false, 3000);
        Activity next;
        AppTestSupport.runStartedServices();
        while ((next = AppTestSupport.followNextActivity()) != null) {
            activity = next;
            AppTestSupport.waitFor(() -> false, 3000);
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
