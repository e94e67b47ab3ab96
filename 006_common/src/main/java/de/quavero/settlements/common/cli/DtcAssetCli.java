/*
 * Dispatches a command-line verb to validation, import, hashing or example-bundle creation and
 * turns the outcome into an exit code. The codes are 0 for success, 2 for a missing or unknown
 * command or a malformed validate call, 3 for any exception a command throws, and 4 when
 * validation finds invalid assets. run does all the work against the streams passed to it, so it
 * can be driven without ending the process; main only adds the exit. Reports are printed as
 * canonical JSON through DtcJson, so their formatting stays the same between runs.
 */
package de.quavero.settlements.common.cli;

import de.quavero.settlements.common.bundle.DtcAssetBundleReader;
import de.quavero.settlements.common.bundle.DtcAssetBundleWriter;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.example.ExampleBundleFactory;
import de.quavero.settlements.common.importer.AssetImporter;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.ImportReport;
import de.quavero.settlements.common.validation.AssetValidation;
import de.quavero.settlements.common.validation.BundleValidator;
import de.quavero.settlements.common.validation.ResourceTreeValidator;
import de.quavero.settlements.common.validation.ValidationReport;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Cross-platform command surface with stable exit codes. */
public final class DtcAssetCli {
    private DtcAssetCli() {}

    /**
     * Exits only on a nonzero code, so a successful run lets the JVM end normally.
     */
    public static void main(String[] args) {
        int code = run(args, System.out, System.err);
        if (code != 0) System.exit(code);
    }

    public static int run(String[] args, PrintStream out, PrintStream error) {
        if (args == null || args.length == 0) {
            usage(error);
            return 2;
        }
        try {
            // Dispatch matches the exact, case-sensitive first argument. Every command except
            // validate reports a wrong argument count by throwing IllegalArgumentException, which
            // the catch below turns into exit code 3 rather than 2.
            return switch (args[0]) {
                case "validate" -> validate(args, out, error);
                case "import" -> importAsset(args, out);
                case "hash" -> hash(args, out);
                case "create-example-bundle" -> createExampleBundle(args, out);
                default -> {
                    error.println("Unknown command: " + args[0]);
                    usage(error);
                    yield 2;
                }
            };
        } catch (Exception exception) {
            // Only the exception's simple class name and message are printed, for example
            // NoSuchFileException followed by the absolute path, with no stack trace.
            error.println(exception.getClass().getSimpleName() + ": " + exception.getMessage());
            return 3;
        }
    }

    private static int validate(String[] args, PrintStream out, PrintStream error) throws IOException {
        if (args.length != 2) {
            error.println("Usage: validate <bundle-or-resource-directory>");
            return 2;
        }
        // An absolute, normalized path gives the error message and the relativize step in
        // isRuntimeDefinition one fixed root.
        Path input = Path.of(args[1]).toAbsolutePath().normalize();
        List<ValidationReport> reports = new ArrayList<>();
        // With NOFOLLOW_LINKS, a symbolic link given as input is neither a regular file nor a
        // directory here, so it ends in the NoSuchFileException branch.
        if (Files.isRegularFile(input, LinkOption.NOFOLLOW_LINKS)) {
            reports.add(validateFile(input));
        } else if (Files.isDirectory(input, LinkOption.NOFOLLOW_LINKS)) {
            // A directory that holds data/b7_settlements is handed whole to ResourceTreeValidator
            // instead of being walked file by file.
            if (Files.isDirectory(input.resolve("data/b7_settlements"), LinkOption.NOFOLLOW_LINKS)) {
                reports.addAll(new ResourceTreeValidator().validate(input));
            } else {
            try (var files = Files.walk(input)) {
                // Candidates are bundles by extension or runtime JSON under the building or road
                // folders, and sorting the paths fixes the validation order.
                List<Path> candidates = files.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                        .filter(path -> path.getFileName().toString().endsWith(".dtcasset")
                                || isRuntimeDefinition(input, path))
                        .sorted().toList();
                for (Path candidate : candidates) reports.add(validateFile(candidate));
            }
            }
        } else {
            throw new NoSuchFileException(input.toString());
        }
        // Reports print in asset id order, and the summary uses Locale.ROOT so its digits do not
        // follow the default locale. An empty directory prints only the summary with 0 and 0 and
        // returns 0.
        reports.stream().sorted(Comparator.comparing(ValidationReport::assetId))
                .forEach(report -> out.print(DtcJson.toJson(report)));
        long invalid = reports.stream().filter(report -> !report.valid()).count();
        out.printf(Locale.ROOT, "Validated %d asset(s); invalid=%d%n", reports.size(), invalid);
        return invalid == 0 ? 0 : 4;
    }

    /**
     * A .dtcasset file is read as a bundle and checked by BundleValidator. Any other file is
     * decoded as a single asset definition, which fails without asset_type.
     */
    private static ValidationReport validateFile(Path file) throws IOException {
        if (file.getFileName().toString().endsWith(".dtcasset")) {
            return new BundleValidator().validate(new DtcAssetBundleReader().read(file));
        }
        AssetDefinition definition = DtcJson.decodeAssetDefinition(Files.readString(file));
        return AssetValidation.validate(definition);
    }

    private static boolean isRuntimeDefinition(Path root, Path candidate) {
        if (!candidate.getFileName().toString().endsWith(".json")) return false;
        // Backslashes become slashes so the pattern also matches Windows paths. For example,
        // pack/data/b7_settlements/building/inn.json and data/b7_settlements/road/a/b.json match,
        // while data/b7_settlements/decor/x.json does not.
        String relative = root.relativize(candidate).toString().replace('\\', '/');
        return relative.matches("(?:.*/)?data/b7_settlements/(building|road)/.+\\.json");
    }

    private static int importAsset(String[] args, PrintStream out) throws IOException {
        if (args.length != 4) {
            throw new IllegalArgumentException("Usage: import <bundle> <runtime-resource-root> <report-directory>");
        }
        ImportReport report = new AssetImporter().importBundle(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]));
        out.print(DtcJson.toJson(report));
        return 0;
    }

    private static int hash(String[] args, PrintStream out) throws IOException {
        if (args.length != 2) throw new IllegalArgumentException("Usage: hash < file>");
        out.println(Hashing.sha256(Path.of(args[1])));
        return 0;
    }

    private static int createExampleBundle(String[] args, PrintStream out) throws IOException {
        if (args.length != 3) throw new IllegalArgumentException("Usage: create-example-bundle <building|road> <output.dtcasset>");
        // Lower-casing with Locale.ROOT accepts any casing, such as BUILDING or Road, without
        // locale-specific case rules.
        AssetType type = switch (args[1].toLowerCase(Locale.ROOT)) {
            case "building" -> AssetType.BUILDING;
            case "road" -> AssetType.ROAD;
            default -> throw new IllegalArgumentException("type must be building or road");
        };
        Path output = Path.of(args[2]);
        new DtcAssetBundleWriter().write(output, ExampleBundleFactory.create(type));
        // Prints the absolute output path, then on the next line the SHA-256 of the file as
        // written.
        out.println(output.toAbsolutePath().normalize());
        out.println(Hashing.sha256(output));
        return 0;
    }

    private static void usage(PrintStream stream) {
        stream.println("DTC asset commands:");
        stream.println("  validate <bundle-or-resource-directory>");
        stream.println("  import <bundle> <runtime-resource-root> <report-directory>");
        stream.println("  hash < file>");
        stream.println("  create-example-bundle <building|road> <output.dtcasset>");
    }
}
