/*
 * Runs DbUtility as its own Java process inside a temporary folder and checks the ORMLite config
 * file it writes. The test copies the data package sources into java/com/norrarix/bike/data and
 * creates res/raw beside it. It then starts the child JVM with this test's class path and the
 * folder as working directory, and reads the table names from res/raw/ormlite_config.txt.
 */
package com.norrarix.bike;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * DbUtility as a developer runs it: a plain Java program in a folder that holds the sources and
 * res/raw.
 */
public class DbUtilityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesTheConfigOfTheSixTables() throws Exception {
        // This relative path resolves against the test's working directory, and Files.list reads
        // only this folder, not its subfolders.
        Path data = Paths.get("src/main/java/com/norrarix/bike/data");
        Path copy = folder.getRoot().toPath().resolve("java/com/norrarix/bike/data");
        Files.createDirectories(copy);
        // try-with-resources closes the directory stream once the files are copied.
        try (Stream<Path> files = Files.list(data)) {
            for (Path file : files.collect(Collectors.toList())) {
                Files.copy(file, copy.resolve(file.getFileName()));
            }
        }
        File raw = folder.newFolder("res", "raw");

        // The child uses the same java binary and class path as the test, so DbUtility runs from
        // the compiled classes. inheritIO sends its output to the test's console, and exit code 0
        // is required.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.norrarix.bike.data.DbUtility")
                .directory(folder.getRoot()).inheritIO().start();
        assertEquals(0, process.waitFor());

        // Only the tableName lines are kept and sorted, so the check does not depend on the order
        // in which the tables are written.
        List<String> tables = Files.readAllLines(new File(raw, "ormlite_config.txt").toPath()).stream()
                .filter(line -> line.startsWith("tableName=")).sorted().collect(Collectors.toList());
        assertEquals(List.of("tableName=applog", "tableName=bike", "tableName=bikesensor", "tableName=datalog",
                "tableName=share", "tableName=user"), tables);
    }
}
