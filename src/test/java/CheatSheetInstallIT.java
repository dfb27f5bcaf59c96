import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the packaged program as users do, in a child process: main ends in System.exit and finds
// its bundles in the jar it was started from.
class CheatSheetInstallIT {

	private static final String USAGE = "Please enter the WebSphere home directory";
	private static Path testJar;

	// The working folder of each run; the program writes its log here.
	@TempDir
	Path work;

	// The built jar plus the bundles in src/test/resources, with a copy of target/lib beside it so
	// that the manifest's Class-Path still resolves. Its folder name holds a space, which the jar's
	// URL escapes.
	@BeforeAll
	static void buildTestJar() throws IOException {
		Path bundles = Paths.get("src/test/resources");
		Path folder = Paths.get("target/it jar");
		Files.createDirectories(folder.resolve("lib"));
		try (Stream<Path> libs = Files.list(Paths.get("target/lib"))) {
			for (Path lib : (Iterable<Path>) libs::iterator) {
				Files.copy(lib, folder.resolve("lib").resolve(lib.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		testJar = folder.resolve("cheatSheetInstall-it.jar");
		Files.copy(Paths.get("target/cheatSheetInstall.jar"), testJar, StandardCopyOption.REPLACE_EXISTING);
		// Closing the zip file system writes the added entries into the jar.
		try (FileSystem jar = FileSystems.newFileSystem(testJar); Stream<Path> files = Files.walk(bundles)) {
			// Files.walk yields the bundles folder itself first; skipping it keeps the empty
			// relative path from becoming a jar entry.
			for (Path file : (Iterable<Path>) files.skip(1)::iterator) {
				// A path of the default file system cannot resolve against the zip file system, so
				// the entry name goes over as a string.
				Path entry = jar.getPath(bundles.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(entry);
				} else {
					// Without REPLACE_EXISTING, a bundle path already in the built jar makes this
					// copy throw.
					Files.copy(file, entry);
				}
			}
		}
	}

	private String run(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-jar", testJar.toAbsolutePath().toString()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).start();
		// All output is read before waiting, so a child that fills the pipe cannot block the wait.
		String output = new String(process.getInputStream().readAllBytes());
		// Every run, usage errors included, must exit with 0; the output becomes the failure
		// message.
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	@Test
	void installsCheatSheetsAndSkipsBundleWithoutConsolePlugin() throws Exception {
		Path stub = Paths.get("stubs/appserver");
		Path home = work.resolve("home");
		try (Stream<Path> files = Files.walk(stub)) {
			// The walk yields each folder before its contents, so each parent exists before its
			// children are copied.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, home.resolve(stub.relativize(file).toString()));
			}
		}
		Path war = home.resolve("systemApps/adminconsole.ear/adminconsole.war");
		Path consolePlugin = war.resolve("WEB-INF/sampleBundle/plugin.xml");

		// The second run must leave the header and every entry single.
		for (int i = 0; i < 2; i++) {
			String output = run(home.toString());
			assertTrue(output.contains("The following plugin file does not exist: "
					+ war.resolve("WEB-INF/missingBundle/plugin.xml").toAbsolutePath()), output);
			// brokenBundle's plugin.xml that does not parse, the missing plugin.xml, then the
			// missingBundle folder and file that are not added.
			assertTrue(output.contains("There were 4 problems found during installation."), output);

			String plugin = Files.readString(consolePlugin);
			for (String once : List.of("<!--THIS PRODUCT CONTAINS RESTRICTED MATERIALS", "id=\"first\"",
					"id=\"second\"", "id=\"sampleNavigation\"")) {
				// Equal first and last index means the text occurs exactly once.
				assertTrue(plugin.contains(once) && plugin.indexOf(once) == plugin.lastIndexOf(once), once + " once in:\n" + plugin);
			}
			assertTrue(plugin.contains("<!DOCTYPE plugin SYSTEM \"plugin.dtd\">" + System.lineSeparator()
					+ "<!--THIS PRODUCT CONTAINS RESTRICTED MATERIALS"), plugin);
			assertFalse(plugin.contains("id=\"old\""), plugin);
			assertFalse(plugin.contains("id=\"bundleNavigation\""), plugin);
		}
		assertTrue(Files.exists(war.resolve("sampleBundle/content/first.xml")));
		assertFalse(Files.exists(war.resolve("missingBundle")));
	}

	@Test
	void reportsMissingOrWrongHomeWithUsage() throws Exception {
		assertTrue(run().contains(USAGE));
		String missing = run(work.resolve("absent").toString());
		assertTrue(missing.contains("does not exist") && missing.contains(USAGE), missing);
		// The work folder exists but lacks the expected layout.
		String wrong = run(work.toString());
		assertTrue(wrong.contains("not the correct path") && wrong.contains(USAGE), wrong);
	}
}
