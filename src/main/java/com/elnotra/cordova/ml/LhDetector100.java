/*
 * Runs an object detection model, shipped as lh_detector_1_0_0.tflite, through the TensorFlow Lite
 * support library. The constructor loads the model, reads labels from its metadata, and builds one
 * image preprocessing chain plus one post-processing chain for each output. Each process call
 * creates a new Outputs with four buffers, which model.run fills from output tensors 0 to 3.
 * Callers read them through the getters for confidence scores, bounding boxes, detection count and
 * predicted labels. close releases the model once processing is over.
 */
package com.elnotra.cordova.ml;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.common.FileUtil;
import org.tensorflow.lite.support.common.TensorProcessor;
import org.tensorflow.lite.support.common.ops.CastOp;
import org.tensorflow.lite.support.common.ops.DequantizeOp;
import org.tensorflow.lite.support.common.ops.NormalizeOp;
import org.tensorflow.lite.support.common.ops.QuantizeOp;
import org.tensorflow.lite.support.image.ImageProcessor;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.image.ops.ResizeOp;
import org.tensorflow.lite.support.label.LabelUtil;
import org.tensorflow.lite.support.metadata.MetadataExtractor;
import org.tensorflow.lite.support.model.Model;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public final class LhDetector100 {
    private final Model model;

    private int imageHeight;

    private int imageWidth;

    private final ImageProcessor imageProcessor;

    /**
     * The four post-processors are built with identical steps, one for each output, so each getter
     * has its own chain.
     */
    private final TensorProcessor confidenceScoresPostProcessor;

    private final TensorProcessor boundingBoxesPostProcessor;

    private final TensorProcessor detectionsCountPostProcessor;

    private final TensorProcessor predictedLabelsPostProcessor;

    // Labels corresponding to the output of the vision model.
    private final List<String> labels;

    /**
     * Holds the result of one run; as an inner class it uses the enclosing detector's
     * post-processors and labels.
     */
    public class Outputs {
        private TensorBuffer confidenceScores;
        private TensorBuffer boundingBoxes;
        private TensorBuffer detectionsCount;
        private TensorBuffer predictedLabels;

        /**
         * Each buffer takes the shape of the output tensor with the same index, with float
         * elements, so buffer i matches output i.
         */
        private Outputs(Model model) {
            confidenceScores =
                    TensorBuffer.createFixedSize(model.getOutputTensorShape(0), DataType.FLOAT32);
            boundingBoxes =
                    TensorBuffer.createFixedSize(model.getOutputTensorShape(1), DataType.FLOAT32);
            detectionsCount =
                    TensorBuffer.createFixedSize(model.getOutputTensorShape(2), DataType.FLOAT32);
            predictedLabels =
                    TensorBuffer.createFixedSize(model.getOutputTensorShape(3), DataType.FLOAT32);
        }

        private List<String> getConfidenceScoresAsStringList() {
            // Uses LabelUtil to turn the confidence values into label strings, indexing into
            // labels from offset 0.
            return LabelUtil.mapValueToLabels(confidenceScores, labels, 0);
        }

        public TensorBuffer getConfidenceScoresAsTensorBuffer() {
            // Each getter runs its raw buffer through the matching post-processor at the time of
            // the call.
            return confidenceScoresPostProcessor.process(confidenceScores);
        }

        public TensorBuffer getBoundingBoxesAsTensorBuffer() {
            return boundingBoxesPostProcessor.process(boundingBoxes);
        }

        public TensorBuffer getDetectionsCountAsTensorBuffer() {
            return detectionsCountPostProcessor.process(detectionsCount);
        }

        public TensorBuffer getPredictedLabelsAsTensorBuffer() {
            return predictedLabelsPostProcessor.process(predictedLabels);
        }

        /**
         * Keys 0 to 3 must follow the same order as the output shapes used in the constructor, or
         * results land in the wrong buffer.
         */
        private Map<Integer, Object> getBuffer() {
            Map<Integer, Object> outputs = new HashMap<Integer, Object>();
            outputs.put(0, confidenceScores.getBuffer());
            outputs.put(1, boundingBoxes.getBuffer());
            outputs.put(2, detectionsCount.getBuffer());
            outputs.put(3, predictedLabels.getBuffer());
            return outputs;
        }
    }


    private LhDetector100(Context context, Model.Options options)
            throws IOException {
        // Loads the model from the app assets; a file that cannot be read throws IOException.
        model = Model.createModel(context, "lh_detector_1_0_0.tflite", options);

        MetadataExtractor extractor = new MetadataExtractor(model.getData());
        // Resizes to 300 by 300 with nearest neighbour, then normalizes with mean and stddev
        // 127.5, which maps pixel 0 to -1, 127.5 to 0 and 255 to 1, and finally casts to float.
        imageProcessor =
                new ImageProcessor.Builder()
                        .add(new ResizeOp(300, 300, ResizeOp.ResizeMethod.NEAREST_NEIGHBOR))
                        .add(new NormalizeOp(new float[]{127.500f}, new float[]{127.500f}))
                        .add(new QuantizeOp(0.000f, 0.000f))
                        .add(new CastOp(DataType.FLOAT32))
                        .build();

        // Creates postprocessors.
        confidenceScoresPostProcessor =
                new TensorProcessor.Builder()
                        .add(new DequantizeOp(0.000f, 0.000f))
                        .add(new NormalizeOp(new float[]{0.000f}, new float[]{1.000f}))
                        .build();

        // Labels load from labels.txt in the model metadata; building them between the
        // post-processors has no effect on them, because each chain is independent.
        labels = FileUtil.loadLabels(extractor.getAssociatedFile("labels.txt"));
        boundingBoxesPostProcessor =
                new TensorProcessor.Builder()
                        .add(new DequantizeOp(0.000f, 0.000f))
                        .add(new NormalizeOp(new float[]{0.000f}, new float[]{1.000f}))
                        .build();

        detectionsCountPostProcessor =
                new TensorProcessor.Builder()
                        .add(new DequantizeOp(0.000f, 0.000f))
                        .add(new NormalizeOp(new float[]{0.000f}, new float[]{1.000f}))
                        .build();

        predictedLabelsPostProcessor =
                new TensorProcessor.Builder()
                        .add(new DequantizeOp(0.000f, 0.000f))
                        .add(new NormalizeOp(new float[]{0.000f}, new float[]{1.000f}))
                        .build();

    }

    public static LhDetector100 newInstance(Context context) throws IOException {
        return new LhDetector100(
                context,
                new Model.Options.Builder().build());
    }

    public static LhDetector100 newInstance(Context context, Model.Options options)
            throws IOException {
        return new LhDetector100(context, options);
    }

    public Outputs process(TensorImage image) {

        // Stores the size of the incoming image before image is replaced by the resized,
        // normalized tensor.
        imageHeight = image.getHeight();
        imageWidth = image.getWidth();

        image = imageProcessor.process(image);
        Outputs outputs = new Outputs(model);
        // The input goes in as a one-element array, and the model writes into the four buffers
        // that getBuffer maps.
        model.run(new Object[]{image.getBuffer()}, outputs.getBuffer());
        return outputs;
    }
    public void close() {
        // Releases the model; any process call must come before this.
        model.close();
    }
    /**
     * Skips imageProcessor, so inputBuffer must already match the model's input shape and type, as
     * the image path would produce after preprocessing.
     */
    public Outputs process(TensorBuffer inputBuffer) {
        Outputs outputs = new Outputs(model);
        model.run(new Object[]{inputBuffer.getBuffer()}, outputs.getBuffer());
        return outputs;
    }
}
