package acr.browser.lightning.view;

/**
 * An entry of a numbered list that gives its own text for its position (index, from 0).
 */
public interface IText {
    CharSequence getText(int index);
}
