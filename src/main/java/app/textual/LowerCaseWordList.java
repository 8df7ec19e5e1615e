package app.textual;

import app.lexicon.WordList;

import java.util.ArrayList;

/**
 * Liste de mots, stockés en minuscules
 * 
 */
public abstract class LowerCaseWordList implements WordList {
	private ArrayList words;

	public LowerCaseWordList() {
		words = new ArrayList();
	}

	/**
	 * Détermine si la liste spécialisée de cette classe abstraite contient la chaîne passée en paramètre.
	 *
	 * @param s Le mot à tester.
	 * @return true si la liste contient le mot, false sinon.
	 */
	@Override
	public boolean contains(String s) {
		// The lookup is case-sensitive. Callers must pass lowercase, because "TXT" misses even
		// after "txt" was added.
		synchronized (words) {
			return words.contains(s);
		}
	}

	/**
	 * Ajoute un mot dans la liste spécialisée de cette classe abstraite.
	 *
	 * @param s le mot à ajouter à la liste
	 */
	public void addWord(String s)
	{
		// Lowercased with the default locale. Duplicates are kept.
		synchronized (words) {
			s = s.toLowerCase();
			words.add(s);
		}
	}
}
