package com.torberia.tensorflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: plays the Unity game's part, classifying -Ddrawing (x, y, pen per point). */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws InterruptedException {
        String drawing = System.getProperty("drawing", "0.2,0.3,0,0.4,0.6,0,0.7,0.5,1");
        double[] input = Arrays.stream(drawing.split(",")).mapToDouble(Double::parseDouble).toArray();
        infer(loadModel(), input, Integer.getInteger("results", 5));
    }

    static TensorRun loadModel() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        TensorRun plugin = new TensorRun();
        plugin.LoadModel("file:///android_asset/model.pb", "file:///android_asset/classes.txt");
        return plugin;
    }

    // Infer's task runs on AsyncTask's serial executor: the latch counts down after it.
    static void infer(TensorRun plugin, double[] drawing, int numberResults) throws InterruptedException {
        plugin.Infer(drawing, numberResults);
        CountDownLatch inferred = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(inferred::countDown);
        inferred.await();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
