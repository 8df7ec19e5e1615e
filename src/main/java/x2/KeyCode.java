/*
 * Key codes, each paired with an int. Values up to 0x3B are the ASCII codes of control and
 * punctuation characters. Values from 0x101 up are codes above the character range for line-ending
 * and IME actions, and -1 marks NotSupport.
 */
package x2;

public enum KeyCode {
	None(0),
	Return(0x0D),
	Tab(0x09),
	Space(0x20),
	Comma(0x2C),
	Semicolon(0x3B),
	LF_Character(0x101),	/* \n new line */
	CR_Character(0x102),	/* \r carriage return */
	CRLF_Character(0x103),	/* \r\n carriage return and new line */
	IME_Action(0x104),

	NotSupport(-1);

	private final int value;
	KeyCode (int value) { this.value = value; }
	/**
	 * Returns the same value as value(); both accessors are kept.
	 */
	public int getValue () { return this.value; }
	public int value () { return this.value; }
	/**
	 * Reverse lookup that overloads the generated valueOf(String). For example, 0x2C gives Comma,
	 * while 0, 0x0A or any other unlisted number gives None.
	 */
	public static KeyCode valueOf (int value) {
		switch (value) {
		case 0x101: return KeyCode.LF_Character;
		case 0x102: return KeyCode.CR_Character;
		case 0x103: return KeyCode.CRLF_Character;
		case 0x104: return KeyCode.IME_Action;
		case 0x0D: return KeyCode.Return;
		case 0x09: return KeyCode.Tab;
		case 0x20: return KeyCode.Space;
		case 0x2C: return KeyCode.Comma;
		case 0x3B: return KeyCode.Semicolon;
		case -1: return KeyCode.NotSupport;
		default: return KeyCode.None;
		}
	}
}
