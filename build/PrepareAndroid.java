/*
 * Turns AAR libraries into inputs a plain Java build can use. Each archive is unzipped, its jars
 * are spread into target/classes, and its res folder is patched in place and collected. One aapt
 * run then builds the R sources and a resource apk from the app's res plus every collected library
 * res. The properties file is written only after aapt succeeds, and it points at the manifest and
 * the apk that run produced. unzip, hasFiles and fixRes are called only from main's loop over the
 * archives.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven in generate-sources (Maven has no AAR support): unpacks the AARs that
 * dependency:copy-dependencies put in target/aars, puts their classes where compile and tests see them,
 * makes their res readable for Debian's aapt, runs aapt to generate the R classes and the resource apk,
 * and writes the properties through which Robolectric finds the manifest and the resources.
 * Usage: java build/PrepareAndroid.java <project dir>
 */
public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        // args[0] is required, so with no argument this throws ArrayIndexOutOfBoundsException. The
        // path is made absolute so the paths given to aapt and written to the properties do not
        // depend on the working directory.
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path unpacked = target.resolve("aar");
        Files.createDirectories(classes);
        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        List<Path> aars;
        // Files.list throws when target/aars is missing. Sorting fixes the unpack order: every jar
        // goes into the one classes folder with overwrite, so a class found in two archives ends
        // up as the copy from the later one.
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // Only a trailing .aar is stripped, so foo.aar unpacks to target/aar/foo.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            unzip(aar, dir);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) {
                jars.add(dir.resolve("classes.jar"));
            }
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            // classes.jar goes first, then the libs jars in the order Files.list gives them; a
            // later entry overwrites an earlier one with the same path.
            for (Path jar : jars) {
                unzip(jar, classes);
            }
            // Every archive must carry AndroidManifest.xml, since readAllBytes throws when it is
            // absent. The regex takes the first package="..." attribute in the text.
            String manifest = new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            Path res = dir.resolve("res");
            // A library joins the aapt run only when it has a package name and at least one file
            // under res. The TreeSet keeps the names sorted and drops duplicates, while resDirs
            // keeps archive order. fixRes runs before aapt reads the files.
            if (m.find() && Files.isDirectory(res) && hasFiles(res)) {
                packages.add(m.group(1));
                fixRes(res);
                resDirs.add(res);
            }
        }
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -f lets aapt overwrite earlier output, -m writes R.java under package folders inside -J,
        // and --auto-add-overlay lets the library -S folders add resources the app's res lacks.
        // The app's own manifest and res come first.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // --extra-packages, joined with ':' as in a:b, makes aapt write an R class for each
        // library package too. -I links against the framework resources, and -F names the apk the
        // properties point to.
        cmd.addAll(Arrays.asList("-I", "/usr/share/android-framework-res/framework-res.apk",
                "--extra-packages", String.join(":", packages),
                "-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        // aapt shares this process's output streams, so its messages appear in the build log. A
        // non-zero exit stops the build and puts the full command in the message.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        }
        // android_custom_package names the package of the app's own R class.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList(
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml"),
                "android_resource_apk=" + target.resolve("resources.ap_"),
                "android_custom_package=com.fenlaro.neckfragrances"), StandardCharsets.UTF_8);
    }

    /**
     * Files.walk includes the folder itself, so a res tree holding only empty folders counts as
     * empty.
     */
    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves the target folder, such as ../x, are
                // skipped. So is everything under META-INF/, which keeps jar manifests and
                // signature files out of classes.
                if (!out.startsWith(to) || e.getName().startsWith("META-INF/")) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parents are created here because an archive may list a file without its
                    // folder entries. REPLACE_EXISTING lets a later entry or archive overwrite an
                    // earlier file, and Files.copy reads only the current entry from the stream.
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Rewrites what Debian's aapt rejects in the libraries' newer res XML. */
    static void fixRes(Path res) throws IOException {
        List<Path> files;
        // All .xml files under res, in any folder, are collected before any of them is rewritten.
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
            String fixed;
            // The parent folder's name picks the rules: values and values-* folders get the
            // declaration rewrites, and every other folder gets the id reference rewrite.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                // <id name="x"/> and an empty <id name="x"></id> both become <item type="id"
                // name="x"/>. Any format attribute is dropped from an attr that names an android:
                // attribute, whether it comes before or after the name, so <attr
                // name="android:textSize" format="dimension"/> becomes <attr
                // name="android:textSize"/>.
                fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
            } else {
                // Each "@id/x reference becomes "@+id/x, which declares the id when nothing else
                // defines it.
                fixed = text.replace("\"@id/", "\"@+id/");
            }
            // A file is rewritten only when some replacement changed it.
            if (!fixed.equals(text)) {
                Files.write(f, fixed.getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
