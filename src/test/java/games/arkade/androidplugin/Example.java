/*
 * Sets up a host activity ready to scan and steps through a game session with the plug-in,
 * printing each step's heading and result. startGame and seconds are shared with
 * ArkadeBlasterTest: one builds the activity, the other moves the main looper's clock. The run
 * covers the whole cycle in order: search, connect, command, packets, pings with and without
 * replies, reconnecting and a lost link.
 */
package games.arkade.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import blaster.Blaster;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;
import java.time.Duration;

/**
 * Plays the Unity game's part: a host Activity with Bluetooth LE on, location on and the
 * permission granted, and the calls a C# script makes, with the game's clock running.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /** The Unity activity that hosts the plug-in, ready to scan. */
    static Activity startGame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The activity is reachable through UnityPlayer.currentActivity, and the run later reads
        // the stored serial from its preferences that way.
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /**
     * Advances the main looper's clock one second at a time, running the tasks that fall due at
     * each step; a count of 0 or less does nothing.
     */
    static void seconds(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    static void say(String step) {
        System.out.println("\n== " + step);
    }

    @Test
    public void run() {
        // Prints the plug-in's log lines and what Unity is told, as they come.
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                // ShadowLog writes lines as "level/tag: message", so only the plug-in's lines and
                // Unity's messages get through; print overloads other than println(String) are not
                // filtered.
                if (line.contains("/Arkade-Unity-Android: ") || line.contains("/UnityPlayer: ")) {
                    super.println(line);
                }
            }
        };
        startGame();
        ArkadeBlaster plugin = ArkadeBlaster.getInstance();
        plugin.setObjectName("BlasterObject");
        plugin.enableLogs(true);
        // No blaster is connected yet, so this prints false.
        say("sendCommand before a blaster is connected: " + plugin.sendCommand("0A0B0C"));

        say("initializeSearch");
        plugin.initializeSearch();
        say("a device with another name advertises");
        new Blaster("Headphones").advertise();
        say("the blaster advertises and the link comes up");
        Blaster blaster = new Blaster("ARKADE_A1B2C3D4E5");
        blaster.advertise();
        blaster.link(true);
        // Mode 0 is MODE_PRIVATE; the value printed is the serial from the device's name,
        // A1B2C3D4E5.
        say("stored ID: " + UnityPlayer.currentActivity.getSharedPreferences(ArkadeBlaster.preferenceName, 0)
                .getString(ArkadeBlaster.arkadeSerialPreference, null));

        say("sendCommand(\"0A0B0C\") from the game's script: "
                + ArkadeBlaster.getInstance().sendCommand("0A0B0C")
                + ", TX got " + ArkadeBlaster.bytesToHex(blaster.lastWritten));
        say("the blaster sends a PID packet and a reset motion state reply");
        // The 7C packet is only kept for getPidData, while the 8601 reply below goes to Unity.
        blaster.send(ArkadeBlaster.hexStringToByteArray("7C1020"));
        say("getPidData: " + plugin.getPidData());
        blaster.send(ArkadeBlaster.hexStringToByteArray("8601"));

        say("five seconds pass, each ping answered");
        seconds(5);
        say("the blaster stops answering; five seconds pass");
        blaster.answering = false;
        // Five seconds without replies is longer than the test shows is needed for Unity to be
        // told the blaster is gone.
        seconds(5);
        say("the blaster answers again and advertises to the new scan");
        blaster.answering = true;
        blaster.advertise();
        blaster.link(true);
        seconds(2);
        say("the link drops");
        // Unity is told the blaster disconnected, and scanning starts again.
        blaster.link(false);
    }
}
