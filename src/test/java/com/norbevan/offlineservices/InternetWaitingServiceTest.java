/*
 * Checks the hand-off between the sync service and the waiting service when no network is active.
 * With no network, ForegroundService is expected to stop and ask for InternetWaitingService. That
 * service is expected to post a paused notification, keep checking, and ask for ForegroundService
 * again once a network is back. The tests wait with real sleeps, so the timings are wall-clock
 * seconds.
 */
package com.norbevan.offlineservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Waiting for a network: ForegroundService hands over, and the waiting service hands back. */
@RunWith(RobolectricTestRunner.class)
public class InternetWaitingServiceTest {
  private Application app;
  private ConnectivityManager connectivity;
  private NetworkInfo network;

  /** Each test starts with no network; network keeps the one to bring back. */
  @Before
  public void takeTheNetworkAway() {
    app = RuntimeEnvironment.getApplication();
    connectivity = app.getSystemService(ConnectivityManager.class);
    // The default network is saved before it is cleared, so a test can bring it back later.
    network = connectivity.getActiveNetworkInfo();
    shadowOf(connectivity).setActiveNetworkInfo(null);
  }

  @Test
  public void withoutANetworkTheSyncWaitsAndStartsAgainOnceOneIsBack() throws Exception {
    Hosts.awaitStopped(Hosts.start(ForegroundService.class), 5000);
    assertEquals(InternetWaitingService.class.getName(), Hosts.nextStartedService(app));

    InternetWaitingService waiting = Hosts.start(InternetWaitingService.class);
    Notification paused = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("Waiting for internet", paused.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Norbevan Sync Paused", paused.extras.getString(Notification.EXTRA_TITLE));
    Thread.sleep(6000); // one check with no network
    // One check has found no network, and the service is expected to stay running.
    assertFalse(shadowOf(waiting).isStoppedBySelf());

    shadowOf(connectivity).setActiveNetworkInfo(network);
    Hosts.awaitStopped(waiting, 15000);
    assertEquals(ForegroundService.class.getName(), Hosts.nextStartedService(app));
  }

  @Test
  public void aWaitingServiceStartedTwiceAndThenStoppedChecksNoMore() throws Exception {
    // Two start commands, with start ids 1 and 2, are followed by destroy. Neither start's checks
    // are expected to outlive destroy.
    Robolectric.buildService(InternetWaitingService.class).create()
        .startCommand(0, 1).startCommand(0, 2).destroy();

    shadowOf(connectivity).setActiveNetworkInfo(network);
    Thread.sleep(6000); // past the first check of both starts
    // Null means nothing asked for ForegroundService even after the network came back.
    assertNull(Hosts.nextStartedService(app));
  }
}
