/*
 * Runs a class's main in a separate JVM and captures its exit code, raw standard output and
 * standard error, so a test sees what a user would get; the helpers read and write fixture files.
 * The full run builds the java command line, sends standard input, reads standard output to the
 * end and then waits. The shorter overloads pass no JVM options, with either no input or text
 * encoded as UTF-8.
 */
package zephyr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a command's main in a child JVM, as a user starts it: -Dfile.encoding=UTF-8, the test
 * classpath, a chosen working directory and standard input.
 */
public final class MainRunner {

	/**
	 * Windows-31J, the Microsoft form of Shift_JIS, in which most fixtures are written and sjis()
	 * decodes output.
	 */
	public static final Charset SJIS = Charset.forName("Windows-31J");

	public static final class Result {
		public final int exit;
		/**
		 * Kept as raw bytes and decoded only when out() or sjis() is called.
		 */
		public final byte[] out;
		public final String err;

		Result(int exit, byte[] out, String err) {
			this.exit = exit;
			this.out = out;
			this.err = err;
		}

		public String out() {
			return new String(out, StandardCharsets.UTF_8);
		}

		public String sjis() {
			return new String(out, SJIS);
		}
	}

	private MainRunner() {
	}

	public static Result run(File dir, byte[] stdin, List<String> jvmArgs, Class<?> main, String... args)
			throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Dfile.encoding=UTF-8");
		cmd.add("-Djava.awt.headless=true");
		// These options come before -cp and the class name, so the child JVM reads them as its own
		// options, not as program arguments.
		cmd.addAll(jvmArgs);
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(main.getName());
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
		File err = File.createTempFile("stderr", ".txt");
		// Standard error goes to a temporary file, so only standard output needs draining and the
		// child cannot block on a full error pipe.
		pb.redirectError(err);
		Process p = pb.start();
		// The stream is closed even when stdin is null, so a child reading System.in gets end of
		// input instead of waiting.
		try (OutputStream os = p.getOutputStream()) {
			if (stdin != null) {
				os.write(stdin);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is read to the end before waitFor; waiting first could hang once the child fills
		// the pipe buffer.
		try (InputStream is = p.getInputStream()) {
			is.transferTo(out);
		}
		int exit = p.waitFor();
		String errText = read(err);
		err.delete();
		return new Result(exit, out.toByteArray(), errText);
	}

	public static Result run(File dir, Class<?> main, String... args) throws IOException, InterruptedException {
		return run(dir, null, List.of(), main, args);
	}

	public static Result run(File dir, String stdin, Class<?> main, String... args)
			throws IOException, InterruptedException {
		// A null stdin throws NullPointerException here; use the first overload to send no input.
		return run(dir, stdin.getBytes(StandardCharsets.UTF_8), List.of(), main, args);
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static File write(File dir, String name, String text, Charset cs) throws IOException {
		File f = new File(dir, name);
		// Missing parent directories are created, so name may hold a subfolder path.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(cs));
		return f;
	}

	public static File write(File dir, String name, String text) throws IOException {
		return write(dir, name, text, StandardCharsets.UTF_8);
	}
}
