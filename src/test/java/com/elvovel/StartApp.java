/*
 * Runs the app in the Robolectric host and replays a script read from the file named by the script
 * system property, one command a line, printing the screen after launch and after each command.
 * Each non-blank line not starting with # is split into a verb and arguments and dispatched to a
 * Host method. Every print also lists, as URIs, the intents returned by host.takeLeft().
 */
package com.elvovel;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app in its host the way a user does. It reads the
 * script named by -Dscript, one command a line, and prints the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void run() throws Exception {
		Host host = new Host().launch();
		print(host, "start");
		// An unset or empty property gives no commands, so only the start screen is printed.
		String script = System.getProperty("script");
		List<String> lines = script == null || script.isEmpty() ? Collections.<String>emptyList() : Files.readAllLines(Paths.get(script));
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// A limit of three keeps spaces in typed text: "type name Ann Lee" gives words type,
			// name and "Ann Lee", while rest is the whole text after the verb, used by click,
			// dialog and menu.
			String[] words = line.split(" ", 3);
			String rest = line.substring(words[0].length()).trim();
			switch (words[0]) {
				case "click": host.click(rest); break;
				// A type line with only a field name types an empty string.
				case "type": host.type(words[1], words.length > 2 ? words[2] : ""); break;
				case "row": host.row(words[1], Integer.parseInt(words[2])); break;
				case "slide": host.slide(words[1], Integer.parseInt(words[2])); break;
				case "dialog": host.dialog(rest); break;
				case "menu": host.menu(rest); break;
				case "back": host.back(); break;
				// For "result 5 k=v", words[1] is "5" and rest is "5 k=v", so cutting off that
				// leading "5" leaves "k=v" for extras.
				case "result": host.answer(Integer.parseInt(words[1]), extras(rest.substring(words[1].length()).trim())); break;
				case "media": host.media(rest); break;
				case "push":
					Intent push = extras(rest).setAction("com.google.android.c2dm.intent.RECEIVE");
					RuntimeEnvironment.getApplication().sendBroadcast(push);
					host.settle();
					break;
				case "notification": host.notification(); break;
				case "shot": host.shot(rest); break;
				default: throw new IllegalArgumentException("unknown command: " + line);
			}
			print(host, line);
		}
	}

	/**
	 * Space-separated key=value pairs: "data" sets the data URI, and any other key becomes a
	 * string extra. A pair without "=" gets an empty value, and "a=b=c" gives key a, value "b=c".
	 */
	private static Intent extras(String pairs) {
		Intent intent = new Intent();
		for (String pair : pairs.isEmpty() ? new String[0] : pairs.split(" ")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].equals("data")) {
				intent.setData(android.net.Uri.parse(kv[1]));
			} else {
				intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		return intent;
	}

	private static void print(Host host, String command) {
		StringBuilder out = new StringBuilder("> ").append(command).append("\n").append(host.describe());
		List<Intent> left = new ArrayList<>(host.takeLeft());
		for (Intent intent : left) {
			out.append("left the app: ").append(intent.toUri(0)).append("\n");
		}
		System.out.println(out);
	}
}
