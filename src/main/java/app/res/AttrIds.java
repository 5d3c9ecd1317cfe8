/*
 * Publishes sixty int identifiers, attr0 to attr59, as public static fields that callers read
 * directly, with no lookup methods. The fields are not final, so they are shared mutable state
 * rather than compile-time constants. The compiler does not inline them, a write from any class
 * changes what every later reader sees, and they cannot serve as case labels in a switch. The
 * abstract class only groups them and is never instantiated here.
 */
package app.res;

public abstract class AttrIds {
    /**
     * attr0 to attr25 rise in value, but that order breaks at attr26.
     */
    public static int attr0 = 0x7f0403d1;
    public static int attr1 = 0x7f0403e6;
    public static int attr2 = 0x7f0403e9;
    public static int attr3 = 0x7f0403ea;
    public static int attr4 = 0x7f0403ec;
    public static int attr5 = 0x7f0403ed;
    public static int attr6 = 0x7f0403ee;
    public static int attr7 = 0x7f0403ef;
    public static int attr8 = 0x7f0403f0;
    public static int attr9 = 0x7f0403f4;
    public static int attr10 = 0x7f0403f5;
    public static int attr11 = 0x7f0403f6;
    public static int attr12 = 0x7f0403f8;
    public static int attr13 = 0x7f0403fc;
    public static int attr14 = 0x7f04040c;
    public static int attr15 = 0x7f04042a;
    public static int attr16 = 0x7f0404a4;
    public static int attr17 = 0x7f0404af;
    public static int attr18 = 0x7f0404d4;
    public static int attr19 = 0x7f0404d5;
    public static int attr20 = 0x7f0404d6;
    public static int attr21 = 0x7f0404f3;
    public static int attr22 = 0x7f0404f4;
    public static int attr23 = 0x7f0404f5;
    public static int attr24 = 0x7f0404f6;
    public static int attr25 = 0x7f0404f7;
    /**
     * From attr26 to attr42 the fields alternate: even-numbered ones follow one ascending run and
     * odd-numbered ones another. Code must not assume the values are sorted or contiguous by field
     * number.
     */
    public static int attr26 = 0x7f040040;
    public static int attr27 = 0x7f0404f8;
    public static int attr28 = 0x7f040062;
    public static int attr29 = 0x7f0404f9;
    public static int attr30 = 0x7f040087;
    public static int attr31 = 0x7f040536;
    public static int attr32 = 0x7f040089;
    public static int attr33 = 0x7f040547;
    public static int attr34 = 0x7f0400e0;
    public static int attr35 = 0x7f040562;
    public static int attr36 = 0x7f040123;
    public static int attr37 = 0x7f040571;
    public static int attr38 = 0x7f040133;
    public static int attr39 = 0x7f040584;
    public static int attr40 = 0x7f04013a;
    public static int attr41 = 0x7f040609;
    public static int attr42 = 0x7f040184;
    /**
     * attr43 to attr59 ascend again, and all of them stay below attr0's value.
     */
    public static int attr43 = 0x7f0401e6;
    public static int attr44 = 0x7f0401e7;
    public static int attr45 = 0x7f0401e8;
    public static int attr46 = 0x7f0401eb;
    public static int attr47 = 0x7f0402eb;
    public static int attr48 = 0x7f0402ec;
    public static int attr49 = 0x7f04036b;
    public static int attr50 = 0x7f04038e;
    public static int attr51 = 0x7f04038f;
    public static int attr52 = 0x7f04039d;
    public static int attr53 = 0x7f0403a3;
    public static int attr54 = 0x7f0403a5;
    public static int attr55 = 0x7f0403a8;
    public static int attr56 = 0x7f0403b2;
    public static int attr57 = 0x7f0403b9;
    public static int attr58 = 0x7f0403ba;
    public static int attr59 = 0x7f0403bb;
}
