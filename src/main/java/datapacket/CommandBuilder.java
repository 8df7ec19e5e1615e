package datapacket;

/**
 * Frames a menu command for the scanner: the menu prefix SYN M CR, the command, then the
 * terminator that the menu response echoes ('.' stores, '@' and '!' are the other modes).
 */
public final class CommandBuilder {

    private static final char[] TERMINATORS = { '.', '@', '!' };

    /**
     * @param command one or more commands separated by ';'.
     * @param mode 0 '.', 1 '@', 2 '!'.
     * @param menuPrefix 1 to prefix the command with SYN M CR.
     */
    public static String build(String command, byte mode, byte menuPrefix) {
        String prefix = menuPrefix == 1 ? "\u0016M\r" : "";
        return prefix + command + TERMINATORS[mode];
    }
}
