// Replacement for TensorFlow's Android inference interface (native, devices only) on TensorFlow Java.
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TInt64;

public class TensorFlowInferenceInterface {
    private final Graph graph = new Graph();
    private final Session session;
    private final Map<String, Tensor> feeds = new HashMap<>();
    private Result result;

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        try (InputStream stream = assetManager.open(model.replace("file:///android_asset/", ""))) {
            graph.importGraphDef(GraphDef.parseFrom(stream));
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load model " + model, e);
        }
        session = new Session(graph);
    }

    public void feed(String inputName, float[] src, long... dims) {
        feeds.put(inputName, TFloat32.tensorOf(Shape.of(dims), DataBuffers.of(src, true, false)));
    }

    public void feed(String inputName, long[] src, long... dims) {
        feeds.put(inputName, TInt64.tensorOf(Shape.of(dims), DataBuffers.of(src, true, false)));
    }

    /**
     * enableStats is ignored in this stub, unlike TensorFlow's Android interface, which collects
     * run statistics when it is true.
     */
    public void run(String[] outputNames, boolean enableStats) {
        Session.Runner runner = session.runner();
        feeds.forEach(runner::feed);
        for (String name : outputNames) {
            runner.fetch(name);
        }
        if (result != null) {
            result.close();
        }
        result = runner.run();
        feeds.values().forEach(Tensor::close);
        feeds.clear();
    }

    public void fetch(String outputName, float[] dst) {
        ((TFloat32) result.get(outputName).get()).copyTo(DataBuffers.of(dst, false, false));
    }
}
