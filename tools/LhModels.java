// Makes the placeholder models src/main/assets/lh_detector_1_0_0.tflite and
// lh_classifier_1_0_0.tflite: TFLite flatbuffers with the tensors the ml/ classes use, model
// metadata and an appended ZIP holding labels.txt (as TFLite's metadata writer packs it). No
// operators, no weights: the runtime stand-in in stubs/main fills the outputs.
// Run from the project root after a build (the jars are in the local Maven repository):
//   R=~/.m2/repository; java -cp $R/org/tensorflow/tensorflow-lite-metadata/0.4.4/tensorflow-lite-metadata-0.4.4.jar:$R/com/google/flatbuffers/flatbuffers-java/1.12.0/flatbuffers-java-1.12.0.jar tools/LhModels.java src/main/assets
import com.google.flatbuffers.FlatBufferBuilder;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import org.tensorflow.lite.schema.Buffer;
import org.tensorflow.lite.schema.Metadata;
import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.schema.SubGraph;
import org.tensorflow.lite.schema.Tensor;
import org.tensorflow.lite.schema.TensorType;
import org.tensorflow.lite.support.metadata.schema.AssociatedFile;
import org.tensorflow.lite.support.metadata.schema.AssociatedFileType;
import org.tensorflow.lite.support.metadata.schema.ModelMetadata;
import org.tensorflow.lite.support.metadata.schema.SubGraphMetadata;
import org.tensorflow.lite.support.metadata.schema.TensorMetadata;

public class LhModels {
    public static void main(String[] args) throws Exception {
        // The only argument is the folder the two files go to; it must exist, as Files.write
        // creates no folders.
        Path dir = Path.of(args[0]);
        // Detector: four outputs in the order InterpreterImpl reads for a detector (scores, boxes,
        // count, labels), a 300x300 RGB input, and labels.txt tied to output 3 as value labels
        // with the single label lh_test.
        Files.write(dir.resolve("lh_detector_1_0_0.tflite"), model("LH test detector",
                new String[] {"confidence scores", "bounding boxes", "detections count", "predicted labels"},
                new int[][] {{1, 10}, {1, 10, 4}, {1}, {1, 10}}, new int[] {1, 300, 300, 3}, 3,
                AssociatedFileType.TENSOR_VALUE_LABELS, "lh_test\n"));
        // Classifier: one [1,1] output, with labels.txt as axis labels on output 0 naming its
        // value positive, and a 224x224 RGB input.
        Files.write(dir.resolve("lh_classifier_1_0_0.tflite"), model("LH test classifier",
                new String[] {"probability"}, new int[][] {{1, 1}}, new int[] {1, 224, 224, 3}, 0,
                AssociatedFileType.TENSOR_AXIS_LABELS, "positive\n"));
    }

