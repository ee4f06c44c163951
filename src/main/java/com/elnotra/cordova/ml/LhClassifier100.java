/*
 * Runs an image classifier model, shipped as lh_classifier_1_0_0.tflite, through the TensorFlow
 * Lite support library. The constructor loads the model, reads the label list from the metadata
 * embedded in it, and builds one chain that prepares input images and another that post-processes
 * the output. Each process call creates a new Outputs whose buffer receives the model's result,
 * which callers read through getProbabilityAsTensorBuffer. close releases the model and belongs
 * after the last process call.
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

public final class LhClassifier100 {
    private final Model model;

    private int imageHeight;

    private int imageWidth;

    private final ImageProcessor imageProcessor;

    private final TensorProcessor probabilityPostProcessor;

    // Labels corresponding to the output of the vision model.
    private final List<String> labels;

    /**
     * Holds the result of one run; as an inner class it uses the enclosing classifier's labels and
     * probabilityPostProcessor.
     */
    public class Outputs {
        private TensorBuffer probability;

        private Outputs(Model model) {
            // Sized from the shape of output tensor 0 with float elements, so the buffer matches
            // what model.run writes into it.
            probability =
                    TensorBuffer.createFixedSize(model.getOutputTensorShape(0), DataType.FLOAT32);
        }

        private List<String> getProbabilityAsStringList() {
            return LabelUtil.mapValueToLabels(probability, labels, 0);
        }

        public TensorBuffer getProbabilityAsTensorBuffer() {
            // Runs the raw output through the post-processing chain each time it is called.
            return probabilityPostProcessor.process(probability);
        }

        /**
         * Keys the output buffer by tensor index 0, the map form that model.run takes for its
         * outputs.
         */
        private Map<Integer, Object> getBuffer() {
            Map<Integer, Object> outputs = new HashMap<Integer, Object>();
            outputs.put(0, probability.getBuffer());
            return outputs;
        }
    }


    private LhClassifier100(Context context, Model.Options options)
            throws IOException {
        // Loads the model file from the app assets using the given options; a file that cannot be
        // read throws IOException.
        model = Model.createModel(context, "lh_classifier_1_0_0.tflite", options);

        MetadataExtractor extractor = new MetadataExtractor(model.getData());
        // Resizes to 224 by 224 with nearest neighbour, then applies NormalizeOp with mean 0 and
        // stddev 1, which leaves a pixel value of 200 at 200, and finally casts to float.
        imageProcessor =
                new ImageProcessor.Builder()
                        .add(new ResizeOp(224, 224, ResizeOp.ResizeMethod.NEAREST_NEIGHBOR))
                        .add(new NormalizeOp(new float[]{0.000f}, new float[]{1.000f}))
                        .add(new QuantizeOp(0.000f, 0.000f))
                        .add(new CastOp(DataType.FLOAT32))
                        .build();

        // Creates postprocessors.
        probabilityPostProcessor =
                new TensorProcessor.Builder()
                        .add(new DequantizeOp(0.000f, 0.000f))
                        .add(new NormalizeOp(new float[]{0.000f}, new float[]{1.000f}))
                        .build();

        // Labels come from labels.txt, the file attached to the model's metadata, with one entry
        // per line.
        labels = FileUtil.loadLabels(extractor.getAssociatedFile("labels.txt"));
    }

    public static LhClassifier100 newInstance(Context context) throws IOException {
        return new LhClassifier100(
                context,
                new Model.Options.Builder().build());
    }

    public static LhClassifier100 newInstance(Context context, Model.Options options)
            throws IOException {
        return new LhClassifier100(context, options);
    }

    public Outputs process(TensorImage image) {

        // Records the size of the incoming image before image is replaced by the processed tensor.
        imageHeight = image.getHeight();
        imageWidth = image.getWidth();

        image = imageProcessor.process(image);
        Outputs outputs = new Outputs(model);
        // The single input is the processed image buffer; the results are written into the buffers
        // of outputs rather than returned by run.
        model.run(new Object[]{image.getBuffer()}, outputs.getBuffer());
        return outputs;
    }
    /**
     * Releases the model; any process call must come before this.
     */
    public void close() {
        model.close();
    }
    /**
     * Skips imageProcessor, so inputBuffer must already match the model's input shape and type.
     */
    public Outputs process(TensorBuffer inputBuffer) {
        Outputs outputs = new Outputs(model);
        model.run(new Object[]{inputBuffer.getBuffer()}, outputs.getBuffer());
        return outputs;
    }
}
