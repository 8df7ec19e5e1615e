/*
 * Lazily built singleton word list filled from the classpath resource "textualexts" beside this
 * class, adding each whitespace-separated token of each line in lower case. getInstance creates it
 * under a static lock. A missing or unreadable resource is swallowed, leaving only the words read
 * before the failure.
 */
package app.textual;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Lit la liste des extensions textuelles
 * 
 */
public class TextualExtensions extends LowerCaseWordList {
	private static final Object lock = new Object();
	private static TextualExtensions instance;

	public static TextualExtensions getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new TextualExtensions();
			}
		}
		return instance;
	}

	private TextualExtensions() {
		super();
		InputStream in = this.getClass().getResourceAsStream("textualexts");
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(in));
			String line;
			StringTokenizer tokenizer;

			while ((line = reader.readLine()) != null) {
				tokenizer = new StringTokenizer(line);

				while (tokenizer.hasMoreTokens()) {
					addWord(tokenizer.nextToken());
				}
			}
		} catch (Exception e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Throwable ignore) {
				}
			}
		}
	}
}
