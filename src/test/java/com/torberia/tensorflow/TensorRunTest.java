/*
 * Checks TensorRun end to end through UnityHostExample. Each case loads the bundled model and
 * labels, runs inference on a drawing and reads back the JSON array the plugin sends to
 * TensorFlow.receiveInferResult, which the UnityPlayer stub prints. The cases cover label names,
 * probability order, a different drawing giving a different top class, zero results and a missing
 * labels asset.
 */
package com.torberia.tensorflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TensorRunTest {
    private static final double[] DRAWING = {0.1, 0.1, 0, 0.9, 0.2, 0, 0.5, 0.8, 1};

    /**
     * Swaps System.out for a buffer while the host runs and restores it in finally, even when
     * inference throws. The reply is the text after the first marker and before any second one,
     * with println's line break trimmed.
     */
    private static JSONArray infer(TensorRun plugin, double[] drawing, int numberResults) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            UnityHostExample.infer(plugin, drawing, numberResults);
        } finally {
            System.setOut(stdout);
        }
        return new JSONArray(out.toString().split("TensorFlow.receiveInferResult: ")[1].trim());
    }

    @Test
    public void inferSendsTopClassesByProbability() throws Exception {
        TensorRun plugin = UnityHostExample.loadModel();
        List<String> labels = Files.readAllLines(Paths.get("src/main/assets/classes.txt"));
        Semaphore queued = new Semaphore(0);
        // The executor is held until release, so both Infer calls queue behind it. The helper then
        // expects its first captured reply to have three entries, which is the answer to
        // Infer(DRAWING, 3) and not to its own request for one.
        AsyncTask.SERIAL_EXECUTOR.execute(queued::acquireUninterruptibly);
        plugin.Infer(DRAWING, 3);
        plugin.Infer(DRAWING, 1);
        queued.release();
        JSONArray top = infer(plugin, DRAWING, 1);
        assertEquals(3, top.length());
        for (int i = 0; i < 3; i++) {
            assertTrue(labels.contains(top.getJSONObject(i).getString("name")));
            // Each probability is no higher than the one before it; for i == 0 there is no earlier
            // entry to compare.
            assertTrue(i == 0 || top.getJSONObject(i - 1).getDouble("prob") >= top.getJSONObject(i).getDouble("prob"));
        }
        JSONArray other = infer(plugin, new double[]{0.9, 0.9, 1, 1, 0.8, 1}, 1);
        assertNotEquals(top.getJSONObject(0).getString("name"), other.getJSONObject(0).getString("name"));
    }

    @Test
    public void noResultsOrMissingLabels() throws Exception {
        TensorRun plugin = UnityHostExample.loadModel();
        assertEquals(0, infer(plugin, DRAWING, 0).length());
        // A missing labels asset must make LoadModel throw.
        assertThrows(RuntimeException.class,
                () -> plugin.LoadModel("file:///android_asset/model.pb", "file:///android_asset/missing.txt"));
    }
}
