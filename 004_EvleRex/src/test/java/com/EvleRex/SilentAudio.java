package com.EvleRex;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound card for the tests on machines that have none: one mixer whose output line takes the
 * synthesizer's samples at their real rate and drops them, so MicroEmulator's MIDI player opens.
 */
public class SilentAudio extends MixerProvider {
    /**
     * `Mixer.Info`'s constructor is protected, so the empty braces make an anonymous subclass that
     * can call it.
     */
    static final Mixer.Info INFO = new Mixer.Info("Silent", "EvleRex tests", "output that plays nothing", "1") { };
    /**
     * The format is 44100 Hz, 16-bit, 2 channels, signed, little-endian, which gives frames of 4
     * bytes.
     */
    static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // The handler answers by method name alone, so overloads that share a name get the same
        // reply.
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] a) {
                String n = m.getName();
                if (n.equals("getMixerInfo")) return INFO;
                if (n.equals("getSourceLineInfo")) return new Line.Info[] {new DataLine.Info(SourceDataLine.class, FORMAT)};
                if (n.equals("getTargetLineInfo")) return new Line.Info[0];
                // `a[0]` is the requested `Line.Info`; every request for a `SourceDataLine`, or a
                // subtype of it, is accepted.
                if (n.equals("isLineSupported")) return SourceDataLine.class.isAssignableFrom(((Line.Info) a[0]).getLineClass());
                // Each `getLine` call builds a new line with its own format, frame count and open
                // flag.
                if (n.equals("getLine")) return line();
                if (n.equals("getLineInfo")) return new Line.Info(Mixer.class);
                return answer(m);
            }
        });
    }

    static SourceDataLine line() {
        return (SourceDataLine) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {SourceDataLine.class}, new InvocationHandler() {
            AudioFormat format = FORMAT;
            long frames;
            boolean open;

            public Object invoke(Object proxy, Method m, Object[] a) throws InterruptedException {
                String n = m.getName();
                if (n.equals("open")) {
                    // An `open` call with no arguments keeps the default `FORMAT`.
                    if (a != null && a.length > 0) format = (AudioFormat) a[0];
                    open = true;
                } else if (n.equals("close")) {
                    open = false;
                } else if (n.equals("isOpen") || n.equals("isActive") || n.equals("isRunning")) {
                    return open;
                } else if (n.equals("write")) {
                    // `a[2]` is the length argument of `write(byte[], int, int)`. Bytes that do
                    // not fill a whole frame are dropped from the frame count by the integer
                    // division.
                    int bytes = (Integer) a[2];
                    frames += bytes / format.getFrameSize();
                    // The sleep is the duration the bytes would play for. For example, 17640 bytes
                    // at 4 bytes a frame make 4410 frames, and 4410 / 44100 gives 100 ms.
                    Thread.sleep((long) (1000L * bytes / format.getFrameSize() / format.getFrameRate()));
                    return bytes;
                } else if (n.equals("getFormat")) {
                    return format;
                } else if (n.equals("getBufferSize") || n.equals("available")) {
                    // The buffer holds a tenth of a second. At the default format that is 44100 ×
                    // 4 / 10 = 17640 bytes, and `available` always reports all of it free.
                    return (int) format.getFrameRate() * format.getFrameSize() / 10;
                } else if (n.equals("getFramePosition")) {
                    return (int) frames;
                } else if (n.equals("getLongFramePosition")) {
                    return frames;
                } else if (n.equals("getMicrosecondPosition")) {
                    // The position is derived from the frames written so far. For example, 44100
                    // frames give 1,000,000 µs.
                    return (long) (frames * 1000000L / format.getFrameRate());
                } else if (n.equals("getLineInfo")) {
                    return new DataLine.Info(SourceDataLine.class, format);
                }
                return answer(m);
            }
        });
    }

    /** Nothing to report: false, zero, no controls, no result. */
    static Object answer(Method m) {
        // The default reply depends only on the return type, so `void` methods and other reference
        // types get null.
        Class<?> t = m.getReturnType();
        if (t == boolean.class) return false;
        if (t == int.class) return 0;
        if (t == long.class) return 0L;
        if (t == float.class) return 0f;
        if (t == Control[].class) return new Control[0];
        return null;
    }
}
