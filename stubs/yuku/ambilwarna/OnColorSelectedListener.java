/*
 * Stand-in for the listener of the ambilwarna colour picker, which the served ambilwarna does not
 * hold: told the colour that a touch on the picker chose.
 */
package yuku.ambilwarna;

public interface OnColorSelectedListener {

	void onColorSelected(int color);
}
