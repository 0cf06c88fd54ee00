/*
 * Runs the game store screen against a StoreServer started from a catalogue file and checks its
 * behaviour. It covers category buttons, paged game lists, the intent a tapped game launches, the
 * played list kept in draw_play, and the screen with no server. One server serves all tests in the
 * class. Its URL is set in api.server.url before any test, and its port is kept so a test that
 * stops it can restart it at the same address. games polls and scrolls a list until it holds an
 * exact count, tap scrolls to a row and clicks it, and assertLaunches reads launch intents in
 * order.
 */
package com.ralnoro.iwawadraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.iwawadraw.activity.AppStoreActivity;
import com.ralnoro.iwawadraw.db.DrawDb;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import host.AppRun;
import host.Host;
import server.StoreServer;

/** The game store against the catalogue server stand-in holding two categories, of 25 and 3 games. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AppRun {
    private static final File CATALOGUE = new File("stubs/server/store-catalogue.json");
    private static StoreServer server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started with port 0, and the port it then reports is read back from url().
        // The regex keeps the digits between the last colon and the trailing slash, so a URL
        // ending in :54321/ gives 54321.
        server = new StoreServer(CATALOGUE, 0);
        port = Integer.parseInt(server.url().replaceAll(".*:(\\d+)/$", "$1"));
        System.setProperty("api.server.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        // Clearing the property keeps this server's URL out of later test classes.
        server.stop();
        System.clearProperty("api.server.url");
    }

    private static ViewGroup buttons(AppStoreActivity store) {
        // The category buttons sit one level down, inside the first child of button_group.
        return (ViewGroup) ((ViewGroup) store.findViewById(R.id.button_group)).getChildAt(0);
    }

    private static RecyclerView games(AppStoreActivity store, int count) {
        // Each poll scrolls to the last item so that later pages can load. With 25 games served 10
        // to a page, the count goes 10, 20, 25, and only the exact count ends the wait.
        Host.await(() -> {
            RecyclerView list = store.findViewById(R.id.app_list);
            // If the list is missing or still empty, the poll keeps idling.
            if (list == null || list.getAdapter().getItemCount() == 0) {
                return false;
            }
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == count;
        });
        return store.findViewById(R.id.app_list);
    }

    private static void tap(RecyclerView list, int position) {
        // A row has a view holder only once it is laid out, hence the scroll and the idle before
        // the click. The idle after the click lets the click's work run.
        list.scrollToPosition(position);
        Host.idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.idle();
    }

    private static void assertLaunches(AppStoreActivity store, String game, String orientation) {
        // getNextStartedActivity returns the oldest launch not yet read, so each call checks one
        // launch, in order.
        Intent launch = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        assertEquals("com.ralnoro.iwawa.iwawainstant.lib.ui.GameLauncherActivity", launch.getComponent().getClassName());
        // The game's package, the language and the orientation all go into the URI's query.
        assertEquals("iwawainstant://game?package=" + game + "&lang=en&orientation=" + orientation, launch.getDataString());
    }

    @Test
    public void categoriesAreButtonsTheFirstSelectedWithItsGamesInPagesThenTheSecondsGames() {
        AppStoreActivity store = Host.start(AppStoreActivity.class, new Intent());
        ViewGroup group = buttons(store);
        // Two categories give two buttons, and the first starts selected with its 25 games.
        assertEquals(2, group.getChildCount());
        assertTrue(group.getChildAt(0).isSelected());
        // 25 games, 10 a page on the server
        games(store, 25);

        // Choosing the second category deselects the first and shows the second's 3 games.
        group.getChildAt(1).performClick();
        Host.idle();
        assertFalse(group.getChildAt(0).isSelected());
        games(store, 3);
    }

    @Test
    public void leavingAndComingBackKeepsTheCategoryAndDoesNotReplayTheTaps() {
        // The controller is kept so the activity can be taken through pause and back again.
        ActivityController<AppStoreActivity> controller = Robolectric.buildActivity(AppStoreActivity.class, new Intent()).setup();
        Host.idle();
        AppStoreActivity store = controller.get();
        ViewGroup group = buttons(store);
        group.getChildAt(1).performClick();
        Host.idle();
        group.getChildAt(0).performClick();
        Host.idle();
        group.getChildAt(1).performClick();
        Host.idle();
        // Three category taps leave some entries on the fragment back stack, and that count is the
        // baseline.
        int steps = store.getSupportFragmentManager().getBackStackEntryCount();

        controller.pause().stop().restart().start().resume();
        Host.idle();
        // Going through pause, stop, restart, start and resume must leave the back stack as it
        // was. The list must still hold the second category's 3 games.
        assertEquals(steps, store.getSupportFragmentManager().getBackStackEntryCount());
        games(store, 3);
    }

    @Test
    public void aTappedGameIsPlayedNewestFirstAndLaunchedAndSoIsAPlayedOne() {
        AppStoreActivity store = Host.start(AppStoreActivity.class, new Intent());
        RecyclerView animals = games(store, 25);
        tap(animals, 1);
        // Rows count from 0, so position 1 is the second game and position 24 the last.
        assertLaunches(store, "com.example.animal02", "landscape");
        tap(animals, 24);
        assertLaunches(store, "com.example.animal25", "landscape");
        try (Cursor rows = DrawDb.Companion.getInstance(RuntimeEnvironment.getApplication()).getOpenHelper()
                .getReadableDatabase().query("SELECT packageName FROM draw_play ORDER BY time DESC")) {
            // Two launches leave two rows in draw_play.
            assertEquals(2, rows.getCount());
        }

        RecyclerView played = store.findViewById(R.id.play_list);
        Host.await(() -> played.getAdapter() != null && played.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, played.getVisibility());
        // Newest first puts animal25 at 0 and animal02 at 1, so tapping position 1 replays
        // animal02.
        tap(played, 1);
        assertLaunches(store, "com.example.animal02", "landscape");
        // Replaying a game moves it to the front without adding a row, so there are still 2 items
        // with Animal 2 first.
        Host.await(() -> played.findViewHolderForAdapterPosition(0) != null && played.getAdapter().getItemCount() == 2);
        assertEquals("Animal 2", ((android.widget.TextView) played.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.item_title)).getText().toString());
    }

    @Test
    public void anUnreachableServerShowsTheEmptyViewAndBackLeaves() throws Exception {
        // With no server, the store shows its empty view and builds no buttons.
        server.stop();
        try {
            AppStoreActivity store = Host.start(AppStoreActivity.class, new Intent());
            Host.await(() -> store.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
            assertEquals(0, ((ViewGroup) store.findViewById(R.id.button_group)).getChildCount());
            // The back key finishes the screen straight away.
            store.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(store.isFinishing());
        } finally {
            // The server is restarted at the same port, which api.server.url still names, for the
            // tests that follow.
            server = new StoreServer(CATALOGUE, port);
        }
    }
}
