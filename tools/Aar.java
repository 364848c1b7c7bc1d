// Build step (run by Maven through exec-maven-plugin): Maven puts no AAR on a class path, so this
// unpacks each AAR's classes.jar from target/aar into target/classes, and writes and compiles an
// R class per package from the R.txt files, with ids unique across packages as a merged app has.
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

public class Aar {
    public static void main(String[] args) throws Exception {
        // args[0] is the target directory; class files go to classes and generated R sources to r.
        Path target = Path.of(args[0]), classes = target.resolve("classes"), src = target.resolve("r");
        // ids keys each type/name pair, so a resource listed by several AARs keeps one id; types
        // numbers each type from 1 in first-seen order; counts numbers entries within a type.
        Map<String, Integer> ids = new HashMap<>(), types = new HashMap<>(), counts = new HashMap<>();
        // Sorted maps and sets order packages, types and fields in the output and collapse
        // identical field lines within a package.
        Map<String, Map<String, Set<String>>> fields = new TreeMap<>();
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(target.resolve("aar"), "*.aar")) {
            for (Path aar : aars) try (ZipFile zip = new ZipFile(aar.toFile())) {
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(zip.getEntry("classes.jar")))) {
                    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                        if (e.isDirectory()) continue;
                        Path out = classes.resolve(e.getName());
                        Files.createDirectories(out.getParent());
                        // A class at the same path in another AAR overwrites this copy.
                        Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                ZipEntry rTxt = zip.getEntry("R.txt");
                // An AAR without R.txt contributes classes only.
                if (rTxt == null) continue;
                Matcher pkg = Pattern.compile("package=\"([^\"]+)\"")
                    .matcher(new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes()));
                pkg.find();
                for (String line : new String(zip.getInputStream(rTxt).readAllBytes()).split("\n")) {
                    // The limit of 4 keeps an int[] initializer such as { ... } whole as the
                    // value.
                    String[] f = line.trim().split(" ", 4); // int|int[], type, name, value
                    if (f.length < 4) continue;
                    String value = f[3];
                    // Plain int ids get new values; styleable ints, which are indexes into their
                    // arrays, and int[] lines keep R.txt's values.
                    if (f[0].equals("int") && !f[1].equals("styleable")) {
                        // 0x7f at the top, the type number in bits 16 to 23, the count below: the
                        // first type seen gets 0x7f010001, 0x7f010002 and so on, the second
                        // 0x7f020001.
                        value = "0x" + Integer.toHexString(ids.computeIfAbsent(f[1] + "/" + f[2], k ->
                            0x7f000000 | types.computeIfAbsent(f[1], t -> types.size() + 1) << 16
                                | counts.merge(f[1], 1, Integer::sum)));
                    }
                    fields.computeIfAbsent(pkg.group(1), p -> new TreeMap<>()).computeIfAbsent(f[1], t -> new TreeSet<>())
                        .add("public static " + f[0] + " " + f[2] + " = " + value + ";");
                }
            }
        }
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString()));
        for (var pkg : fields.entrySet()) {
            // Each type becomes a nested class of the package's R holding its sorted field lines.
            StringBuilder r = new StringBuilder("package " + pkg.getKey() + "; public final class R {\n");
            pkg.getValue().forEach((type, lines) ->
                r.append("public static final class ").append(type).append(" {\n").append(String.join("\n", lines)).append("}\n"));
            Path file = src.resolve(pkg.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, r.append("}\n"));
            javac.add(file.toString());
        }
        // Compiles every generated R.java into classes; a nonzero result exits with 1 so the build
        // fails.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) System.exit(1);
    }
}
