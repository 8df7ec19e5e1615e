package x2;

/**
 * How data is delivered to the target; NotSupport when none applies.
 */
public enum InputChannel {
	None,
	InputMethod,    // Using IME
	KeyEvent,       // Using system key event
	CopyPaste,      // Using Copy & Paste
	KeyEventToApp,
	Intent_InputMethod,
	Intent_KeyEvent,
	Intent_KeyEventToApp,
	NotSupport
}
