/*
 * Runs one build pass whose steps must stay in this order. main stores the project paths in static
 * fields that the helpers read, then unpacks AARs into class folders while filling two maps keyed
 * by package. It then scans the rewritten library res for framework attribute names, and those
 * names decide what goes into a pins package. The pins package is built before the main aapt run,
 * which includes it. The app's R.txt from that run is read back to give each library R its final
 * ids, and the Robolectric properties are written last.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The project's own Android build step, run by Maven (exec-maven-plugin) with the JDK's single-file launcher.
 * Maven resolves the AARs but puts none on a class path; this tool:
 *  1. unzips each AAR's classes.jar (and libs/*.jar) into target/classes (test-only AARs into target/test-classes);
 *  2. copies each library's res/ under target/lib-res with the rewrites Debian's aapt (v1) needs;
 *  3. builds a small "android" package pinning framework resources newer than framework-res.apk (API 29)
 *     to their real ids, read from android-all's android.R;
 *  4. runs aapt over src/main/res and the libraries' res into target/resources.ap_, writing the app's R;
 *  5. writes each library's R from its R.txt with the final ids;
 *  6. writes com/android/tools/test_config.properties for Robolectric.
 * Arguments: project dir, app package, local Maven repository.
 */
public class AndroidBuild {
    /**
     * Set once at the start of main; unpack and buildAndroidPins resolve their outputs against
     * target, so neither may run before main assigns it.
     */
    static Path base, target;
    static String appPackage;
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String ANDROID_ALL = "org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar";

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        appPackage = args[1];
        Path repo = Paths.get(args[2]);
        target = base.resolve("target");
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        List<Path> mainAars = readList(target.resolve("aar-main.txt"));
        List<Path> testAars = new ArrayList<>(readList(target.resolve("aar-test.txt")));
        // An AAR on both lists stays only a main dependency, so its res and R.txt are kept;
        // removeAll matches by Path equality, so both lists must spell a path the same way.
        testAars.removeAll(mainAars);

        // Insertion order becomes the order of the library -S folders given to aapt; a second AAR
        // with the same package replaces the value but keeps the first entry's position.
        Map<String, Path> libRes = new LinkedHashMap<>();   // package -> rewritten res dir
        Map<String, Path> libSymbols = new LinkedHashMap<>(); // package -> R.txt
        for (Path aar : mainAars) unpack(aar, classes, libRes, libSymbols);
        // Null maps make unpack return right after extracting jars, so test-only AARs add no res,
        // no R.txt and no pinned names.
        for (Path aar : testAars) unpack(aar, testClasses, null, null);

        Set<String> frameworkNames = new TreeSet<>();
        // Only library res is scanned, so references in src/main/res add nothing to the pins set.
        for (Path res : libRes.values()) collectAndroidRefs(res, frameworkNames);
        Path pins = buildAndroidPins(repo.resolve(ANDROID_ALL), frameworkNames);

        Path gen = Files.createDirectories(target.resolve("generated-sources/r"));
        Path symbols = Files.createDirectories(target.resolve("r-symbols"));
        // -f overwrites earlier outputs, -m puts R.java under package folders inside -J, and the
        // pins apk follows framework-res as a second -I so the attrs it declares resolve.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-I", pins.toString(), "-S", base.resolve("src/main/res").toString()));
        // Library res folders come after the app's own -S, in libRes order.
        for (Path res : libRes.values()) { cmd.add("-S"); cmd.add(res.toString()); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--output-text-symbols", symbols.toString()));
        run(cmd);

        // Keys join type and name: the line "int id toolbar 0x7f0a0001" gives key "id toolbar"
        // with value "0x7f0a0001".
        Map<String, String> finalIds = readSymbols(symbols.resolve("R.txt"));
        for (Map.Entry<String, Path> e : libSymbols.entrySet()) {
            // A library sharing the app package is skipped because aapt already wrote that
            // package's R.java into gen, and writeLibraryR would overwrite it.
            if (!e.getKey().equals(appPackage)) writeLibraryR(e.getKey(), e.getValue(), finalIds, gen);
        }

        // Written under test-classes so it lands on the test class path; its paths are absolute
        // because base was made absolute.
        Path config = Files.createDirectories(testClasses.resolve("com/android/tools")).resolve("test_config.properties");
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_custom_package=" + appPackage + "\n");
    }

