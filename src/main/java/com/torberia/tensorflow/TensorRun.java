/*
 * Classifies a drawing with a TensorFlow graph for a Unity app on Android and reports the top
 * class labels back to Unity. LoadModel must run first: it fills the static label table from an
 * asset and builds the shared inference interface. Infer stores the wanted result count and starts
 * a background task. That task copies the drawing into a batch of eight, and classifyDrawing feeds
 * the batch, runs the graph and turns the logits into softmax probabilities. It sorts them and
 * returns a JSON-style string that goes to the Unity object "TensorFlow".
 */
package com.torberia.tensorflow;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Pair;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class TensorRun{

    private final static int   CLASSES_COUNT     = 345;
    private final static int   BATCH_SIZE        = 8;
    private static final String INPUT_NODE1      = "Reshape";
    private static final String INPUT_NODE2      = "Squeeze";
    private static final String OUTPUT_NODE1     = "dense/BiasAdd";
    private static final String OUTPUT_NODE2     = "ArgMax";

    private static TensorFlowInferenceInterface mInferenceInterface;

    public void LoadModel(String model, String classes){
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        String  classesAsset = classes.split("file:///android_asset/")[1];

        // Read class labels, one per line
        BufferedReader br;
        String line;

        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets().open(classesAsset)));
            int l = 0;
            while ((line = br.readLine()) != null) {
                // Line l becomes the label of class l, so a file longer than CLASSES_COUNT lines
                // throws, and a shorter one leaves the later labels null.
                mClasses[l] = line;
                l++;
            }

            br.close();
            AssetManager assetManager = context.getAssets();

            // Load model
            mInferenceInterface = new TensorFlowInferenceInterface(assetManager, model);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't classes file: ", e);
        }
    }
    /**
     * numberResults must not exceed CLASSES_COUNT, because classifyDrawing reads that many entries
     * from the sorted list.
     */
    public void Infer(double[] input, int numberResults){
        mNumberResults = numberResults;
        new BackgroundInfer().execute(input);
    }


    private static int mNumberResults = 5;
    private static String[] mClasses = new String[CLASSES_COUNT];

    private class BackgroundInfer extends AsyncTask<double[], Void, String> {
        /**
         * The count is captured when the task is created, so a later Infer call does not change a
         * task that is already running.
         */
        private final int numberResults = mNumberResults;
        @Override
        protected String doInBackground(double[]... drawing) {

            // The input is a flat list of three values per point: a length of 30 gives n = 10.
            int n = drawing[0].length / 3;
            float[] xIn = new float[BATCH_SIZE * drawing[0].length];

            // Copy the drawing into every slot of the batch
            for (int i = 0; i < drawing[0].length; ++i) {
                for (int l = 0; l < BATCH_SIZE; l++) {
                    // Slot l starts at offset length*l; with length 30, element 4 of slot 2 lands
                    // at index 64.
                    xIn[drawing[0].length * l + i] = (float) drawing[0][i];

                }
            }

            return TensorRun.classifyDrawing(xIn, n, numberResults);
        }
        @Override
        protected void onPostExecute(String s) {
            // This runs on the UI thread after doInBackground returns.
            UnityPlayer.UnitySendMessage("TensorFlow","receiveInferResult", s);
        }
    }

    /**
     * The method is synchronized because all tasks share one static interface, so feed, run and
     * fetch from different tasks must not interleave.
     */
    private static synchronized String classifyDrawing(float[] drawing, long n, int numberResults) {
        String dets = "[";

        long[] seqLenIn = new long[BATCH_SIZE];

        for (int l = 0; l < BATCH_SIZE; l++) {
            seqLenIn[l] = n;
        }

        long startTime = System.currentTimeMillis();

        // The data is fed with shape [8, n, 3].
        mInferenceInterface.feed(INPUT_NODE1, drawing, BATCH_SIZE, n, 3L);
        mInferenceInterface.feed(INPUT_NODE2, seqLenIn, BATCH_SIZE);

        float[] outputs1 = new float[BATCH_SIZE * CLASSES_COUNT];
        float[] outputs2 = new float[BATCH_SIZE * CLASSES_COUNT];

        // Run inference
        mInferenceInterface.run(new String[]{OUTPUT_NODE1, OUTPUT_NODE2}, false);

        // Copy output to float array
        mInferenceInterface.fetch(OUTPUT_NODE1, outputs1);
        mInferenceInterface.fetch(OUTPUT_NODE1, outputs2);

        long endTime = System.currentTimeMillis();

        System.out.println("TensorFlow: Inference feed: " + (endTime - startTime) + " milliseconds");

        // Find the best classifications
        double sum = 0.0;
        // Only the first CLASSES_COUNT logits, from batch slot 0, are used; every slot holds the
        // same drawing. For example, logits 2 and 0 give probabilities of about 0.88 and 0.12.
        for (int l = 0; l < CLASSES_COUNT; l++) {
            sum += Math.exp(outputs1[l]);
        }

        List<Pair<Integer, Float>> prediction = new ArrayList();
        for (int l = 0; l < CLASSES_COUNT; l++) {
            float prob = (float) (Math.exp(outputs1[l]) / sum);
            prediction.add(new Pair(l, prob));
        }

        Collections.sort(prediction, new Comparator<Pair<Integer, Float>>() {
            @Override
            public int compare(Pair<Integer, Float> o1,
                               Pair<Integer, Float> o2) {
                // Sorts by probability in descending order, and equal probabilities compare as 0.
                return o1.second > o2.second ? -1
                        : (o1.second.floatValue() == o2.second.floatValue() ? 0 : 1);
            }
        });

        for (int i = 0; i < numberResults; i++) {
            dets += "{\"name\": \"" + mClasses[prediction.get(i).first] + "\", \"prob\":" + prediction.get(i).second + "}";
            if (i < (numberResults - 1))
                dets += ",";
        }
        dets += "]";

        return dets;
    }


}