    /** Input "image" (float32) is tensor 0; the outputs (float32) follow; labels.txt belongs to output labelled. */
    static byte[] model(String name, String[] outputs, int[][] shapes, int[] input, int labelled, byte labelType, String labels) throws Exception {
        FlatBufferBuilder b = new FlatBufferBuilder();
        // Slot 0 of the subgraph's tensor list is the input, so output i sits at tensor index i +
        // 1, which outputIndices records.
        int[] tensors = new int[outputs.length + 1];
        int[] outputIndices = new int[outputs.length];
        tensors[0] = tensor(b, "image", input);
        for (int i = 0; i < outputs.length; i++) {
            // Tensor names swap spaces for underscores (confidence scores becomes
            // confidence_scores), while the metadata keeps the spaced names.
            tensors[i + 1] = tensor(b, outputs[i].replace(' ', '_'), shapes[i]);
            outputIndices[i] = i + 1;
        }
        // Each vector and string is finished before the table that holds it, as a
        // FlatBufferBuilder builds one object at a time; with no operators, nothing links the
        // input to the outputs.
        int subgraph = SubGraph.createSubGraph(b, SubGraph.createTensorsVector(b, tensors),
                SubGraph.createInputsVector(b, new int[] {0}), SubGraph.createOutputsVector(b, outputIndices),
                SubGraph.createOperatorsVector(b, new int[0]), b.createString("main"));
        // Buffer 0 is empty and every tensor points at it, so no tensor carries data; buffer 1
        // holds the metadata flatbuffer.
        int buffers = Model.createBuffersVector(b, new int[] {Buffer.createBuffer(b, 0),
                Buffer.createBuffer(b, Buffer.createDataVector(b, metadata(name, outputs, labelled, labelType)))});
        // Names buffer 1 as the model metadata; TFLITE_METADATA is the key TFLite's metadata
        // extractor looks for.
        int metadata = Model.createMetadataVector(b, new int[] {Metadata.createMetadata(b, b.createString("TFLITE_METADATA"), 1)});
        // Schema version 3 and one subgraph; the zeros leave the deprecated metadata buffer and
        // the signature defs unset.
        int model = Model.createModel(b, 3, Model.createOperatorCodesVector(b, new int[0]),
                Model.createSubgraphsVector(b, new int[] {subgraph}), b.createString(name + ", placeholder without weights"),
                buffers, 0, metadata, 0);
        // The model helper writes the TFL3 file identifier that InterpreterImpl checks before it
        // reads the graph.
        Model.finishModelBuffer(b, model);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(b.sizedByteArray());
        // The ZIP follows the flatbuffer directly, so its offsets count from byte 0 of this whole
        // stream.
        appendZip(out, "labels.txt", labels.getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    /**
     * Float32 and bound to empty buffer 0; the shape signature repeats the shape, so no dimension
     * is dynamic.
     */
    static int tensor(FlatBufferBuilder b, String name, int[] shape) {
        return Tensor.createTensor(b, Tensor.createShapeVector(b, shape), TensorType.FLOAT32, 0, b.createString(name),
                0, false, 0, Tensor.createShapeSignatureVector(b, shape), false, 0);
    }

    static byte[] metadata(String name, String[] outputs, int labelled, byte labelType) {
        FlatBufferBuilder b = new FlatBufferBuilder();
        int[] outputMetadata = new int[outputs.length];
        for (int i = 0; i < outputs.length; i++) {
            // Only the output at index labelled gets an associated file, and 0 leaves the field
            // absent for the rest; the name labels.txt must match the ZIP entry.
            int files = i != labelled ? 0 : TensorMetadata.createAssociatedFilesVector(b, new int[] {
                    AssociatedFile.createAssociatedFile(b, b.createString("labels.txt"), b.createString("Labels"), labelType, 0, 0)});
            outputMetadata[i] = TensorMetadata.createTensorMetadata(b, b.createString(outputs[i]), 0, 0, 0, 0, 0, files);
        }
        int input = TensorMetadata.createTensorMetadata(b, b.createString("image"), 0, 0, 0, 0, 0, 0);
        int subgraph = SubGraphMetadata.createSubGraphMetadata(b, 0, 0,
                SubGraphMetadata.createInputTensorMetadataVector(b, new int[] {input}),
                SubGraphMetadata.createOutputTensorMetadataVector(b, outputMetadata), 0, 0, 0, 0, 0, 0);
        // The model name, then version and minimum parser version, both 1.0.0; description,
        // author, license and model-level files stay unset.
        int metadata = ModelMetadata.createModelMetadata(b, b.createString(name), 0, b.createString("1.0.0"),
                ModelMetadata.createSubgraphMetadataVector(b, new int[] {subgraph}), 0, 0, 0, b.createString("1.0.0"));
        ModelMetadata.finishModelMetadataBuffer(b, metadata);
        return b.sizedByteArray();
    }

    /** One stored (uncompressed) entry; offsets count from the start of the whole file. */
    static void appendZip(ByteArrayOutputStream out, String name, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        // Offset of the local header within the whole file, which the central directory entry must
        // point back to.
        int local = out.size();
        ByteBuffer h = ByteBuffer.allocate(30 + n.length).order(ByteOrder.LITTLE_ENDIAN);
        // Local header: signature, version 1.0, no flags, method 0 (stored), zero time and date,
        // the CRC, both sizes equal to data.length since nothing is compressed, the name length,
        // and no extra field.
        h.putInt(0x04034b50).putShort((short) 10).putShort((short) 0).putShort((short) 0).putInt(0)
                .putInt((int) crc.getValue()).putInt(data.length).putInt(data.length).putShort((short) n.length).putShort((short) 0).put(n);
        out.writeBytes(h.array());
        out.writeBytes(data);
        int central = out.size();
        ByteBuffer c = ByteBuffer.allocate(46 + n.length).order(ByteOrder.LITTLE_ENDIAN);
        // The central entry repeats the local fields, adds zero comment length, disk number and
        // attributes, and ends with the local header offset.
        c.putInt(0x02014b50).putShort((short) 10).putShort((short) 10).putShort((short) 0).putShort((short) 0).putInt(0)
                .putInt((int) crc.getValue()).putInt(data.length).putInt(data.length).putShort((short) n.length)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0).putInt(0).putInt(local).put(n);
        out.writeBytes(c.array());
        ByteBuffer e = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
        // End record: one entry on disk 0, a central size of 46 + name length, then its offset;
        // for lh_test that is 40 + 8 + 56 + 22 = 126 bytes appended.
        e.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 1).putShort((short) 1)
                .putInt(46 + n.length).putInt(central).putShort((short) 0);
        out.writeBytes(e.array());
    }
}
