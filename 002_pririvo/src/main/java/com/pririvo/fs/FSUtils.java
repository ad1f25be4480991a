/*
 * Static file-system helpers. They check YAML and CSV extensions, resolve a file against a
 * directory, collect WatchService instances for a directory tree, copy and delete directory trees
 * recursively, locate classpath resources and read a YAML file into a given class. The recursive
 * helpers pass their lambdas through Throwing.throwable so that the lambdas can run inside
 * Stream.forEach.
 */
package com.pririvo.fs;

import com.pririvo.Throwing;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

public class FSUtils {
    public static boolean isExistingYamlFile(final Path file) {
        return isExistingFile(file, ".yaml", ".yml");
    }

    public static boolean isExistingCsvFile(final Path file) {
        return isExistingFile(file, ".csv");
    }

    /**
     * Only the name is checked, case-insensitively, so "A.YML" matches. Files.isDirectory returns
     * false for a missing path, so a file that does not exist can still pass.
     */
    private static boolean isFile(final Path file, final String... extensions) {
        if (Files.isDirectory(file)) {
            return false;
        } else {
            String lower = file.toString().toLowerCase(Locale.ROOT);
            return Arrays.stream(extensions).anyMatch(lower::endsWith);
        }
    }

    public static boolean isYamlFile(final Path file) {
        return isFile(file, ".yaml", ".yml");
    }

    public static boolean isCsvFile(final Path file) {
        return isFile(file, ".csv");
    }

    /**
     * Adds the existence test that isFile does not perform.
     */
    private static boolean isExistingFile(final Path file, final String... extensions) {
        return isFile(file, extensions) && Files.exists(file);
    }

    /**
     * Tries the file relative to parentDir first, then as given. If file is absolute, both tries
     * test the same path. Returns null when neither exists, so callers must check the result.
     */
    public static Path resolve(final Path parentDir, final Path file) {
        Path fullPath = parentDir.resolve(file);
        if (Files.exists(fullPath)) {
            return fullPath;
        } else if (Files.exists(file)) {
            return file;
        }
        return null;
    }

    /**
     * Returns the relative path ".", which denotes the process's working directory.
     */
    public static Path getJarPath() {
        return new File(".").toPath();
    }

    public static List<ContextWatchService> getWatchServicesForPath(Path dir)
            throws IOException {
        // Walks at most 100 levels deep without following symbolic links. The visitor gathers the
        // watch services during the walk.
        WatchingFileVisitor visitor = new WatchingFileVisitor();
        Files.walkFileTree(dir, Collections.emptySet(), 100, visitor);
        return visitor.getWatchServices();
    }

    public static Path getResource(final String path) {
        try {
            // The class-loader URL is converted to a URI to build a Path. A URISyntaxException is
            // printed and then rethrown unchecked with only its message.
            return Paths.get(FSUtils.class.getClassLoader().getResource(path).toURI());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * The target directory must already exist. Each subdirectory is created with createDirectory
     * before the recursion, and both createDirectory and Files.copy fail if the target entry
     * already exists.
     */
    public static void copyDir(Path source, final Path target) throws IOException {
        try (Stream<Path> root = Files.list(source)) {
            root.forEach(Throwing.throwable(path -> {
                Path targetPath = Paths.get(String.valueOf(target), path.getFileName().toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectory(targetPath);
                    copyDir(path, targetPath);
                } else {
                    Files.copy(path, targetPath);
                }
            }));
        }
    }

    /**
     * Deletes depth-first, so each directory is empty by the time Files.delete reaches it. With
     * removeSource false only the contents go. Recursive calls pass true, so subdirectories are
     * removed as well.
     */
    public static void removeDirContent(final Path dir, boolean removeSource) throws IOException {
        try (Stream<Path> root = Files.list(dir)) {
            root.forEach(Throwing.throwable(path -> {
                if (Files.isDirectory(path)) {
                    removeDirContent(path, true);
                }
                else {
                    Files.delete(path);
                }
            }));
        }

        if (removeSource) {
            Files.delete(dir);
        }
    }

    public static <T> T deserializeYamlFile(final Class<T> clazz, final Path file) throws IOException {
        YAMLMapper mapper = new YAMLMapper();
        // Empty strings in the YAML become null for object-typed properties instead of causing an
        // error.
        mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        JavaType type = mapper.getTypeFactory().constructType(clazz);
        return mapper.readValue(file.toFile(), type);
    }
}
