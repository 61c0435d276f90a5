/*
 * Drives the app's help screens under Robolectric against the test server started by
 * AppTestSupport. openHelp, openTickets and openTicket build on each other: each one opens the
 * next screen from the previous one and waits for its asynchronous load before returning. So every
 * ticket test starts from a fresh HomeActivity and walks the whole path. The tests check the
 * version line and the WhatsApp link, that a reply is trimmed, shown and stored by the server,
 * that repeated sends leave no pile of threads, and that blank replies and closed tickets get no
 * reply.
 */
package com.fenlaro.neckfragrances.app;

import static com.fenlaro.neckfragrances.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlaro.neckfragrances.AppTestSupport;
import com.fenlaro.neckfragrances.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpTicketsTest {

    /**
     * Runs before each test. It starts the server, places the phone at fixed coordinates and
     * stores a signed-in employee 101, so that HomeActivity opens as the home screen instead of
     * routing away.
     */
    @Before
    public void signIn() {
        AppTestSupport.startServer();
        AppTestSupport.preparePhone(12.9299, 77.5826);
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
    }

    /** Home's help menu opens the help page; the ticket link opens the ticket history. */
    private HelpPage openHelp() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        MenuBuilder menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        home.onOptionsItemSelected(menu.findItem(R.id.help));
        return (HelpPage) AppTestSupport.followNextActivity();
    }

    /**
     * Requires exactly two tickets from the server. A change to the seeded tickets breaks every
     * test that goes through this helper, not only the list check.
     */
    private SupportTickerHistoryActivity openTickets() {
        openHelp().findViewById(R.id.bt_ticket_list).performClick();
        SupportTickerHistoryActivity history = (SupportTickerHistoryActivity) AppTestSupport.followNextActivity();
        ListView list = history.findViewById(R.id.ticket_list);
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2));
        return history;
    }

    /**
     * Each row is built with getView and a null convertView, so ticket numbers can be read whether
     * or not the ListView has laid out children. The loop does not stop at a match, and clicks
     * every row whose number equals ticketNo. The method then waits until the thread's adapter
     * holds at least one message.
     */
    private TicketMassageActivity openTicket(String ticketNo) {
        ListView list = openTickets().findViewById(R.id.ticket_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.txt_ticket_no)).getText().toString().equals(ticketNo)) {
                list.performItemClick(row, i, i);
            }
        }
        TicketMassageActivity thread = (TicketMassageActivity) AppTestSupport.followNextActivity();
        RecyclerView messages = thread.findViewById(R.id.reyclerview_message_list);
        assertTrue(AppTestSupport.waitFor(() -> messages.getAdapter().getItemCount() > 0));
        return thread;
    }

    @Test
    public void helpPageShowsVersionAndOpensWhatsApp() {
        HelpPage help = openHelp();

        assertEquals("App Version : 1.2 (3)", ((TextView) help.findViewById(R.id.version_text)).getText().toString());
        help.findViewById(R.id.whatsapp).performClick();
        Intent whatsapp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("wa.me", whatsapp.getData().getHost());
    }

    @Test
    public void replyIsKeptByTheServerAndShowsInTheThread() {
        // Message 0 is the admin's first message, bound in a layout that has a name view. The
        // reply is typed with surrounding spaces to check that only the trimmed text is shown and
        // sent.
        TicketMassageActivity thread = openTicket("TKT0001");
        RecyclerView messages = thread.findViewById(R.id.reyclerview_message_list);
        int before = messages.getAdapter().getItemCount();
        assertEquals(View.VISIBLE, thread.findViewById(R.id.layout_chatbox).getVisibility());
        View received = bound(messages, 0);
        assertEquals("Admin", text(received, R.id.tv_msg_name));
        assertEquals("Please run Sync All from the menu and tell us if it persists.", text(received, R.id.tv_msg_body));

        ((EditText) thread.findViewById(R.id.et_chatbox)).setText("  Still two pending today  ");
        thread.findViewById(R.id.bt_chatbox_send).performClick();

        assertTrue(AppTestSupport.waitFor(() -> messages.getAdapter().getItemCount() == before + 1));
        assertEquals("Message sent successfully", ShadowToast.getTextOfLatestToast());
        // The new message lands at index before, the old count, because it is appended. Its layout
        // has no tv_msg_name, so findViewById returns null there.
        View sent = bound(messages, before);
        assertEquals("Still two pending today", text(sent, R.id.tv_msg_body));
        assertEquals(null, sent.findViewById(R.id.tv_msg_name));
        JsonObject last;
        // The lock is held on the server object while its data is read, because the server changes
        // that data while serving the app's requests.
        synchronized (AppTestSupport.server) {
            JsonArray kept = AppTestSupport.server.data().getAsJsonArray("tickets").get(0).getAsJsonObject().getAsJsonArray("messages");
            last = kept.get(kept.size() - 1).getAsJsonObject();
        }
        assertEquals("Still two pending today", last.get("message").getAsString());
        assertEquals("2", last.get("type").getAsString());
    }

    @Test
    public void reloadingTheThreadStartsNoNewRequestThreads() {
        TicketMassageActivity thread = openTicket("TKT0001");
        RecyclerView messages = thread.findViewById(R.id.reyclerview_message_list);
        // Baseline for the thread check. After three sends, fewer than three extra live threads
        // are allowed, so starting a thread per request that stays alive would fail the assertion
        // at the end.
        int before = Thread.activeCount();

        for (int i = 0; i < 3; i++) {
            ((EditText) thread.findViewById(R.id.et_chatbox)).setText("Reply " + i);
            int count = messages.getAdapter().getItemCount();
            thread.findViewById(R.id.bt_chatbox_send).performClick();
            assertTrue(AppTestSupport.waitFor(() -> messages.getAdapter().getItemCount() == count + 1));
        }

        assertTrue(Thread.activeCount() < before + 3);
    }

    /**
     * Creates and binds a holder for one position by hand, using that position's view type. The
     * returned view does not depend on which rows the RecyclerView has laid out itself.
     */
    private static View bound(RecyclerView messages, int position) {
        RecyclerView.ViewHolder holder = messages.getAdapter().createViewHolder(messages,
                messages.getAdapter().getItemViewType(position));
        messages.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void emptyReplyIsRefusedAndClosedTicketHasNoReplyBox() {
        // A reply of spaces only is refused with a toast. TKT0002 is opened through a fresh home,
        // help and list path, and its chatbox is hidden.
        TicketMassageActivity open = openTicket("TKT0001");
        ((EditText) open.findViewById(R.id.et_chatbox)).setText("   ");
        open.findViewById(R.id.bt_chatbox_send).performClick();
        assertEquals("Please enter message", ShadowToast.getTextOfLatestToast());

        TicketMassageActivity closed = openTicket("TKT0002");
        assertEquals(View.GONE, closed.findViewById(R.id.layout_chatbox).getVisibility());
    }
}
