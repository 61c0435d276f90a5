package com.fenlaro.neckfragrances;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): starts the replacement server, launches the app from the manifest's
 * launcher activity on a phone with location on and a camera app, runs the services it starts, and prints
 * what each screen shows, with the dialog on top of it. Optional steps in -Dsteps, separated by ';':
 * "<view id>=<text>" types into a field, "click <view id>", "select <spinner id> <n>", "item <list id> <n>"
 * and "long <list id> <n>" (a row of a ListView or RecyclerView, brought onto the screen first, or a
 * suggestion of a field), "scroll <list id> <n>", "menu <item id>", "back",
 * "wait <seconds>" (the phone's clock, a second at a time), "alarm", "photo", "push <text>",
 * "network off|on", "open <activity class>", "location <latitude> <longitude> <accuracy>",
 * "location off|on", "answer ok|cancel" (to another app's page that the screen on top waits on),
 * "permission off" (location), "permission grant|deny" (the system's dialog), "notification <text>".
 * Fields, clicks and spinners are looked up in the dialog on top first ("android:button1" is its positive
 * button, "dialog" its first field); "<view id> <n>" is the n-th shown with that id. After each step it
 * waits for the app's answer and follows any screen it opens or closes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The app's screens, the one on top last; it is the one that is resumed. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** The request code each screen was started with, where the screen below asked for its result. */
    private final Map<Activity, Integer> requestCodes = new IdentityHashMap<>();
    /** Results that wait for their screen to come back. */
    private final Map<Activity, Runnable> results = new IdentityHashMap<>();
    private final Set<Notification> notificationsShown = Collections.newSetFromMap(new IdentityHashMap<>());
    private Activity activity;
    /** The camera's request that waits for a photo. */
    private Intent camera;
    /** Other apps' pages that screens wait for an answer from, by the screen that asked. */
    private final Map<Activity, Intent> otherApps = new IdentityHashMap<>();
    /** The system's permission dialog, which waits for an answer. */
    private ShadowActivity.IntentForResult permissionRequest;
    /** The connection that the phone had before the network went off; null while it is on. */
    private NetworkInfo network;

    @Test
    public void start() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.preparePhone(28.6139, 77.2090);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch, -1);
        settle();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("> " + step.trim());
                run(step.trim());
                settle();
            }
        }
    }

    private void run(String step) throws Exception {
        String[] words = step.split(" ");
        boolean numbered = words.length > 2 && words[words.length - 1].matches("\\d+");
        String list = numbered ? step.substring(words[0].length() + 1, step.lastIndexOf(' ')) : "";
        int row = numbered ? Integer.parseInt(words[words.length - 1]) : 0;
        if (step.contains("=") && !step.startsWith("click")) {
            // The field is tapped first; typing on the keyboard takes down the error it showed.
            EditText field = (EditText) view(step.substring(0, step.indexOf('=')));
            field.requestFocus();
            field.setError(null);
            field.setText(step.substring(step.indexOf('=') + 1));
        } else if (words[0].equals("click")) {
            view(step.substring("click ".length())).performClick();
        } else if (words[0].equals("select")) {
            ((Spinner) view(list)).setSelection(row);
        } else if (words[0].equals("item") || words[0].equals("long")) {
            press(view(list), row, words[0].equals("long"));
        } else if (words[0].equals("scroll")) {
            scroll(view(list), row);
        } else if (words[0].equals("menu")) {
            menu(id(words[1]));
        } else if (words[0].equals("back")) {
            Dialog dialog = dialog();
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                activity.onBackPressed();
            }
        } else if (words[0].equals("wait")) {
            for (long second = Long.parseLong(words[1]); second > 0; second--) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                pass(100);
                follow();
            }
        } else if (words[0].equals("alarm")) {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            System.out.println("   alarm set for " + new Date(alarm.triggerAtTime)
                    + (alarm.interval > 0 ? ", repeats every " + Duration.ofMillis(alarm.interval).toHours() + " h" : ""));
            alarms.fireAlarm(alarm);
        } else if (words[0].equals("location") && words.length > 2) {
            AppTestSupport.giveLocation(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Float.parseFloat(words[3]));
        } else if (words[0].equals("location")) {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(words[1].equals("on"));
        } else if (words[0].equals("answer")) {
            // Back from the other app's page, with its answer.
            boolean ok = words[1].equals("ok");
            shadowOf(activity).receiveResult(otherApps.remove(activity), ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok ? new Intent() : null);
        } else if (words[0].equals("permission") && words[1].equals("off")) {
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        } else if (words[0].equals("permission")) {
            // The system's dialog answers; a permission granted before stays granted.
            String[] names = permissionRequest.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            if (words[1].equals("grant")) {
                shadowOf(app).grantPermissions(names);
            }
            int[] results = new int[names.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = app.checkSelfPermission(names[i]);
            }
            activity.onRequestPermissionsResult(permissionRequest.requestCode, names, results);
            permissionRequest = null;
        } else if (words[0].equals("notification")) {
            // The system sends the content intent of the notification tapped.
            for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                if (text(notification).contains(step.substring("notification ".length()))) {
                    notification.contentIntent.send();
                    break;
                }
            }
        } else if (words[0].equals("photo")) {
            takePhoto();
        } else if (words[0].equals("push")) {
            push(step.substring("push ".length()));
        } else if (words[0].equals("network")) {
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (words[1].equals("off") && network == null) {
                network = connectivity.getActiveNetworkInfo();
                shadowOf(connectivity).setActiveNetworkInfo(null);
                AppTestSupport.server.stop();
            } else if (words[1].equals("on") && network != null) {
                shadowOf(connectivity).setActiveNetworkInfo(network);
                network = null;
                AppTestSupport.server.listen(80);
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } else if (words[0].equals("open")) {
            for (ActivityInfo screen : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (screen.name.equals(words[1]) || screen.name.endsWith("." + words[1])) {
                    app.startActivity(new Intent().setClassName(app.getPackageName(), screen.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }
    }

    /** A row of a list, brought onto the screen first, or a suggestion of a field: taps (or long-presses) the view in the row that holds the listener, else the list's own. */
    private void press(View list, int position, boolean longPress) {
        AdapterView<?> adapterView = list instanceof AdapterView ? (AdapterView<?>) list : null;
        View row = list instanceof AutoCompleteTextView
                ? ((AutoCompleteTextView) list).getAdapter().getView(position, null, (ViewGroup) list.getParent()) : scroll(list, position);
        View target = find(row, longPress ? v -> v.isLongClickable() && !(v instanceof EditText) : View::hasOnClickListeners);
        if (target != null && longPress) {
            target.performLongClick();
        } else if (target != null) {
            target.performClick();
        } else if (longPress && adapterView != null && adapterView.getOnItemLongClickListener() != null) {
            adapterView.getOnItemLongClickListener().onItemLongClick(adapterView, row, position, adapterView.getItemIdAtPosition(position));
        } else if (!longPress && adapterView != null) {
            adapterView.performItemClick(row, position, adapterView.getItemIdAtPosition(position));
        }
    }

    /** Brings row n of a ListView or RecyclerView onto the screen, as a swipe does, and returns it. */
    private View scroll(View list, int position) {
        if (list instanceof RecyclerView) {
            ((RecyclerView) list).scrollToPosition(position);
        } else {
            ((AbsListView) list).setSelection(position);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return list instanceof RecyclerView ? ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView
                : ((AdapterView<?>) list).getChildAt(position - ((AdapterView<?>) list).getFirstVisiblePosition());
    }

    /** The screen's own options menu, as its action bar holds it: an item's action view is tapped, else the item (which expands an action view that collapses). */
    private void menu(int itemId) {
        ActionMenuView bar = (ActionMenuView) find(activity.getWindow().getDecorView(), v -> v instanceof ActionMenuView);
        Menu menu = bar != null ? bar.getMenu() : new MenuBuilder(activity);
        if (bar == null) {
            activity.onCreateOptionsMenu(menu);
        }
        MenuItem item = menu.findItem(itemId);
        if (item.getActionView() != null && !((MenuItemImpl) item).hasCollapsibleActionView()) {
            item.getActionView().performClick();
        } else if (bar != null) {
            menu.performIdentifierAction(itemId, 0);
        } else {
            activity.onOptionsItemSelected(item);
        }
    }

    /** The camera app: writes a small picture where the app asked, and answers OK. */
    private void takePhoto() throws Exception {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.LTGRAY);
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        camera = null;
    }

    /** A push with this text, handed to the app's push service as the push service hands it. */
    private void push(String text) throws Exception {
        JSONObject body = new JSONObject();
        body.put("notification_id", String.valueOf(System.currentTimeMillis()));
        body.put("notification_time", String.valueOf(System.currentTimeMillis()));
        body.put("notification_type", "1");
        body.put("notification_image", "");
        body.put("notification_title", text);
        body.put("notification_message", text);
        ResolveInfo handler = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).get(0);
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.buildService(
                Class.forName(handler.serviceInfo.name).asSubclass(Service.class)).create().get();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("body", body.toString()), new RemoteMessage.Notification(text)));
    }

    private void settle() throws Exception {
        pass(3000);
        follow();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle()
                + (activity.isFinishing() ? " (finished)" : ""));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (notificationsShown.add(notification)) {
                System.out.println("   notification: " + text(notification));
            }
        }
        if (camera != null) {
            System.out.println("   camera: asks for a photo");
        }
        if (permissionRequest != null) {
            System.out.println("   asks for permission: "
                    + String.join(", ", permissionRequest.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        }
        print(activity.getWindow().getDecorView(), "   ");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("   dialog:");
            print(dialog.getWindow().getDecorView(), "     ");
        }
    }

    /** Runs the services the app started and follows the screens it opens and closes, as the system would. */
    private void follow() throws Exception {
        Map<ShadowActivity.IntentForResult, Activity> forResults = new IdentityHashMap<>();
        Intent next;
        while (true) {
            AppTestSupport.runStartedServices();
            for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                forResults.put(started, activity);
            }
            next = shadowOf(app).getNextStartedActivity();
            ShadowActivity.IntentForResult forResult = null;
            for (ShadowActivity.IntentForResult started : forResults.keySet()) {
                if (started.intent == next && started.requestCode >= 0) {
                    forResult = started;
                }
            }
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("   opens " + next.getComponent().getClassName().substring(next.getComponent().getClassName().lastIndexOf('.') + 1));
                open(next, forResult != null ? forResult.requestCode : -1);
            } else if (next != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction())) {
                camera = next;
                continue;
            } else if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                permissionRequest = forResult;
                continue;
            } else if (next != null) {
                System.out.println("   opens another app: " + next.getAction() + " " + next.getDataString()
                        + (forResult != null ? ", waits for its answer" : ""));
                if (forResult != null) {
                    otherApps.put(forResults.get(forResult), next);
                }
                continue;
            } else if (activity.isFinishing() && screens.size() > 1) {
                back();
            } else {
                return;
            }
            pass(3000);
        }
    }

    /** A screen on top of the others; a task cleared, or cleared down to this screen, goes first. */
    private void open(Intent intent, int requestCode) throws ClassNotFoundException {
        int cleared = screens.size();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            cleared = 0;
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < screens.size(); i++) {
                if (screens.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    cleared = Math.min(cleared, i);
                }
            }
        }
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause().stop();
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (i >= cleared || screens.get(i).get().isFinishing()) {
                close(i);
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.add(controller);
        requestCodes.put(controller.get(), requestCode);
        activity = controller.get();
    }

    /** The screen on top finished: the one below comes back, with the results it asked for. */
    private void back() {
        ActivityController<? extends Activity> below = screens.get(screens.size() - 2);
        screens.get(screens.size() - 1).pause().stop();
        close(screens.size() - 1);
        below.restart();
        if (results.containsKey(below.get())) {
            results.remove(below.get()).run();
        }
        below.resume();
        activity = below.get();
    }

    /** Destroys a stopped screen; its result waits for the screen below that asked for it. */
    private void close(int index) {
        ActivityController<? extends Activity> done = screens.remove(index);
        if (index > 0 && requestCodes.get(done.get()) >= 0) {
            Activity below = screens.get(index - 1).get();
            int requestCode = requestCodes.get(done.get());
            int resultCode = shadowOf(done.get()).getResultCode();
            Intent data = shadowOf(done.get()).getResultIntent();
            results.put(below, () -> shadowOf(below).callOnActivityResult(requestCode, resultCode, data));
        }
        done.destroy();
    }

    /** The dialog showing on top of the screen, or null. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && (owner == activity || !(owner instanceof Activity))) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** A notification's title and text, as the screen prints it. */
    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Waits for the app's answers, which arrive on the main looper. */
    private void pass(long millis) {
        AppTestSupport.waitFor(() -> false, millis);
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = name(view);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0 || text instanceof EditText) {
                System.out.println(indent + name + " (" + view.getClass().getSimpleName() + "): " + text.getText()
                        + (text.getHint() != null ? " [" + text.getHint() + "]" : "")
                        + (text.getError() != null ? " error: " + text.getError() : ""));
            }
            // The drop-down that a focused field shows once enough is typed (no window here is visible to show it).
            if (view instanceof AutoCompleteTextView && view.hasFocus() && ((AutoCompleteTextView) view).enoughToFilter()) {
                ListAdapter suggestions = ((AutoCompleteTextView) view).getAdapter();
                for (int i = 0; i < suggestions.getCount(); i++) {
                    System.out.println(indent + "  suggestion " + i + ":");
                    print(suggestions.getView(i, null, (ViewGroup) view.getParent()), indent + "    ");
                }
            }
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() > 0) {
            System.out.println(indent + name + " (ImageView): " + name(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()));
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            Spinner spinner = (Spinner) view;
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < spinner.getCount(); i++) {
                items.append(i == 0 ? "" : " | ").append(i).append(' ').append(spinner.getItemAtPosition(i));
            }
            View selected = spinner.getSelectedView();
            System.out.println(indent + name + " (Spinner): " + spinner.getSelectedItem() + " [" + items + "]"
                    + (selected instanceof TextView && ((TextView) selected).getError() != null ? " error: " + ((TextView) selected).getError() : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /** A view as steps name it: its id, and its place among the views shown with that id when there are more. */
    private String name(View view) {
        if (view.getId() <= 0) {
            return "";
        }
        List<View> same = shown(view.getRootView(), view.getId());
        return name(view.getId()) + (same.size() > 1 ? " " + same.indexOf(view) : "");
    }

    /** A view's id as steps name it: "android:" before the system's own ids. */
    private String name(int id) {
        try {
            Resources resources = app.getResources();
            return id <= 0 ? "" : (resources.getResourcePackageName(id).equals("android") ? "android:" : "") + resources.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name.substring(name.indexOf(':') + 1), "id",
                name.startsWith("android:") ? "android" : app.getPackageName());
    }

    /** The view a step names, in the dialog on top first; "dialog" is the dialog's first field, "<id> <n>" the n-th shown with that id. */
    private View view(String name) {
        Dialog dialog = dialog();
        if (name.contains(" ")) {
            int id = id(name.substring(0, name.indexOf(' ')));
            View root = (dialog != null && dialog.findViewById(id) != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
            return shown(root, id).get(Integer.parseInt(name.substring(name.indexOf(' ') + 1)));
        }
        View view = dialog == null ? null : name.equals("dialog")
                ? find(dialog.getWindow().getDecorView(), v -> v instanceof EditText) : dialog.findViewById(id(name));
        return view != null ? view : activity.findViewById(id(name));
    }

    /** The views shown with this id, depth first from this one. */
    private static List<View> shown(View view, int id) {
        List<View> found = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view.getId() == id) {
                found.add(view);
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(shown(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    /** The first view, depth first from this one, that matches. */
    private static View find(View view, Predicate<View> matches) {
        if (matches.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), matches);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
