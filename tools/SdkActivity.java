// Build step: writes android.app.Activity from android-all without the methods named on the
// command line. android-all holds the platform's hidden members too; the SDK that apps compile
// against does not, and PrologicActivity's static isResumed() clashes with the hidden
// Activity.isResumed() only at compile time. The class goes into target/classes for the compile
// alone and is deleted after it.
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import jdk.internal.org.objectweb.asm.ClassReader;
import jdk.internal.org.objectweb.asm.ClassVisitor;
import jdk.internal.org.objectweb.asm.ClassWriter;
import jdk.internal.org.objectweb.asm.MethodVisitor;
import jdk.internal.org.objectweb.asm.Opcodes;

public class SdkActivity {
    // Arguments: the android-all jar, the output folder, then the hidden methods' names.
    public static void main(String[] args) throws Exception {
        // Every argument after the first two names a method to drop; with exactly two arguments
        // the list is empty and Activity is copied unchanged, and with fewer the call throws
        // before any file is read.
        List<String> hidden = List.of(args).subList(2, args.length);
        byte[] original;
        try (ZipFile jar = new ZipFile(args[0])) {
            original = jar.getInputStream(jar.getEntry("android/app/Activity.class")).readAllBytes();
        }
        // Flags 0 make ASM compute no frames or max sizes: dropping whole methods leaves the other
        // methods' bytecode and frames as they were, so their stored values stay valid.
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(original).accept(new ClassVisitor(Opcodes.ASM8, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                    String signature, String[] exceptions) {
                // Returning null leaves the method out of the output; the match is by name only,
                // so every overload of a named method is dropped.
                return hidden.contains(name) ? null
                        : super.visitMethod(access, name, descriptor, signature, exceptions);
            }
        }, 0);
        // The class is written under its package path in the output folder, where a classpath
        // lookup of android.app.Activity finds it.
        Path out = Path.of(args[1], "android/app/Activity.class");
        Files.createDirectories(out.getParent());
        Files.write(out, writer.toByteArray());
    }
}
