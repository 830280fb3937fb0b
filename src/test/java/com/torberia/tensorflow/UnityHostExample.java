/*
 * Plays the Unity host under Robolectric. loadModel gives UnityPlayer.currentActivity a set-up
 * activity before it creates TensorRun and loads the model and labels from assets. infer calls
 * Infer and then blocks until the reply is out.
 */
package com.torberia.tensorflow;

import android.app.Activity;
import android.os.AsyncTask;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The start: plays the Unity game's part on -Ddrawing and -Dresults. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws InterruptedException {
        String drawing = System.getProperty("drawing", "0.2,0.3,0,0.4,0.6,0,0.7,0.5,1");
        // For example, "0.2,0.3,0" becomes {0.2, 0.3, 0.0}; a part that is not a number throws
        // NumberFormatException.
        double[] input = Arrays.stream(drawing.split(",")).mapToDouble(Double::parseDouble).toArray();
        // The result count falls back to 5 when the results property is unset or is not an
        // integer.
        infer(loadModel(), input, Integer.getInteger("results", 5));
    }

    static TensorRun loadModel() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        TensorRun plugin = new TensorRun();
        plugin.LoadModel("file:///android_asset/model.pb", "file:///android_asset/classes.txt");
        return plugin;
    }

    // The latch counts down after Infer's task on the serial executor.
    static void infer(TensorRun plugin, double[] drawing, int numberResults) throws InterruptedException {
        plugin.Infer(drawing, numberResults);
        CountDownLatch inferred = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(inferred::countDown);
        inferred.await();
        // Idling the main looper then runs whatever that task posted to the main thread, which is
        // where TensorRunTest finds the printed reply.
        ShadowLooper.idleMainLooper();
    }
}
