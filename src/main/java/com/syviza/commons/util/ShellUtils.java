package com.syviza.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs shell commands, as root through "su" or as the app through "sh".
 */
public class ShellUtils {

	private static final String COMMAND_SU = "su";
	private static final String COMMAND_SH = "sh";
	private static final String COMMAND_EXIT = "exit\n";
	private static final String COMMAND_LINE_END = "\n";

	private ShellUtils() {
	}

	/**
	 * Whether the app can run commands as root: "echo root" through su ends with exit value 0.
	 * Without su on the device this is false.
	 */
	public static boolean checkRootPermission() {
		return executeCommand("echo root", true, false).result == 0;
	}

	/**
	 * Runs one command in a new shell and waits for it to end.
	 *
	 * @param command the command line
	 * @param isRoot  run it through su, else through sh
	 * @param needMsg keep what the command writes to standard output and standard error
	 * @return the exit value and, when needMsg, the output; the exit value is -1 when the shell
	 *         could not be started or was interrupted
	 */
	public static CommandResult executeCommand(String command, boolean isRoot, boolean needMsg) {
		if (command == null || command.length() == 0) {
			return new CommandResult(-1, null, null);
		}
		Process process = null;
		int result = -1;
		String successMsg = null;
		String errorMsg = null;
		try {
			process = Runtime.getRuntime().exec(isRoot ? COMMAND_SU : COMMAND_SH);
			// Standard error is read on its own thread so that neither pipe can fill up and
			// stall the command.
			StreamReader errorReader = new StreamReader(process.getErrorStream());
			errorReader.start();
			try (DataOutputStream os = new DataOutputStream(process.getOutputStream())) {
				os.write(command.getBytes(StandardCharsets.UTF_8));
				os.writeBytes(COMMAND_LINE_END);
				os.writeBytes(COMMAND_EXIT);
				os.flush();
			}
			String output = readAll(process.getInputStream());
			result = process.waitFor();
			errorReader.join();
			if (needMsg) {
				successMsg = output;
				errorMsg = errorReader.getText();
			}
		} catch (IOException e) {
			if (needMsg) {
				errorMsg = e.toString();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			if (needMsg) {
				errorMsg = e.toString();
			}
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return new CommandResult(result, successMsg, errorMsg);
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static final class StreamReader extends Thread {
		private final InputStream mStream;
		private volatile String mText;

		StreamReader(InputStream stream) {
			super("ShellUtils-stderr");
			mStream = stream;
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				mText = readAll(mStream);
			} catch (IOException e) {
				mText = e.toString();
			}
		}

		String getText() {
			return mText;
		}
	}

	/**
	 * The outcome of a command.
	 */
	public static class CommandResult {

		/**
		 * The shell's exit value: 0 when the command succeeded, -1 when it could not be run.
		 */
		public final int result;
		/**
		 * What the command wrote to standard output; null unless asked for.
		 */
		public final String successMsg;
		/**
		 * What the command wrote to standard error; null unless asked for.
		 */
		public final String errorMsg;

		public CommandResult(int result, String successMsg, String errorMsg) {
			this.result = result;
			this.successMsg = successMsg;
			this.errorMsg = errorMsg;
		}
	}
}
