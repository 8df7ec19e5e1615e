/*
 * Single-method contract for testing whether a word belongs to a collection.
 */
package app.lexicon;

/**
 * A list of words that answers whether it holds a given word.
 */
public interface WordList {
    boolean contains(String word);
}
