/*
 * Robolectric tests that drive the launcher activity, detection service, settings screen and graph
 * view together. Each test gets a fake accelerometer before it runs, and any service it built is
 * destroyed after it. monitor() saves thresholds and starts the service through the toggle. feed()
 * pushes readings through the sensor manager and idles the main looper so broadcasts reach the
 * activity. waitFor() polls for changes that timers make later. In the shown cases, state -1 means
 * idle, 0 base, 1 below lower, 2 above upper and 3 in the lie range.
 */
package cs.fsu.iFall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ToggleButton;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class iFallTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
  private ServiceController<iFallDetectionService> service;

  /**
   * Registered before each test so the service and graph find an accelerometer; one test removes
   * it to check the idle path.
   */
  @Before
  public void addAccelerometer() {
    sensors().addSensor(accelerometer);
  }

  @After
  public void stopService() {
    if (service != null) {
      service.destroy();
    }
  }

  private ShadowSensorManager sensors() {
    return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
  }

  private iFallMain launch() {
    // Launching through the package's launch intent also checks that iFallMain is declared as the
    // launcher; setup() runs it through create, start and resume.
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return Robolectric.buildActivity(iFallMain.class, launcher).setup().get();
  }

  private static boolean visible(iFallMain main, int id) {
    return main.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /** Clicks the toggle on, then runs the service from the intent that the click started. */
  private iFallDetectionService startFromToggle(iFallMain main) {
    ((ToggleButton) main.findViewById(R.id.ToggleFallDetection)).performClick();
    // The click only records the start intent in the shadow, so the service is built from that
    // same intent, with flags 0 and start id 1.
    Intent started = shadowOf(app).getNextStartedService();
    service = Robolectric.buildService(iFallDetectionService.class, started).create().startCommand(0, 1);
    return service.get();
  }

  /** Monitors with lower 3, upper 15 and a lie range of 8 to 12, and the given timeouts. */
  private iFallMain monitor(String... timeouts) {
    // With these values a reading of 1 is below lower, 20 is above upper, and 9.8 falls in the 8
    // to 12 lie range.
    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("lower_threshold", "3").putString("upper_threshold", "15")
        .putString("long_lie_lower", "8").putString("long_lie_upper", "12");
    // Timeouts come as key then value, e.g. "bounce_timeout", "100"; an odd count would index past
    // the end.
    for (int i = 0; i < timeouts.length; i += 2) {
      settings.putString(timeouts[i], timeouts[i + 1]);
    }
    // Committed synchronously, before launch, so the values are saved when the service reads them.
    settings.commit();
    iFallMain main = launch();
    startFromToggle(main);
    return main;
  }

  private void feed(float magnitude) {
    // x and y are zero, so the reading's vector length equals the given value.
    sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(accelerometer).setValues(new float[] {0, 0, magnitude}).build());
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Notification notification() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(1);
  }

  private boolean notificationIs(int icon, String title) {
    // Returns false when no notification with id 1 exists, so waitFor keeps polling.
    Notification n = notification();
    return n != null && n.icon == icon
        && title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
  }

  private boolean broadcast(String action) {
    // Searches every broadcast sent during the test, not just recent ones.
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      if (action.equals(i.getAction())) {
        return true;
      }
    }
    return false;
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls every 10 ms for up to 5 seconds, idling the main looper each pass so work posted from
    // timer threads runs; it fails with "timed out" otherwise.
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void launcherOpensMainLayoutInPortrait() {
    // Checks portrait orientation, toggle off, three hidden green checks and a graph child.
    iFallMain main = launch();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    assertFalse(((ToggleButton) main.findViewById(R.id.ToggleFallDetection)).isChecked());
    for (int id : new int[] {R.id.chkLower, R.id.chkUpper, R.id.chkLongLie}) {
      assertFalse(visible(main, id));
      assertEquals(R.drawable.green_checkbox,
          shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId());
    }
    assertNotNull(graph(main));
  }

  @Test
  public void toggleStartsAndStopsServiceAndReflectsARunningOne() {
    startFromToggle(launch());
    assertEquals(new ComponentName(app, iFallDetectionService.class),
        service.getIntent().getComponent());

    // A second launch builds a new activity that sees the running service and shows the toggle
    // checked; clicking it stops that same service.
    ToggleButton toggle = launch().findViewById(R.id.ToggleFallDetection);
    assertTrue(toggle.isChecked());
    toggle.performClick();
    assertEquals(service.getIntent().getComponent(),
        shadowOf(app).getNextStoppedService().getComponent());
  }

  @Test
  public void serviceListensAndNotifiesUntilStopped() {
    iFallDetectionService running = startFromToggle(launch());
    assertTrue(sensors().hasListener(running, accelerometer));
    // After starting: base state 0 with the green "iFall Active!" notification; after destroy: no
    // listener, no notification, state -1.
    assertEquals(0, iFallDetectionService.getState());
    assertTrue(notificationIs(R.drawable.icon_green, "iFall Active!"));

    service.destroy();
    service = null;
    assertFalse(sensors().hasListener(running));
    assertNull(notification());
    assertEquals(-1, iFallDetectionService.getState());
  }

  @Test
  public void fallWalksStatesThenAlertsAndCancelResets() throws Exception {
    monitor("bounce_timeout", "100", "lie_timeout", "200");
    feed(1);
    assertEquals(1, iFallDetectionService.getState());
    feed(20);
    assertEquals(2, iFallDetectionService.getState());
    feed(9.8f);
    assertEquals(3, iFallDetectionService.getState());
    // One STATECHANGE broadcast per transition: lower, upper, lie.
    assertEquals(3, shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> iFallMain.STATECHANGE.equals(i.getAction())).count());

    // After the 100 ms bounce and 200 ms lie timeouts the red alert notification appears and ALERT
    // is broadcast; CANCEL then returns to base.
    waitFor(() -> notificationIs(R.drawable.icon_red, "Alerting!"));
    assertTrue(broadcast("alert.intent.action.ALERT"));

    app.sendBroadcast(new Intent("alert.intent.action.CANCEL"));
    waitFor(() -> notificationIs(R.drawable.icon_green, "iFall Active!"));
    assertEquals(0, iFallDetectionService.getState());
  }

  @Test
  public void movingOutOfTheLieRangeAfterTheBounceIsAFalseAlarm() throws Exception {
    // A one-minute lie timeout keeps the alert from firing before the out-of-range reading is fed.
    monitor("bounce_timeout", "500", "lie_timeout", "60000");
    feed(1);
    feed(20);
    feed(9.8f);
    // A high reading during the 500 ms bounce window leaves the state at 3.
    feed(20);
    assertEquals("still bouncing", 3, iFallDetectionService.getState());

    waitFor(() -> notificationIs(R.drawable.icon_yellow, "Detected a Fall!"));
    // Once the yellow "Detected a Fall!" notification shows, a reading outside 8 to 12 returns to
    // base with no ALERT.
    feed(20);
    waitFor(() -> notificationIs(R.drawable.icon_green, "iFall Active!"));
    assertEquals(0, iFallDetectionService.getState());
    assertFalse(broadcast("alert.intent.action.ALERT"));
  }

  @Test
  public void lowerTimeoutResetsToBase() throws Exception {
    // Without a high reading after the low one, the 500 ms lower timeout returns the state to 0.
    monitor("lower_timeout", "500");
    feed(1);
    assertEquals(1, iFallDetectionService.getState());
    waitFor(() -> iFallDetectionService.getState() == 0);
  }

  @Test
  public void withoutAccelerometerTheServiceStaysIdle() {
    sensors().removeSensor(accelerometer);
    iFallDetectionService running = startFromToggle(launch());
    assertFalse(sensors().hasListener(running));
    assertEquals(-1, iFallDetectionService.getState());
  }

  @Test
  public void mainScreenShowsEachStateAndHidesThemAtBase() throws Exception {
    // Each transition shows its own check; the final wait allows up to five seconds for all three
    // to hide again at base.
    iFallMain main = monitor("upper_timeout", "500", "bounce_timeout", "60000");
    feed(1);
    assertTrue(visible(main, R.id.chkLower));
    feed(20);
    assertTrue(visible(main, R.id.chkUpper));
    feed(9.8f);
    assertTrue(visible(main, R.id.chkLongLie));

    waitFor(() -> !visible(main, R.id.chkLower) && !visible(main, R.id.chkUpper)
        && !visible(main, R.id.chkLongLie));
  }

  @Test
  public void mainScreenLogsAnUnknownState() {
    launch();
    // State 9 matches no known state, so the activity only logs it under its class name tag.
    app.sendBroadcast(new Intent(iFallMain.STATECHANGE).putExtra("currentstate", 9));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(ShadowLog.getLogsForTag("cs.fsu.iFall.iFallMain").stream()
        .anyMatch(log -> log.msg.equals("Unknown State 9")));
  }

  @Test
  public void monitorSettingsSavesWhatTheServiceReads() {
    iFallMain main = launch();
    // Menu.FIRST opens the threshold screen, which has 9 preferences and an acc_speed list of 4
    // entries defaulting to "2".
    assertTrue(shadowOf(main).clickMenuItem(Menu.FIRST));
    Intent opened = shadowOf(main).getNextStartedActivity();
    assertEquals(iFallThresholds.class.getName(), opened.getComponent().getClassName());

    iFallThresholds thresholds = Robolectric.buildActivity(iFallThresholds.class, opened).setup().get();
    PreferenceScreen screen = thresholds.getPreferenceScreen();
    assertEquals(9, screen.getPreferenceCount());
    ListPreference speed = (ListPreference) screen.findPreference("acc_speed");
    assertEquals("2", speed.getValue());
    assertEquals(4, speed.getEntries().length);
    ((EditTextPreference) screen.findPreference("lower_threshold")).setText("5");

    startFromToggle(main);
    feed(4);
    assertEquals(1, iFallDetectionService.getState());
  }

  @Test
  public void alertSettingsOpensTheAlertApp() {
    iFallMain main = launch();
    // Menu.FIRST + 1 targets AlertPreference in the cs.fsu.iFallAlert package.
    assertTrue(shadowOf(main).clickMenuItem(Menu.FIRST + 1));
    assertEquals(new ComponentName("cs.fsu.iFallAlert", "cs.fsu.iFallAlert.AlertPreference"),
        shadowOf(main).getNextStartedActivity().getComponent());

    // With activity checking on, starting an activity that resolves to nothing fails, so the menu
    // shows its toast instead.
    shadowOf(app).checkActivities(true); // the alert app is not installed
    assertTrue(shadowOf(main).clickMenuItem(Menu.FIRST + 1));
    assertEquals("Alert app not installed", ShadowToast.getTextOfLatestToast());
  }

  private static GraphSurfaceView graph(iFallMain main) {
    // Returns the first GraphSurfaceView child of the root layout, or null if there is none.
    ViewGroup layout = main.findViewById(R.id.AbsoluteLayout01);
    for (int i = 0; i < layout.getChildCount(); i++) {
      if (layout.getChildAt(i) instanceof GraphSurfaceView) {
        return (GraphSurfaceView) layout.getChildAt(i);
      }
    }
    return null;
  }

  @Test
  public void graphDrawsMagnitudeAsRedLineOnBlackWrappingAtTheRightEdge() throws Exception {
    GraphSurfaceView graph = graph(launch());
    // surfaceCreated registers the graph as an accelerometer listener; surfaceDestroyed at the end
    // removes it.
    graph.surfaceCreated(graph.getHolder());
    assertTrue(sensors().hasListener(graph, accelerometer));
    feed(10);

    // Copy-on-write because the drawing thread appends while the test thread reads.
    List<String> drawn = new CopyOnWriteArrayList<>();
    Canvas canvas = new Canvas() {
      @Override
      public void drawColor(int color) {
        drawn.add("fill " + color);
      }

      @Override
      public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
        drawn.add("line " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + paint.getColor());
      }
    };
    // The fake holder hands out the recording canvas on every lock, so each frame's calls land in
    // the list.
    GraphingThread thread = new GraphingThread(new ShadowSurfaceView.FakeSurfaceHolder() {
      @Override
      public Canvas lockCanvas() {
        return canvas;
      }
    }, graph);
    thread.setRunning(true);
    thread.start();
    // A second fill means the trace reached the right edge and the screen was cleared again.
    waitFor(() -> drawn.stream().filter(op -> op.startsWith("fill")).count() > 1);
    // Clearing the flag then joining ensures no frame is still drawing when the assertions read
    // the list.
    thread.setRunning(false);
    thread.join();

    float bottom = graph.getHeight();
    assertEquals("fill " + Color.BLACK, drawn.get(0));
    // For a reading of 10, the first segment at x 0 rises from the bottom to 50 above it.
    assertEquals("line 0.0 " + bottom + " 0.0 " + (bottom - 50) + " " + Color.RED, drawn.get(1));
    // indexOf on the sublist starting at 1 is one short of the index in the full list: a second
    // fill at drawn[7] gives 6, and adding 1 gives 7.
    int wrap = drawn.subList(1, drawn.size()).indexOf("fill " + Color.BLACK) + 1;
    // After wrapping, the line at x 0 starts from the last value, so it is flat at 50 above the
    // bottom.
    assertEquals("line 0.0 " + (bottom - 50) + " 0.0 " + (bottom - 50) + " " + Color.RED,
        drawn.get(wrap + 1));

    graph.surfaceDestroyed(graph.getHolder());
    assertFalse(sensors().hasListener(graph));
  }
}
