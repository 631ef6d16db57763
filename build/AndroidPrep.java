/*
 * Prepares an Android project for a plain Maven build. Support-library AARs are first rewritten
 * with Jetifier into aars/runtime, so the runtime loop then unpacks them together with the other
 * runtime AARs. Each runtime AAR's classes go into target/classes, and its res folder joins one
 * aapt call. Test AARs only add classes to target/test-classes. The properties file is written
 * only after aapt succeeds, and it points at the manifest, assets and resource APK that aapt used
 * and produced.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by maven-antrun-plugin (generate-sources): puts the AAR libraries' classes on the
 * class paths, links the app's and the libraries' resources with Debian's aapt into R.java files
 * and the resource APK, and writes Robolectric's test_config.properties.
 * Usage: java AndroidPrep.java <project dir>
 */
public class AndroidPrep {
    /**
     * Passed to aapt with -I so that references to android: resources and attributes resolve
     * against the platform's own resource package.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Captures the value of the first package attribute in an AAR manifest; find() stops at the
     * first match.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path aars = target.resolve("aars");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path unpacked = target.resolve("aar-unpacked");

        // Support-library AARs are rewritten to AndroidX first.
        for (Path aar : list(aars.resolve("support"))) {
            // The output keeps the .aar suffix and lands in aars/runtime, so support/foo.aar
            // becomes runtime/jetified-foo.aar. For that reason this loop has to run before the
            // runtime folder is listed below.
            File out = aars.resolve("runtime").resolve("jetified-" + aar.getFileName()).toFile();
            Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                    false, false, true, false, false, null)
                    .transform2(Collections.singleton(new FileMapping(aar.toFile(), out)), true, false);
        }

        // -m writes each R.java under its package folders inside the -J folder. --auto-add-overlay
        // lets the library -S folders added below contribute resources that the app's own res does
        // not define.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString(),
                "-A", base.resolve("src/main/assets").toString(),
                "-J", target.resolve("generated-sources/r").toString(),
                "-F", target.resolve("resources.ap_").toString()));
        // For each colon-separated package listed here, aapt writes an extra R.java with the same
        // ids, so library code that refers to its own R class compiles against the merged ids.
        StringBuilder extra = new StringBuilder("pt.cytafen.core.ggmaps:pt.cytafen.core.ggstyles");
        for (Path aar : list(aars.resolve("runtime"))) {
            // replace removes every ".aar" in the name, not only the suffix.
            String name = aar.getFileName().toString().replace(".aar", "");
            Path dir = unpacked.resolve(name);
            unzip(aar, dir, null);
            unzipJars(dir, classes);
            Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            Path res = dir.resolve("res");
            // An AAR without a package attribute or a res folder still puts its classes on the
            // class path but adds no resources and no R class. A missing AndroidManifest.xml makes
            // readString throw and stops the build.
            if (m.find() && Files.isDirectory(res)) {
                // The rewrite happens in place in the unpacked copy, so it must finish before aapt
                // reads the folder.
                fixResources(res);
                cmd.add("-S");
                cmd.add(res.toString());
                extra.append(':').append(m.group(1));
            }
        }
        // Test AARs only contribute classes; their resources are never linked.
        for (Path aar : list(aars.resolve("test"))) {
            Path dir = unpacked.resolve(aar.getFileName().toString().replace(".aar", ""));
            unzip(aar, dir, null);
            unzipJars(dir, testClasses);
        }

        Files.createDirectories(target.resolve("generated-sources/r"));
        cmd.add("--extra-packages");
        cmd.add(extra.toString());
        // inheritIO sends aapt's output into the build log. waitFor blocks until aapt exits, and
        // any non-zero status aborts before the properties file is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Robolectric looks for this file under com/android/tools on the test class path.
        // android_custom_package names the package of the app's generated R class.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=pt.ixtarex.gpsalarm\n");
    }

    /**
     * A missing folder gives an empty list, so a project without support or test AARs still
     * builds. Sorting fixes the order of the -S flags and of overwrites in the shared class
     * folders.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().toList();
        }
    }

    /** Unzips classes.jar and libs/*.jar of an unpacked AAR into a class folder. */
    static void unzipJars(Path aarDir, Path into) throws IOException {
        // classes.jar is unpacked first, so a libs jar holding the same entry path overwrites it.
        List<Path> jars = new ArrayList<>();
        jars.add(aarDir.resolve("classes.jar"));
        if (Files.isDirectory(aarDir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(aarDir.resolve("libs"))) {
                s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            if (Files.exists(jar)) {
                unzip(jar, into, "META-INF/");
            }
        }
    }

    static void unzip(Path zip, Path into, String skip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || (skip != null && e.getName().startsWith(skip))) {
                    continue;
                }
                Path out = into.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                // newOutputStream truncates an existing file, so when two archives unpack the same
                // path into one folder, the last one wins.
                try (OutputStream os = Files.newOutputStream(out)) {
                    in.transferTo(os);
                }
            }
        }
    }

    /** Rewrites the three newer resource forms that aapt v1 does not read. */
    static void fixResources(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(x -> x.toString().endsWith(".xml")).toList()) {
                // Only the immediate folder name is checked; startsWith also takes in qualified
                // folders such as values-pt or layout-land.
                String dir = f.getParent().getFileName().toString();
                String xml = Files.readString(f, StandardCharsets.UTF_8);
                String fixed = xml;
                if (dir.startsWith("values")) {
                    // For example, <id name="x"/> becomes <item type="id" name="x"/>, and an attr
                    // declared with format="color" before name="android:textColor" loses its
                    // format. The second pattern matches only when format comes first, followed by
                    // one space.
                    fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1");
                } else if (dir.startsWith("layout")) {
                    // Each "@id/ reference becomes "@+id/, so an id first used in a layout is
                    // declared there rather than looked up.
                    fixed = fixed.replace("=\"@id/", "=\"@+id/");
                }
                if (!fixed.equals(xml)) {
                    Files.writeString(f, fixed, StandardCharsets.UTF_8);
                }
            }
        }
    }
}
