// Stand-in for the factory of TensorFlow Lite's native runtime (org.tensorflow:tensorflow-lite,
// built for Android: its JNI library cannot load on this JVM). The real tensorflow-lite-api looks
// this class up by name; it makes the stand-in interpreter of InterpreterImpl, which says at its
// top how it fills a model's outputs.
package org.tensorflow.lite;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.tensorflow.lite.nnapi.NnApiDelegate;

class InterpreterFactoryImpl implements InterpreterFactoryApi {

    @Override
    public InterpreterApi create(File modelFile, InterpreterApi.Options options) {
        try {
            return create(ByteBuffer.wrap(Files.readAllBytes(modelFile.toPath())), options);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public InterpreterApi create(ByteBuffer byteBuffer, InterpreterApi.Options options) {
        return new InterpreterImpl(byteBuffer);
    }

    @Override
    public String runtimeVersion() {
        return "2.13.0";
    }

    @Override
    public String schemaVersion() {
        return "3";
    }

    @Override
    public NnApiDelegate.PrivateInterface createNnApiDelegateImpl(NnApiDelegate.Options options) {
        throw new UnsupportedOperationException("NNAPI is not available");
    }
}