    static List<Path> readList(Path file) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(file)) return out;
        // Entries are split on the platform path separator (':' on Unix), trimmed, and blanks
        // dropped; a missing list file gives an empty list.
        for (String p : Files.readString(file).trim().split(File.pathSeparator)) if (!p.isBlank()) out.add(Paths.get(p.trim()));
        return out;
    }

    static void unpack(Path aar, Path classesOut, Map<String, Path> libRes, Map<String, Path> libSymbols) throws IOException {
        // The file name without .aar names both the cache folder and the lib-res folder, so two
        // AARs with one file name share them.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aars").resolve(name);
        // The .done marker is created only after a full unzip, so an interrupted extraction is
        // redone on the next run while a finished one is reused.
        if (!Files.exists(dir.resolve(".done"))) {
            unzip(Files.newInputStream(aar), dir, n -> true);
            Files.createFile(dir.resolve(".done"));
        }
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
            ds.forEach(jars::add);
        }
        // Jars are re-extracted on every run with REPLACE_EXISTING, so a class present in two jars
        // ends up as the one written last; META-INF/ entries are left out.
        for (Path jar : jars) unzip(Files.newInputStream(jar), classesOut, n -> !n.startsWith("META-INF/"));
        if (libRes == null) return;
        // Main AARs must carry an AndroidManifest.xml; without one readString throws and the build
        // stops.
        String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        // Without a package attribute, neither this AAR's R.txt nor its res is registered, though
        // its classes are already extracted.
        if (!m.find()) return;
        String pkg = m.group(1);
        if (Files.exists(dir.resolve("R.txt"))) libSymbols.put(pkg, dir.resolve("R.txt"));
        Path res = dir.resolve("res");
        boolean hasRes = false;
        // A res folder with no entries counts as absent, so it gets no lib-res copy and no -S
        // argument.
        if (Files.isDirectory(res)) try (var list = Files.list(res)) { hasRes = list.findAny().isPresent(); }
        if (hasRes) {
            Path out = target.resolve("lib-res").resolve(name);
            rewriteRes(res, out);
            libRes.put(pkg, out);
        }
    }

    interface NameFilter { boolean accept(String name); }

    static void unzip(InputStream in, Path out, NameFilter filter) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || !filter.accept(e.getName())) continue;
                // Normalizing and then checking startsWith(out) skips any entry whose name leads
                // outside out, such as one starting with "../".
                Path f = out.resolve(e.getName()).normalize();
                if (!f.startsWith(out)) continue;
                Files.createDirectories(f.getParent());
                Files.copy(zip, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Folders aapt v1 can't take (newer framework resources that have older fallbacks). */
    static boolean skipFolder(String folder) {
        // Matches a -v31 to -v99 qualifier at the end of the folder name or followed by another
        // qualifier: values-v31 and drawable-v33-night match, values-v30 does not, and three-digit
        // versions such as v100 are not matched.
        return folder.matches(".*-v(3[1-9]|[4-9]\\d)$") || folder.matches(".*-v(3[1-9]|[4-9]\\d)-.*");
    }

    static void rewriteRes(Path res, Path out) throws IOException {
        // Clearing out first keeps files from an earlier run from lingering beside the new copy.
        if (Files.exists(out)) deleteTree(out);
        Map<String, String> macros = new HashMap<>();
        List<Path> files = new ArrayList<>();
        try (var walk = Files.walk(res)) { walk.filter(Files::isRegularFile).forEach(files::add); }
        // Macros are gathered from every values* folder, including ones skipped below, before
        // anything is written, so a file can use a macro defined in another; for a repeated name
        // the one read last wins.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : files) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        Set<String> idRefs = new TreeSet<>(), idDefs = new HashSet<>();
        Pattern ref = Pattern.compile("\"@id/([A-Za-z0-9_.]+)\""), def = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        for (Path f : files) {
            String folder = f.getParent().getFileName().toString();
            // Skipped folders are neither copied nor searched for ids; only their macros were read
            // above.
            if (skipFolder(folder)) continue;
            Path dest = out.resolve(res.relativize(f).toString());
            Files.createDirectories(dest.getParent());
            // Non-XML files are copied byte for byte; copying without REPLACE_EXISTING cannot
            // clash because out was cleared.
            if (!f.toString().endsWith(".xml")) { Files.copy(f, dest); continue; }
            String s = Files.readString(f);
            // Up to five passes expand macros whose values hold further macros; an unknown name
            // keeps its text through getOrDefault, so "@macro/" remains and all five passes run.
            for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
                s = m.replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group())));
            }
            if (folder.startsWith("values")) {
                // After expansion, values files lose their macro definitions, id tags become item
                // type="id", and a dimen ending in %, e.g. <dimen name="w">50%</dimen>, becomes
                // <item type="dimen" name="w">50%</item>.
                s = s.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
                s = s.replaceAll("<id name=(\"[^\"]+\")\\s*/>", "<item type=\"id\" name=$1/>");
                s = s.replaceAll("<id name=(\"[^\"]+\")\\s*>\\s*</id>", "<item type=\"id\" name=$1/>");
                s = s.replaceAll("<dimen name=(\"[^\"]+\")>([^<]*%)</dimen>", "<item type=\"dimen\" name=$1>$2</item>");
                s = fixStyleables(s);
            }
            // Counted after all rewrites: a quoted "@id/x" value adds x to idRefs, and "@+id/x"
            // adds x to idDefs.
            Matcher m = ref.matcher(s);
            while (m.find()) idRefs.add(m.group(1));
            m = def.matcher(s);
            while (m.find()) idDefs.add(m.group(1));
            Files.writeString(dest, s);
        }
        // Each referenced id is declared once, sorted by the TreeSet, in
        // values/zz_forward_ids.xml; the file is written even with no references and replaces any
        // library file of that name.
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : idRefs) ids.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        ids.append("</resources>\n");
        Files.createDirectories(out.resolve("values"));
        Files.writeString(out.resolve("values/zz_forward_ids.xml"), ids.toString());
    }

    /** Drops a repeated attr within one declare-styleable and the format of android: attrs. */
    static String fixStyleables(String s) {
        // Each declare-styleable block is handled on its own, so one attr name used in two blocks
        // survives in both.
        Matcher m = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String block = m.group();
            Set<String> seen = new HashSet<>();
            // Matches an attr either self-closing or with a body up to </attr>, such as one
            // holding enum or flag children.
            Matcher a = Pattern.compile("(?s)<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)").matcher(block);
            StringBuilder b = new StringBuilder();
            while (a.find()) {
                String attr = a.group();
                // The first occurrence of a name is kept and later ones become empty; a kept
                // android: attr loses its format, e.g. <attr name="android:textColor"
                // format="color"/> becomes <attr name="android:textColor"/>.
                if (!seen.add(a.group(1))) attr = "";
                else if (a.group(1).startsWith("android:")) attr = attr.replaceAll("\\s+format=\"[^\"]*\"", "");
                a.appendReplacement(b, Matcher.quoteReplacement(attr));
            }
            a.appendTail(b);
            m.appendReplacement(sb, Matcher.quoteReplacement(b.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static void collectAndroidRefs(Path res, Set<String> names) throws IOException {
        // "?android:attr/" precedes "?android:" in the alternation, so "?android:attr/foo"
        // captures foo rather than attr.
        Pattern p = Pattern.compile("(?:\\?android:attr/|\\?android:|@android:attr/|name=\"android:)([A-Za-z0-9_]+)");
        try (var walk = Files.walk(res)) {
            for (Path f : (Iterable<Path>) walk.filter(x -> x.toString().endsWith(".xml"))::iterator) {
                Matcher m = p.matcher(Files.readString(f));
                while (m.find()) names.add(m.group(1));
                // Every XML attribute written as android:name= also adds its name, e.g.
                // android:layout_width= adds layout_width; names that are not attrs are later
                // dropped by getField.
                Matcher a = Pattern.compile("android:([A-Za-z0-9_]+)=").matcher(Files.readString(f));
                while (a.find()) names.add(a.group(1));
            }
        }
    }

    /** A second "android" package with the attrs that framework-res (API 29) lacks, at their real ids. */
    static Path buildAndroidPins(Path androidAll, Set<String> names) throws Exception {
        Path dir = target.resolve("android-pins");
        Path apk = dir.resolve("android-pins.apk");
        Set<String> known = new HashSet<>();
        try (ZipFile fw = new ZipFile(FRAMEWORK)) {
            // resources.arsc holds the names as UTF-8/16 strings; a plain scan is enough to tell which are there
            byte[] arsc = fw.getInputStream(fw.getEntry("resources.arsc")).readAllBytes();
            // ISO-8859-1 maps each byte to one char, so byte sequences survive as text; utf16
            // covers names stored as UTF-16LE.
            String text = new String(arsc, StandardCharsets.ISO_8859_1);
            // A name found anywhere in resources.arsc counts as present in framework-res and is
            // not pinned.
            for (String n : names) if (text.contains(n) || text.contains(utf16(n))) known.add(n);
        }
        StringBuilder pub = new StringBuilder(), attrs = new StringBuilder();
        // The null parent loader makes android.R$attr come only from the android-all jar, not from
        // the tool's own class path.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            Class<?> attr = cl.loadClass("android.R$attr");
            for (String n : names) {
                if (known.contains(n)) continue;
                try {
                    // A name with no public field in android.R$attr throws NoSuchFieldException
                    // and is dropped.
                    Field f = attr.getField(n);
                    // The static field's int is written as eight hex digits, e.g. 16843008 becomes
                    // 0x01010100.
                    pub.append(String.format("  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>%n", n, f.getInt(null)));
                    // The format union lets the pinned attr take any value type a library gives
                    // it.
                    attrs.append(String.format("  <attr name=\"%s\" format=\"float|integer|reference|color|boolean|dimension|string|enum|flags\"/>%n", n));
                } catch (NoSuchFieldException ignored) { }
            }
        }
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/public.xml"), "<resources>\n" + attrs + pub + "</resources>\n");
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // -x makes aapt assign framework-style 0x01 package ids rather than 0x7f, in line with the
        // pinned ids of the "android" package.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-I", FRAMEWORK, "-F", apk.toString()));
        return apk;
    }

    static String utf16(String s) {
        StringBuilder b = new StringBuilder();
        // Appends a NUL after each char, which is UTF-16LE for chars below 256: "ab" becomes a,
        // NUL, b, NUL.
        for (char c : s.toCharArray()) b.append(c).append('\0');
        return b.toString();
    }

    static Map<String, String> readSymbols(Path rtxt) throws IOException {
        Map<String, String> out = new HashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            // The limit of 4 keeps a styleable value such as "{ 0x7f040001, 0x7f040002 }" whole in
            // p[3]; shorter lines are ignored.
            String[] p = line.split(" ", 4);
            if (p.length == 4) out.put(p[1] + " " + p[2], p[3]);
        }
        return out;
    }

    static void writeLibraryR(String pkg, Path rtxt, Map<String, String> finalIds, Path gen) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] p = line.split(" ", 4);
            if (p.length != 4) continue;
            // Only symbols that the app's aapt run also produced are emitted; any other library
            // symbol is left out.
            String value = finalIds.get(p[1] + " " + p[2]);
            if (value == null) continue;
            // An int[] value keeps its braces, so "{ 0x7f040001 }" becomes new int[]{ 0x7f040001
            // }; every other type is a plain int.
            String javaType = p[0].equals("int[]") ? "int[]" : "int";
            // The TreeMap sorts the nested type classes, while fields inside each keep their R.txt
            // order.
            types.computeIfAbsent(p[1], k -> new StringBuilder())
                    .append("    public static ").append(javaType).append(' ').append(p[2]).append(" = ")
                    .append(javaType.equals("int[]") ? "new int[]" + value : value).append(";\n");
        }
        StringBuilder r = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            r.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        r.append("}\n");
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, r.toString());
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Output reaches the console through inheritIO; a non-zero exit throws with only the first
        // two words, e.g. "failed: aapt package".
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }

    static void deleteTree(Path p) throws IOException {
        try (var walk = Files.walk(p)) {
            // Reverse order visits children before their parent folders; File.delete failures are
            // ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        }
    }
}
