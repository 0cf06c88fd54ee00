/*
 * Runs the game screen under Robolectric and drives its abilities the way a game script does. A
 * message goes in through the engine bridge with an _iwi prefix, and each reply the native side
 * sends back is collected as an "event arg" string. A local game server holds sub-package zips.
 * Each test unpacks a game built by GameLauncherTest into the app's external files before starting
 * the landscape game screen.
 */
package com.ralnoro.iwawa.iwawainstant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.JsbBridgeWrapper;
import com.ralnoro.iwawa.iwawainstant.lib.ui.IwiGameActivity;
import com.ralnoro.iwawa.iwawainstant.lib.ui.IwiGameLandscapeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.AppRun;
import host.Host;
import server.GameServer;

/** The game script's abilities (ads, payment, sub-packages) through the engine's bridge. */
@RunWith(RobolectricTestRunner.class)
public class GameAbilitiesTest extends AppRun {
    private static final String GAME = "com.example.hop";
    /**
     * Replies land here from the bridge's receiver; the list is synchronized because other threads
     * may add to it while Host.await reads it.
     */
    private final List<String> script = Collections.synchronizedList(new ArrayList<>());
    private final JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
    private File serverGames;
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        serverGames = Files.createTempDirectory("games").toFile();
        // Port 0 lets the server take any free port. Its url goes into the game.server.url
        // property, which stopServer clears again after each test.
        server = new GameServer(serverGames, 0);
        System.setProperty("game.server.url", server.url());
        // Turns a reply such as _iwiAdsAbility.adLoad with arg top into "AdsAbility.adLoad top";
        // replace drops every _iwi in the event name, not just the prefix.
        bridge.setScriptReceiver((event, arg) -> script.add(event.replace("_iwi", "") + " " + arg));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("game.server.url");
    }

    /** The game screen, as the launcher starts it, on a game with sub-packages forest (here) and desert. */
    private static ActivityController<IwiGameLandscapeActivity> game() throws Exception {
        File games = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "iwawainstant");
        File root = new File(games, ".games/" + GAME);
        // The game package is written, then unpacked into .games/com.example.hop under the
        // iwawainstant folder, which becomes the game root passed in the intent.
        GameLauncherTest.ipk(new File(games, "game.ipk"), 3, 1, "None", "Landscape");
        try (FileInputStream in = new FileInputStream(new File(games, "game.ipk"))) {
            util.ZipUtils.unzip(in, root);
        }
        String manifest = new String(Files.readAllBytes(new File(root, "manifest.json").toPath()));
        // Puts a desert entry at the head of the manifest's subpackages list. Only forest gets a
        // folder, so desert is the one missing on disk.
        Files.write(new File(root, "manifest.json").toPath(), manifest.replace("\"subpackages\":[",
                "\"subpackages\":[{\"name\":\"desert\",\"root\":\"desert\"},").getBytes());
        new File(root, "forest").mkdirs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IwiGameLandscapeActivity.class)
                .putExtra(IwiGameActivity.EXTRA_GAME_ROOT, root.getPath())
                .putExtra(IwiGameActivity.EXTRA_GAME_PACKAGE_NAME, GAME)
                .putExtra(IwiGameActivity.EXTRA_GAME_VERSION_NAME, "1.3")
                .putExtra(IwiGameActivity.EXTRA_GAME_VERSION_CODE, 3);
        // setup runs the activity through create, start and resume, then Host.idle lets the work
        // it posted finish before the test sends anything.
        ActivityController<IwiGameLandscapeActivity> controller = Robolectric.buildActivity(IwiGameLandscapeActivity.class, intent).setup();
        Host.idle();
        return controller;
    }

    /** The script sends an event; what the script is sent back, in order. */
    private List<String> send(String event, String arg) {
        script.clear();
        bridge.sendToNative("_iwi" + event, arg);
        Host.idle();
        // Returns a copy, so replies that arrive later don't change the list the caller asserts
        // on.
        return new ArrayList<>(script);
    }

    @Test
    public void theManagerActivatesTheAbilitiesAndTheGameScreensEndEndsThem() throws Exception {
        ActivityController<IwiGameLandscapeActivity> game = game();

        assertEquals("[AdsAbility.adLoad top]",
                send("AdsAbility.createBannerAd", "{\"adUnitId\":\"top\",\"position\":\"TOP_CENTER\"}").toString());
        assertEquals("[AdsAbility.adShowSuccess top]", send("AdsAbility.showBannerAd", "top").toString());
        // Ad views are added to the surface view's parent frame, so its last child is the one just
        // shown.
        ViewGroup frame = (ViewGroup) game.get().getSurfaceView().getParent();
        assertEquals(View.VISIBLE, frame.getChildAt(frame.getChildCount() - 1).getVisibility());
        // Registers gems as an in-app product, which getProductsInfo then reports;
        // priceAmountMicros 990000 is $0.99 times one million.
        send("PaymentAbility.setupProducts", "{\"callId\":\"1\",\"inAppProductIds\":[\"gems\"],\"subsProductIds\":[]}");
        assertEquals("[PaymentAbility.success {\"callId\":\"2\",\"products\":{\"gems\":{\"productId\":\"gems\","
                        + "\"type\":\"inapp\",\"title\":\"gems\",\"description\":\"\",\"price\":\"$0.99\","
                        + "\"priceAmountMicros\":990000,\"currencyCode\":\"USD\"}}}, PaymentAbility.complete {\"callId\":\"2\"}]",
                send("PaymentAbility.getProductsInfo", "{\"callId\":\"2\",\"productIds\":[\"gems\"]}").toString());
        // forest has a folder on disk, so it answers success and complete without any progress
        // events.
        assertEquals("[SubpackageAbility.success {\"requestId\":\"3\"}, SubpackageAbility.complete {\"requestId\":\"3\"}]",
                send("SubpackageAbility.loadSubpackage", "{\"requestId\":\"3\",\"subpackageName\":\"forest\"}").toString());

        // a native ad that arrives after the game screen has gone is dropped
        bridge.sendToNative("_iwiAdsAbility.createCustomAd", "{\"adUnitId\":\"card\",\"style\":{\"type\":\"GOOGLE_NATIVE_TEMPLATE_SMALL\"}}");
        // No idle runs between the request and destroy, so the ad can only come back after
        // onDestroy.
        game.pause().stop().destroy();
        Host.idle();
        assertEquals("[]", send("AdsAbility.showBannerAd", "top").toString());
        assertEquals("[]", send("SubpackageAbility.loadSubpackage", "{\"requestId\":\"4\",\"subpackageName\":\"forest\"}").toString());
    }

    @Test
    public void fullScreenAndNativeAdsAnswerAndAnUnknownAdIsReported() throws Exception {
        ActivityController<IwiGameLandscapeActivity> game = game();
        assertEquals("[AdsAbility.adLoad mid]", send("AdsAbility.loadInterstitialAd", "mid").toString());
        // a loading view first, the ad three seconds on
        assertEquals("[]", send("AdsAbility.showInterstitialAd", "mid").toString());
        // The loading view is the frame's newest child; it is checked before Host.idle lets the
        // delayed ad run.
        ViewGroup frame = (ViewGroup) game.get().getSurfaceView().getParent();
        View loading = frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(View.VISIBLE, loading.getVisibility());
        Host.idle();
        assertEquals("[AdsAbility.adShowSuccess mid, AdsAbility.adClose mid]", script.toString());
        assertEquals(View.GONE, loading.getVisibility());

        // The reply to the load isn't checked; showing then reports success, a reward of one coin
        // and the close, in that order.
        send("AdsAbility.loadRewardedAd", "gift");
        assertEquals("[AdsAbility.adShowSuccess gift, AdsAbility.adEarnedReward {\"adUnitId\":\"gift\",\"amount\":1,"
                + "\"type\":\"coin\"}, AdsAbility.adClose gift]", send("AdsAbility.showRewardedAd", "gift").toString());

        // The width, height and a background colour go in with the request; the reply only
        // confirms the load.
        assertEquals("[AdsAbility.adLoad card]", send("AdsAbility.createCustomAd", "{\"adUnitId\":\"card\",\"width\":200,"
                + "\"height\":100,\"style\":{\"type\":\"GOOGLE_NATIVE_TEMPLATE_SMALL\",\"mainBackgroundColor\":\"#FF8800\"}}").toString());
        assertEquals("[AdsAbility.adShowSuccess card]", send("AdsAbility.showCustomAd", "card").toString());
        assertTrue(frame.getChildAt(frame.getChildCount() - 1) instanceof com.google.android.ads.nativetemplates.TemplateView);

        assertEquals("[AdsAbility.adShowError {\"adUnitId\":\"none\",\"code\":2,\"message\":\"Ad is not exist.\"}]",
                send("AdsAbility.showRewardedAd", "none").toString());
    }

    @Test
    public void payingLaunchesTheFlowWithoutPayingAndTheUsersOwnPurchaseShows() throws Exception {
        game();
        send("PaymentAbility.setupProducts", "{\"callId\":\"1\",\"inAppProductIds\":[\"gems\"],\"subsProductIds\":[]}");
        // Paying launches the flow and answers success, yet getPurchasesInfo still lists no
        // purchase, because nothing was bought.
        assertEquals("[PaymentAbility.success {\"callId\":\"2\"}, PaymentAbility.complete {\"callId\":\"2\"}]",
                send("PaymentAbility.payForProduct", "{\"callId\":\"2\",\"productId\":\"gems\"}").toString());
        assertEquals("[PaymentAbility.success {\"callId\":\"3\",\"purchases\":[]}, PaymentAbility.complete {\"callId\":\"3\"}]",
                send("PaymentAbility.getPurchasesInfo", "3").toString());

        // Adds a purchase of gems with token t1 to the billing client's inapp purchases, as if the
        // user had bought it.
        BillingClient.addPurchase("inapp", new Purchase("{\"productId\":\"gems\",\"purchaseToken\":\"t1\"}", "signed"));
        // The purchase is reported with purchaseState 1 and acknowledged true, and consumeProduct
        // then takes its token.
        assertEquals("[PaymentAbility.success {\"callId\":\"4\",\"purchases\":[{\"productIds\":[\"gems\"],"
                        + "\"purchaseToken\":\"t1\",\"purchaseState\":1,\"acknowledged\":true}]}, PaymentAbility.complete {\"callId\":\"4\"}]",
                send("PaymentAbility.getPurchasesInfo", "4").toString());
        assertEquals("[PaymentAbility.success {\"callId\":\"5\"}, PaymentAbility.complete {\"callId\":\"5\"}]",
                send("PaymentAbility.consumeProduct", "{\"callId\":\"5\",\"purchaseToken\":\"t1\"}").toString());
    }

    @Test
    public void aSecondGameFetchesDownloadsAndUnzipsAMissingSubpackage() throws Exception {
        // The first screen is ended before the second starts, so this checks that the second
        // screen's abilities answer.
        game().pause().stop().destroy();
        IwiGameActivity second = game().get();
        // The server gets the whole desert zip only now, after the game is running.
        desert(0);
        script.clear();
        bridge.sendToNative("_iwiSubpackageAbility.loadSubpackage", "{\"requestId\":\"7\",\"subpackageName\":\"desert\"}");
        DownloadManager downloads = (DownloadManager) second.getSystemService(Context.DOWNLOAD_SERVICE);
        // Waits for the download manager to record the request, then checks that it points at
        // files/com.example.hop.desert.zip on the game server.
        Host.await(() -> shadowOf(downloads).getRequestCount() == 1);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(server.url() + "files/" + GAME + ".desert.zip", shadowOf(request).getUri().toString());
        long size = new File(serverGames, GAME + ".desert.zip").length();

        // Three replies are expected: one progress event at 100 percent with downloaded and total
        // bytes both equal to the zip's length, then success and complete.
        Host.await(() -> script.size() >= 3);
        assertEquals("[SubpackageAbility.progress {\"requestId\":\"7\",\"progress\":100,\"totalBytes\":" + size
                + ",\"downloadedBytes\":" + size + "}, SubpackageAbility.success {\"requestId\":\"7\"}, "
                + "SubpackageAbility.complete {\"requestId\":\"7\"}]", script.toString());
        // level1.json under the game root shows the zip was unpacked into the desert folder.
        assertTrue(new File(IwiGameActivity.Companion.getGameRoot(), "desert/level1.json").isFile());
    }

    /** The desert sub-package on the game server: level1.json, then level2.json cut short after cut bytes (0: whole). */
    private void desert(int cut) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // level2.json is 4000 bytes from a Random seeded with 7, so every call writes the same
        // bytes, and they barely compress.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("level1.json"));
            zip.write("{}".getBytes());
            zip.putNextEntry(new ZipEntry("level2.json"));
            byte[] level = new byte[4000];
            new Random(7).nextBytes(level);
            zip.write(level);
        }
        byte[] whole = bytes.toByteArray();
        // Arrays.copyOf keeps the first cut bytes; with cut 1000 the file ends inside
        // level2.json's data.
        Files.write(new File(serverGames, GAME + ".desert.zip").toPath(), cut == 0 ? whole : Arrays.copyOf(whole, cut));
    }

    /** A turn of Host.idle's loop with the download service held back. */
    private static void idleWithoutDownloads() throws InterruptedException {
        // Advances the main looper's clock by 100 ms, then sleeps 20 ms of real time so other
        // threads get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(20);
    }

    /** The script asks for the desert sub-package; what it is sent back once the request is complete. */
    private List<String> loadDesert(String requestId) {
        script.clear();
        bridge.sendToNative("_iwiSubpackageAbility.loadSubpackage", "{\"requestId\":\"" + requestId + "\",\"subpackageName\":\"desert\"}");
        Host.await(() -> script.toString().contains("complete"));
        return new ArrayList<>(script);
    }

    @Test
    public void aSubpackageThatFailedToUnpackIsDownloadedAgainOnTheNextRequest() throws Exception {
        game();
        // The first request gets the cut zip and must answer fail. The whole zip is then put in
        // its place before the second request.
        desert(1000);
        assertTrue(loadDesert("8").toString().contains("SubpackageAbility.fail {\"requestId\":\"8\""));

        desert(0);
        assertTrue(loadDesert("9").toString().contains("SubpackageAbility.success {\"requestId\":\"9\"}"));
        // A length of 4000 bytes, the full size of level2.json, shows the second request fetched
        // and unpacked the whole zip instead of using what the failed try left.
        assertEquals(4000, new File(IwiGameActivity.Companion.getGameRoot(), "desert/level2.json").length());
    }

    @Test
    public void twoRequestsForASubpackageBeingDownloadedAreBothAnswered() throws Exception {
        IwiGameActivity game = game().get();
        desert(0);
        DownloadManager downloads = (DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE);
        script.clear();
        bridge.sendToNative("_iwiSubpackageAbility.loadSubpackage", "{\"requestId\":\"10\",\"subpackageName\":\"desert\"}");
        // the download asked for, and not yet done, when the second request comes
        for (int i = 0; i < 100 && shadowOf(downloads).getRequestCount() == 0; i++) {
            idleWithoutDownloads();
        }
        bridge.sendToNative("_iwiSubpackageAbility.loadSubpackage", "{\"requestId\":\"11\",\"subpackageName\":\"desert\"}");
        // Ten more turns give the second request time to be handled before the download goes
        // ahead.
        for (int i = 0; i < 10; i++) {
            idleWithoutDownloads();
        }
        Host.await(() -> script.stream().filter(event -> event.contains("complete")).count() == 2);
        assertTrue(script.toString(), script.contains("SubpackageAbility.success {\"requestId\":\"10\"}"));
        assertTrue(script.toString(), script.contains("SubpackageAbility.success {\"requestId\":\"11\"}"));
        // There is one request in all: the second load joined the running download instead of
        // starting another.
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }
}
