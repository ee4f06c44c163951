// Stand-in for TensorFlow Lite's native interpreter (org.tensorflow:tensorflow-lite, built for
// Android: its JNI library cannot load on this JVM). It reads the input and output tensors
// (names, shapes, types) from the model flatbuffer itself, subgraph 0, and, as no trained
// weights exist here, fills the float32 outputs from the float32 input by a plain rule:
// - A model with four outputs is a detector. Its outputs are, in this order, scores [1,N], boxes
//   [1,N,4] (top, left, bottom, right as fractions of the image), count [1] and labels [1,N]; its
//   input is an RGB image [1,H,W,3] scaled to -1..1. A pixel is dark when the mean of its three
//   values is below 0 (darker than mid grey). Detection 0 is the bounding box of all dark pixels,
//   label 0, scored with the share of that box the dark pixels cover (a solid dark strip scores
//   1). An image without dark pixels gives count 0 and zeros.
// - Any other model is a classifier: the first value of output 0 is how dark its input (values
//   0..255) is, 1 - mean / 255; the other values are 0.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;

import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.schema.SubGraph;

final class InterpreterImpl implements InterpreterApi {
    private final Tensor[] inputs;
    private final Tensor[] outputs;

    InterpreterImpl(ByteBuffer model) {
        ByteBuffer buffer = model.duplicate();
        if (!Model.ModelBufferHasIdentifier(buffer)) {
            throw new IllegalArgumentException("The model is not a valid Flatbuffer buffer");
        }
        SubGraph graph = Model.getRootAsModel(buffer).subgraphs(0);
        inputs = new Tensor[graph.inputsLength()];
        for (int i = 0; i < inputs.length; i++) {
            inputs[i] = new TensorImpl(graph.tensors(graph.inputs(i)), i);
        }
        outputs = new Tensor[graph.outputsLength()];
        for (int i = 0; i < outputs.length; i++) {
            outputs[i] = new TensorImpl(graph.tensors(graph.outputs(i)), i);
        }
    }

    @Override
    public void runForMultipleInputsOutputs(Object[] inputValues, Map<Integer, Object> outputValues) {
        FloatBuffer input = floats((ByteBuffer) inputValues[0]);
        if (input.remaining() != inputs[0].numElements()) {
            throw new IllegalArgumentException("Input 0 has " + input.remaining() + " values, the model wants " + inputs[0].numElements());
        }
        float[][] values = new float[outputs.length][];
        for (int i = 0; i < outputs.length; i++) {
            values[i] = new float[outputs[i].numElements()];
        }
        if (outputs.length == 4) {
            detect(input, inputs[0].shape(), values);
        } else {
            double sum = 0;
            for (int i = 0; i < input.limit(); i++) {
                sum += input.get(i);
            }
            values[0][0] = (float) (1 - sum / input.limit() / 255);
        }
        for (Map.Entry<Integer, Object> output : outputValues.entrySet()) {
            floats((ByteBuffer) output.getValue()).put(values[output.getKey()]);
        }
    }

    private static void detect(FloatBuffer image, int[] shape, float[][] values) {
        int height = shape[1], width = shape[2];
        int top = height, left = width, bottom = -1, right = -1, dark = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 3;
                if (image.get(i) + image.get(i + 1) + image.get(i + 2) < 0) {
                    dark++;
                    top = Math.min(top, y);
                    left = Math.min(left, x);
                    bottom = Math.max(bottom, y);
                    right = Math.max(right, x);
                }
            }
        }
        if (dark == 0) {
            return;
        }
        values[0][0] = dark / (float) ((bottom - top + 1) * (right - left + 1));
        values[1][0] = top / (float) height;
        values[1][1] = left / (float) width;
        values[1][2] = (bottom + 1) / (float) height;
        values[1][3] = (right + 1) / (float) width;
        values[2][0] = 1;
    }

    private static FloatBuffer floats(ByteBuffer buffer) {
        return buffer.duplicate().order(ByteOrder.nativeOrder()).rewind().asFloatBuffer();
    }

    @Override
    public void run(Object input, Object output) {
        runForMultipleInputsOutputs(new Object[] {input}, Map.of(0, output));
    }

    @Override
    public void allocateTensors() {
    }

    @Override
    public void resizeInput(int index, int[] shape) {
        throw new UnsupportedOperationException("the stand-in keeps the model's shapes");
    }

    @Override
    public void resizeInput(int index, int[] shape, boolean strict) {
        throw new UnsupportedOperationException("the stand-in keeps the model's shapes");
    }

    @Override
    public int getInputTensorCount() {
        return inputs.length;
    }

    @Override
    public int getInputIndex(String name) {
        return indexOf(inputs, name);
    }

    @Override
    public Tensor getInputTensor(int index) {
        return inputs[index];
    }

    @Override
    public int getOutputTensorCount() {
        return outputs.length;
    }

    @Override
    public int getOutputIndex(String name) {
        return indexOf(outputs, name);
    }

    @Override
    public Tensor getOutputTensor(int index) {
        return outputs[index];
    }

    private static int indexOf(Tensor[] tensors, String name) {
        for (Tensor tensor : tensors) {
            if (tensor.name().equals(name)) {
                return tensor.index();
            }
        }
        throw new IllegalArgumentException("No tensor named " + name);
    }

    @Override
    public Long getLastNativeInferenceDurationNanoseconds() {
        return null;
    }

    @Override
    public void close() {
    }

    /** A tensor as the model file declares it. */
    private static final class TensorImpl implements Tensor {
        private final String name;
        private final int[] shape;
        private final DataType dataType;
        private final int index;

        TensorImpl(org.tensorflow.lite.schema.Tensor tensor, int index) {
            name = tensor.name();
            shape = new int[tensor.shapeLength()];
            for (int i = 0; i < shape.length; i++) {
                shape[i] = tensor.shape(i);
            }
            // TensorType numbers of the TFLite schema.
            switch (tensor.type()) {
                case 0: dataType = DataType.FLOAT32; break;
                case 2: dataType = DataType.INT32; break;
                case 3: dataType = DataType.UINT8; break;
                case 4: dataType = DataType.INT64; break;
                case 9: dataType = DataType.INT8; break;
                default: throw new IllegalArgumentException("Tensor type " + tensor.type() + " is not supported");
            }
            this.index = index;
        }

        @Override
        public DataType dataType() {
            return dataType;
        }

        @Override
        public int numDimensions() {
            return shape.length;
        }

        @Override
        public int numBytes() {
            return numElements() * dataType.byteSize();
        }

        @Override
        public int numElements() {
            int n = 1;
            for (int d : shape) {
                n *= d;
            }
            return n;
        }

        @Override
        public int[] shape() {
            return shape.clone();
        }

        @Override
        public int[] shapeSignature() {
            return shape.clone();
        }

        @Override
        public int index() {
            return index;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public QuantizationParams quantizationParams() {
            return new QuantizationParams(0, 0);
        }

        @Override
        public ByteBuffer asReadOnlyBuffer() {
            throw new UnsupportedOperationException("the stand-in keeps no tensor data");
        }
    }
}
