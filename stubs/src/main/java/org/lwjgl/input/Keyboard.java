// Stand-in of the host (LWJGL 2): key codes, names and the states set through StandinInput.
package org.lwjgl.input;

public final class Keyboard {
    public static final int KEY_NONE = 0;
    public static final int KEY_ESCAPE = 1;
    public static final int KEY_R = 19;
    public static final int KEY_P = 25;
    public static final int KEY_G = 34;
    public static final int KEY_V = 47;
    public static final int KEY_B = 48;
    public static final int KEY_N = 49;
    public static final int KEY_M = 50;

    /** LWJGL names, one code each, as "NAME=code". */
    private static final String NAMES = "ESCAPE=1 1=2 2=3 3=4 4=5 5=6 6=7 7=8 8=9 9=10 0=11 MINUS=12 EQUALS=13 BACK=14"
            + " TAB=15 Q=16 W=17 E=18 R=19 T=20 Y=21 U=22 I=23 O=24 P=25 LBRACKET=26 RBRACKET=27 RETURN=28"
            + " LCONTROL=29 A=30 S=31 D=32 F=33 G=34 H=35 J=36 K=37 L=38 SEMICOLON=39 APOSTROPHE=40 GRAVE=41"
            + " LSHIFT=42 BACKSLASH=43 Z=44 X=45 C=46 V=47 B=48 N=49 M=50 COMMA=51 PERIOD=52 SLASH=53"
            + " RSHIFT=54 LMENU=56 SPACE=57 F1=59 F2=60 F3=61 F5=63 NUMPADENTER=156 RCONTROL=157 UP=200"
            + " LEFT=203 RIGHT=205 DOWN=208 DELETE=211";
    private static final String[] BY_CODE = new String[256];

    static {
        for (String entry : NAMES.split(" ")) {
            int split = entry.indexOf('=');
            BY_CODE[Integer.parseInt(entry.substring(split + 1))] = entry.substring(0, split);
        }
    }

    private Keyboard() {
    }

    /**
     * Reads the flags set through StandinInput; LWJGL instead throws unless Keyboard.create has
     * run. Codes outside 1..255 give false.
     */
    public static boolean isKeyDown(int key) {
        return key > 0 && key < StandinInput.KEYS.length && StandinInput.KEYS[key];
    }

    /**
     * Unlisted and out-of-range codes give null; LWJGL indexes its table without a range check.
     */
    public static String getKeyName(int key) {
        return key >= 0 && key < BY_CODE.length ? BY_CODE[key] : null;
    }

    public static int getKeyIndex(String name) {
        for (int key = 0; key < BY_CODE.length; key++)
            if (name.equals(BY_CODE[key])) return key;
        return KEY_NONE;
    }
}
