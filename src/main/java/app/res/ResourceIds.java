/*
 * Holds a fixed table of integers in public static fields: single ints that all lie between 0 and
 * 74, and int arrays whose entries rise strictly from first to last. Nothing here computes a
 * value; field initializers set everything once, when the class is first initialized, and callers
 * then read the fields by name. No field is final, so any code that can see the class may reassign
 * an int or overwrite an array element, and every later read observes that change.
 */
package app.res;

/**
 * Declared abstract with no constructor of its own, so new ResourceIds() does not compile,
 * although a subclass can still use the implicit constructor. Every member is static, so a read
 * goes through the class name; for example, ResourceIds.VALUE_A yields 10.
 */
public abstract class ResourceIds {
    /**
     * Without final these ints are not constant variables. javac therefore does not copy their
     * values into other classes, and they cannot be used as switch case labels. An assignment such
     * as ResourceIds.VALUE_A=11 at run time replaces the value for every reader that comes after
     * it.
     */
    public static int VALUE_A=10;
    public static int VALUE_A_0=15;
    public static int VALUE_A_2=8;
    /**
     * Values repeat across fields: VALUE_A_3 and VALUE_A_4 both hold 3. An int read from this
     * table therefore cannot be traced back to the field that supplied it.
     */
    public static int VALUE_A_3=3;
    public static int VALUE_A_4=3;
    public static int VALUE_A_6=21;
    public static int VALUE_B=11;
    public static int VALUE_B_0=16;
    public static int VALUE_B_2=9;
    public static int VALUE_B_3=4;
    public static int VALUE_B_4=4;
    /**
     * Zero is an ordinary value here and appears in many fields, such as VALUE_B_5, VALUE_B_7 and
     * VALUE_D_1. A static int that was never assigned would also read 0, so 0 cannot serve as a
     * marker for a missing entry.
     */
    public static int VALUE_B_5=0;
    public static int VALUE_B_6=22;
    public static int VALUE_B_7=0;
    public static int VALUE_C=12;
    public static int VALUE_C_0=17;
    public static int VALUE_C_2=10;
    public static int VALUE_C_3=5;
    public static int VALUE_C_5=1;
    public static int VALUE_C_6=23;
    public static int VALUE_C_7=1;
    public static int VALUE_D=13;
    public static int VALUE_D_0=18;
    public static int VALUE_D_1=0;
    public static int VALUE_D_2=11;
    public static int VALUE_D_3=6;
    public static int VALUE_D_5=2;
    public static int VALUE_D_6=24;
    public static int VALUE_D_7=2;
    public static int VALUE_E=14;
    public static int VALUE_E_0=19;
    public static int VALUE_E_1=1;
    public static int VALUE_E_2=12;
    public static int VALUE_E_3=7;
    public static int VALUE_E_5=3;
    public static int VALUE_E_6=25;
    public static int VALUE_F=15;
    public static int VALUE_F_0=20;
    public static int VALUE_F_2=13;
    public static int VALUE_F_3=11;
    public static int VALUE_F_5=4;
    public static int VALUE_F_6=26;
    public static int VALUE_G=16;
    public static int VALUE_G_0=21;
    public static int VALUE_G_1=0;
    public static int VALUE_G_2=14;
    public static int VALUE_G_3=12;
    public static int VALUE_G_5=5;
    public static int VALUE_G_6=27;
    public static int VALUE_H=17;
    public static int VALUE_H_0=22;
    public static int VALUE_H_1=1;
    public static int VALUE_H_2=15;
    public static int VALUE_H_4=0;
    public static int VALUE_H_5=6;
    public static int VALUE_H_6=28;
    public static int VALUE_I=18;
    /**
     * The _0 series climbs by one per letter from VALUE_A_0=15 to VALUE_H_0=22, skips 23 here, and
     * VALUE_K_0 starts again at 0. VALUE_M_0 is 0 as well, so values within one suffix are not
     * unique and cannot be worked out from the letter.
     */
    public static int VALUE_I_0=24;
    public static int VALUE_I_1=2;
    public static int VALUE_I_2=16;
    public static int VALUE_I_3=0;
    public static int VALUE_I_5=7;
    public static int VALUE_I_6=29;
    public static int VALUE_J=19;
    public static int VALUE_J_2=17;
    public static int VALUE_J_3=1;
    public static int VALUE_J_5=8;
    public static int VALUE_J_6=30;
    public static int VALUE_K=20;
    public static int VALUE_K_0=0;
    public static int VALUE_K_2=18;
    public static int VALUE_K_3=2;
    public static int VALUE_K_5=9;
    public static int VALUE_K_6=31;
    public static int VALUE_L=21;
    public static int VALUE_L_2=19;
    public static int VALUE_L_3=3;
    public static int VALUE_L_4=0;
    public static int VALUE_L_5=10;
    public static int VALUE_L_6=32;
    public static int VALUE_M=22;
    public static int VALUE_M_0=0;
    public static int VALUE_M_2=21;
    public static int VALUE_M_3=4;
    public static int VALUE_M_5=11;
    public static int VALUE_M_6=33;
    public static int VALUE_N=23;
    public static int VALUE_N_0=1;
    public static int VALUE_N_2=22;
    public static int VALUE_N_3=6;
    public static int VALUE_N_5=12;
    public static int VALUE_N_6=34;
    public static int VALUE_O=24;
    public static int VALUE_O_0=3;
    public static int VALUE_O_1=0;
    public static int VALUE_O_2=23;
    public static int VALUE_O_3=7;
    public static int VALUE_O_5=13;
    public static int VALUE_O_6=35;
    public static int VALUE_P=25;
    public static int VALUE_P_0=4;
    public static int VALUE_P_1=1;
    public static int VALUE_P_3=8;
    public static int VALUE_P_4=0;
    public static int VALUE_P_5=14;
    public static int VALUE_P_6=36;
    public static int VALUE_Q=26;
    public static int VALUE_Q_0=5;
    public static int VALUE_Q_2=0;
    public static int VALUE_Q_3=9;
    public static int VALUE_Q_4=1;
    public static int VALUE_Q_5=15;
    public static int VALUE_Q_6=37;
    public static int VALUE_R=27;
    public static int VALUE_R_0=6;
    public static int VALUE_R_2=1;
    public static int VALUE_R_3=10;
    public static int VALUE_R_4=2;
    public static int VALUE_R_5=16;
    public static int VALUE_R_6=38;
    public static int VALUE_S_0=7;
    public static int VALUE_S_1=0;
    public static int VALUE_S_2=2;
    public static int VALUE_S_4=3;
    public static int VALUE_S_5=17;
    public static int VALUE_S_6=39;
    /**
     * The unsuffixed series runs from VALUE_A=10 up to VALUE_R=27, has no VALUE_S, and then
     * restarts with VALUE_T=1 through VALUE_Z=7. Each value has to be taken as written, because it
     * cannot be derived from alphabet position.
     */
    public static int VALUE_T=1;
    public static int VALUE_T_0=8;
    public static int VALUE_T_2=3;
    public static int VALUE_T_4=4;
    public static int VALUE_T_5=18;
    public static int VALUE_T_6=40;
    public static int VALUE_U=2;
    public static int VALUE_U_0=9;
    public static int VALUE_U_2=4;
    public static int VALUE_U_3=0;
    public static int VALUE_U_4=5;
    public static int VALUE_U_5=19;
    public static int VALUE_U_6=41;
    public static int VALUE_V=3;
    public static int VALUE_V_0=10;
    public static int VALUE_V_2=5;
    public static int VALUE_V_3=1;
    public static int VALUE_V_4=6;
    public static int VALUE_V_5=20;
    public static int VALUE_V_6=42;
    public static int VALUE_W=4;
    public static int VALUE_W_0=11;
    public static int VALUE_W_1=0;
    public static int VALUE_W_3=2;
    public static int VALUE_W_4=7;
    public static int VALUE_W_5=21;
    public static int VALUE_W_6=43;
    public static int VALUE_X=5;
    public static int VALUE_X_0=12;
    public static int VALUE_X_1=1;
    public static int VALUE_X_2=0;
    public static int VALUE_X_3=3;
    public static int VALUE_X_4=8;
    public static int VALUE_X_5=22;
    public static int VALUE_X_6=44;
    public static int VALUE_Y=6;
    public static int VALUE_Y_0=13;
    public static int VALUE_Y_1=2;
    public static int VALUE_Y_2=2;
    public static int VALUE_Y_4=9;
    public static int VALUE_Y_5=23;
    public static int VALUE_Y_6=45;
    public static int VALUE_Z=7;
    public static int VALUE_Z_0=14;
    public static int VALUE_Z_2=4;
    public static int VALUE_Z_3=0;
    public static int VALUE_Z_5=24;
    public static int VALUE_Z_6=46;
    /**
     * The LOWER_ names follow the same letter-plus-suffix scheme with suffixes 0 to 7. A letter
     * carries only some of those suffixes; VALUE_LOWER_A, for instance, has _0, _1, _3, _4, _6 and
     * _7 but no unsuffixed field.
     */
    public static int VALUE_LOWER_A_0=8;
    public static int VALUE_LOWER_A_1=15;
    public static int VALUE_LOWER_A_3=7;
    public static int VALUE_LOWER_A_4=1;
    public static int VALUE_LOWER_A_6=25;
    public static int VALUE_LOWER_A_7=47;
    public static int VALUE_LOWER_B=0;
    public static int VALUE_LOWER_B_0=9;
    public static int VALUE_LOWER_B_1=16;
    public static int VALUE_LOWER_B_2=0;
    public static int VALUE_LOWER_B_5=2;
    public static int VALUE_LOWER_B_6=26;
    public static int VALUE_LOWER_B_7=48;
    public static int VALUE_LOWER_C=1;
    public static int VALUE_LOWER_C_0=10;
    public static int VALUE_LOWER_C_1=17;
    public static int VALUE_LOWER_C_2=1;
    public static int VALUE_LOWER_C_3=1;
    public static int VALUE_LOWER_C_4=0;
    public static int VALUE_LOWER_C_5=3;
    public static int VALUE_LOWER_C_7=49;
    public static int VALUE_LOWER_D=2;
    public static int VALUE_LOWER_D_0=11;
    public static int VALUE_LOWER_D_1=18;
    public static int VALUE_LOWER_D_2=2;
    public static int VALUE_LOWER_D_3=2;
    public static int VALUE_LOWER_D_4=1;
    public static int VALUE_LOWER_D_5=4;
    public static int VALUE_LOWER_D_6=0;
    public static int VALUE_LOWER_D_7=50;
    public static int VALUE_LOWER_E=3;
    public static int VALUE_LOWER_E_0=12;
    public static int VALUE_LOWER_E_1=19;
    public static int VALUE_LOWER_E_2=3;
    public static int VALUE_LOWER_E_3=3;
    public static int VALUE_LOWER_E_5=5;
    public static int VALUE_LOWER_E_7=51;
    public static int VALUE_LOWER_F=4;
    public static int VALUE_LOWER_F_0=13;
    public static int VALUE_LOWER_F_1=20;
    public static int VALUE_LOWER_F_2=4;
    public static int VALUE_LOWER_F_3=4;
    public static int VALUE_LOWER_F_4=0;
    public static int VALUE_LOWER_F_5=6;
    public static int VALUE_LOWER_F_6=0;
    public static int VALUE_LOWER_F_7=52;
    public static int VALUE_LOWER_G=5;
    public static int VALUE_LOWER_G_0=14;
    public static int VALUE_LOWER_G_1=21;
    public static int VALUE_LOWER_G_3=5;
    public static int VALUE_LOWER_G_4=1;
    public static int VALUE_LOWER_G_6=1;
    public static int VALUE_LOWER_G_7=53;
    public static int VALUE_LOWER_H=6;
    public static int VALUE_LOWER_H_0=15;
    public static int VALUE_LOWER_H_1=22;
    public static int VALUE_LOWER_H_3=7;
    public static int VALUE_LOWER_H_6=2;
    public static int VALUE_LOWER_H_7=54;
    public static int VALUE_LOWER_I=7;
    public static int VALUE_LOWER_I_1=23;
    public static int VALUE_LOWER_I_3=8;
    public static int VALUE_LOWER_I_6=3;
    public static int VALUE_LOWER_I_7=55;
    public static int VALUE_LOWER_J=8;
    public static int VALUE_LOWER_J_1=24;
    public static int VALUE_LOWER_J_3=9;
    public static int VALUE_LOWER_J_4=0;
    public static int VALUE_LOWER_J_5=0;
    public static int VALUE_LOWER_J_6=4;
    public static int VALUE_LOWER_J_7=56;
    public static int VALUE_LOWER_K_1=25;
    public static int VALUE_LOWER_K_2=0;
    public static int VALUE_LOWER_K_3=10;
    public static int VALUE_LOWER_K_4=1;
    public static int VALUE_LOWER_K_5=1;
    public static int VALUE_LOWER_K_6=5;
    public static int VALUE_LOWER_K_7=57;
    public static int VALUE_LOWER_L_0=0;
    public static int VALUE_LOWER_L_1=26;
    public static int VALUE_LOWER_L_2=1;
    public static int VALUE_LOWER_L_4=2;
    public static int VALUE_LOWER_L_5=2;
    public static int VALUE_LOWER_L_6=6;
    public static int VALUE_LOWER_L_7=58;
    public static int VALUE_LOWER_M=0;
    public static int VALUE_LOWER_M_0=1;
    public static int VALUE_LOWER_M_1=27;
    public static int VALUE_LOWER_M_2=2;
    public static int VALUE_LOWER_M_3=0;
    public static int VALUE_LOWER_M_4=3;
    public static int VALUE_LOWER_M_5=3;
    public static int VALUE_LOWER_M_6=7;
    public static int VALUE_LOWER_M_7=59;
    public static int VALUE_LOWER_N=1;
    public static int VALUE_LOWER_N_0=2;
    public static int VALUE_LOWER_N_1=28;
    public static int VALUE_LOWER_N_2=3;
    public static int VALUE_LOWER_N_3=1;
    public static int VALUE_LOWER_N_4=4;
    public static int VALUE_LOWER_N_5=4;
    public static int VALUE_LOWER_N_6=8;
    public static int VALUE_LOWER_N_7=60;
    public static int VALUE_LOWER_O=2;
    public static int VALUE_LOWER_O_0=3;
    public static int VALUE_LOWER_O_1=29;
    public static int VALUE_LOWER_O_2=4;
    public static int VALUE_LOWER_O_3=2;
    public static int VALUE_LOWER_O_5=5;
    public static int VALUE_LOWER_O_6=9;
    public static int VALUE_LOWER_O_7=61;
    public static int VALUE_LOWER_P_0=4;
    public static int VALUE_LOWER_P_1=30;
    public static int VALUE_LOWER_P_2=5;
    public static int VALUE_LOWER_P_3=3;
    public static int VALUE_LOWER_P_4=0;
    public static int VALUE_LOWER_P_5=6;
    public static int VALUE_LOWER_P_6=10;
    public static int VALUE_LOWER_P_7=62;
    public static int VALUE_LOWER_Q=0;
    public static int VALUE_LOWER_Q_0=5;
    public static int VALUE_LOWER_Q_1=31;
    public static int VALUE_LOWER_Q_2=6;
    public static int VALUE_LOWER_Q_3=4;
    public static int VALUE_LOWER_Q_4=1;
    public static int VALUE_LOWER_Q_5=7;
    public static int VALUE_LOWER_Q_6=11;
    /**
     * VALUE_LOWER_Q_7 is 65, not 63. The _7 series steps by one from 47 at VALUE_LOWER_A_7 to 62
     * at VALUE_LOWER_P_7, jumps by three here, and ends at 74 with VALUE_LOWER_Z_7, the largest
     * int in the class.
     */
    public static int VALUE_LOWER_Q_7=65;
    public static int VALUE_LOWER_R=1;
    public static int VALUE_LOWER_R_0=6;
    public static int VALUE_LOWER_R_1=32;
    public static int VALUE_LOWER_R_3=5;
    public static int VALUE_LOWER_R_4=2;
    public static int VALUE_LOWER_R_5=8;
    public static int VALUE_LOWER_R_6=12;
    public static int VALUE_LOWER_R_7=66;
    public static int VALUE_LOWER_S=2;
    public static int VALUE_LOWER_S_0=7;
    public static int VALUE_LOWER_S_1=33;
    public static int VALUE_LOWER_S_2=0;
    public static int VALUE_LOWER_S_3=6;
    public static int VALUE_LOWER_S_5=9;
    public static int VALUE_LOWER_S_6=13;
    public static int VALUE_LOWER_S_7=67;
    public static int VALUE_LOWER_T=3;
    public static int VALUE_LOWER_T_0=8;
    public static int VALUE_LOWER_T_1=34;
    public static int VALUE_LOWER_T_2=1;
    public static int VALUE_LOWER_T_3=7;
    public static int VALUE_LOWER_T_4=0;
    public static int VALUE_LOWER_T_6=14;
    public static int VALUE_LOWER_T_7=68;
    public static int VALUE_LOWER_U=4;
    public static int VALUE_LOWER_U_0=9;
    public static int VALUE_LOWER_U_1=35;
    public static int VALUE_LOWER_U_2=2;
    public static int VALUE_LOWER_U_3=8;
    public static int VALUE_LOWER_U_4=1;
    public static int VALUE_LOWER_U_5=0;
    public static int VALUE_LOWER_U_6=15;
    public static int VALUE_LOWER_U_7=69;
    public static int VALUE_LOWER_V=5;
    public static int VALUE_LOWER_V_0=10;
    public static int VALUE_LOWER_V_1=36;
    public static int VALUE_LOWER_V_2=3;
    public static int VALUE_LOWER_V_3=9;
    public static int VALUE_LOWER_V_4=2;
    public static int VALUE_LOWER_V_6=16;
    public static int VALUE_LOWER_V_7=70;
    public static int VALUE_LOWER_W=6;
    public static int VALUE_LOWER_W_0=11;
    public static int VALUE_LOWER_W_1=37;
    public static int VALUE_LOWER_W_2=4;
    public static int VALUE_LOWER_W_6=17;
    public static int VALUE_LOWER_W_7=71;
    public static int VALUE_LOWER_X=7;
    public static int VALUE_LOWER_X_0=12;
    /**
     * VALUE_LOWER_X_1 is 39, not 38. The _1 series steps by one from 15 at VALUE_LOWER_A_1 to 37
     * at VALUE_LOWER_W_1, then skips a value and goes on to 40 and 41.
     */
    public static int VALUE_LOWER_X_1=39;
    public static int VALUE_LOWER_X_2=5;
    public static int VALUE_LOWER_X_3=0;
    public static int VALUE_LOWER_X_4=0;
    public static int VALUE_LOWER_X_5=0;
    public static int VALUE_LOWER_X_6=18;
    public static int VALUE_LOWER_X_7=72;
    public static int VALUE_LOWER_Y=8;
    public static int VALUE_LOWER_Y_0=13;
    public static int VALUE_LOWER_Y_1=40;
    public static int VALUE_LOWER_Y_2=6;
    public static int VALUE_LOWER_Y_3=1;
    public static int VALUE_LOWER_Y_4=1;
    public static int VALUE_LOWER_Y_5=1;
    public static int VALUE_LOWER_Y_6=19;
    public static int VALUE_LOWER_Y_7=73;
    public static int VALUE_LOWER_Z=9;
    public static int VALUE_LOWER_Z_0=14;
    public static int VALUE_LOWER_Z_1=41;
    public static int VALUE_LOWER_Z_2=7;
    public static int VALUE_LOWER_Z_3=2;
    public static int VALUE_LOWER_Z_4=2;
    public static int VALUE_LOWER_Z_5=2;
    public static int VALUE_LOWER_Z_6=20;
    public static int VALUE_LOWER_Z_7=74;
    /**
     * Entries here, and in every array below, are in strictly ascending order with no repeats
     * within an array. Every entry is positive, so signed int comparison matches the hexadecimal
     * order. Values starting 0x0101 therefore always come before values starting 0x7f04 when an
     * array holds both. This array has 9 entries, so its valid indexes are 0 to 8.
     */
    public static int[] STYLEABLE_LOWER_A=new int[]{
            0x010100d4, 0x0101048f, 0x01010540, 0x7f0401e5,
            0x7f040206, 0x7f040365, 0x7f040366, 0x7f040367,
            0x7f0404fc
    };
    /**
     * Four entries, indexes 0 to 3. Ascending order lets java.util.Arrays.binarySearch return an
     * entry's index, for example 2 for 0x7f0404f8. Inserting a value out of order would make such
     * a search unreliable.
     */
    public static int[] STYLEABLE_LOWER_K=new int[]{
            0x7f0404f3, 0x7f0404f4, 0x7f0404f8, 0x7f0404f9
    };
    public static int[] STYLEABLE_LOWER_L=new int[]{
            0x7f040361, 0x7f040362, 0x7f040363
    };
    /**
     * 28 entries, all starting 0x7f04. Index 0 holds the smallest, 0x7f040046, and index 27 the
     * largest, 0x7f0405f4.
     */
    public static int[] STYLEABLE_LOWER_P=new int[]{
            0x7f040046, 0x7f040052, 0x7f04005c, 0x7f04005d,
            0x7f04005e, 0x7f04005f, 0x7f040060, 0x7f040061,
            0x7f040063, 0x7f040064, 0x7f040065, 0x7f040066,
            0x7f040067, 0x7f040068, 0x7f040069, 0x7f04006a,
            0x7f04006b, 0x7f04006c, 0x7f04006d, 0x7f0402c3,
            0x7f0402c4, 0x7f040319, 0x7f0403c0, 0x7f0403c4,
            0x7f04042b, 0x7f04042d, 0x7f0405f3, 0x7f0405f4
    };
    public static int[] STYLEABLE_S=new int[]{
            0x01010139, 0x7f0402b4, 0x7f0402dc, 0x7f0402df,
            0x7f0402e4, 0x7f0403cf, 0x7f0404bd, 0x7f0404bf,
            0x7f0405cb, 0x7f0405ce, 0x7f0405df, 0x7f0405fd,
            0x7f040603, 0x7f040605, 0x7f040606, 0x7f040607
    };
    /**
     * 0x7f04005a sits at index 1 here, at index 3 in STYLEABLE_LOWER_K_0 and at index 0 in
     * STYLEABLE_L_1. A value's position depends on the array it is read from, and an index that is
     * valid for one array says nothing about another.
     */
    public static int[] STYLEABLE_LOWER_I_0=new int[]{
            0x7f04002d, 0x7f04005a, 0x7f0401e5, 0x7f040228,
            0x7f040229, 0x7f04022a, 0x7f04022b, 0x7f04022c,
            0x7f04022d, 0x7f04022e, 0x7f0402b8, 0x7f0403ca,
            0x7f040423, 0x7f04043b, 0x7f04043d, 0x7f04043e,
            0x7f040487
    };
    public static int[] STYLEABLE_LOWER_J_0=new int[]{
            0x01010140, 0x7f040150, 0x7f0402f3, 0x7f0404a4,
            0x7f0404af
    };
    /**
     * 25 entries. The three 0x0101 values take indexes 0 to 2, and 0x7f0404a4 and 0x7f0404af sit
     * at 22 and 23 with 0x7f0404bc last at 24.
     */
    public static int[] STYLEABLE_LOWER_K_0=new int[]{
            0x0101011f, 0x01010120, 0x01010440, 0x7f04005a,
            0x7f040074, 0x7f040075, 0x7f040076, 0x7f040077,
            0x7f040078, 0x7f040079, 0x7f04007b, 0x7f04007c,
            0x7f04007d, 0x7f04007e, 0x7f04029d, 0x7f040382,
            0x7f040383, 0x7f040384, 0x7f04043b, 0x7f04043d,
            0x7f04043e, 0x7f040442, 0x7f0404a4, 0x7f0404af,
            0x7f0404bc
    };
    /**
     * Eleven consecutive values, so index i holds 0x7f0400b0 + i. Index 10, the last, is
     * 0x7f0400ba; index 11 throws ArrayIndexOutOfBoundsException.
     */
    public static int[] STYLEABLE_J_0=new int[]{
            0x7f0400b0, 0x7f0400b1, 0x7f0400b2, 0x7f0400b3,
            0x7f0400b4, 0x7f0400b5, 0x7f0400b6, 0x7f0400b7,
            0x7f0400b8, 0x7f0400b9, 0x7f0400ba
    };
    /**
     * 42 entries, valid indexes 0 to 41. The seven 0x0101 values occupy indexes 0 to 6, so the
     * first 0x7f04 entry, 0x7f0400c5, is at index 7.
     */
    public static int[] STYLEABLE_L_0=new int[]{
            0x01010034, 0x01010095, 0x01010098, 0x010100ab,
            0x0101011f, 0x0101014f, 0x010101e5, 0x7f0400c5,
            0x7f0400c6, 0x7f0400ca, 0x7f0400cb, 0x7f0400ce,
            0x7f0400cf, 0x7f0400d0, 0x7f0400d2, 0x7f0400d3,
            0x7f0400d4, 0x7f0400d5, 0x7f0400d6, 0x7f0400d7,
            0x7f0400d8, 0x7f0400dd, 0x7f0400de, 0x7f0400df,
            0x7f0400e1, 0x7f0400f1, 0x7f0400f2, 0x7f0400f3,
            0x7f0400f4, 0x7f0400f5, 0x7f0400f6, 0x7f0400f7,
            0x7f0401f8, 0x7f0402b5, 0x7f0402c7, 0x7f0402cd,
            0x7f040489, 0x7f0404a4, 0x7f0404af, 0x7f0404c2,
            0x7f04057b, 0x7f04058a
    };
    public static int[] STYLEABLE_A_1=new int[]{
            0x7f0400c4, 0x7f0400d9, 0x7f0400da, 0x7f0400db,
            0x7f0404a1, 0x7f0404cf, 0x7f0404d1
    };
    public static int[] STYLEABLE_B_1=new int[]{
            0x7f0402db, 0x7f0402de, 0x7f0402e0, 0x7f0402e2,
            0x7f0402e3
    };
    public static int[] STYLEABLE_C_1=new int[]{
            0x7f0400ed, 0x7f0400f0
    };
    public static int[] STYLEABLE_F_1=new int[]{
            0x7f0400ee, 0x7f0403a4, 0x7f0404a2
    };
    /**
     * 33 entries, indexes 0 to 32, all starting 0x7f04. The run 0x7f040211 to 0x7f04021b fills
     * indexes 7 to 17 one value apart.
     */
    public static int[] STYLEABLE_J_1=new int[]{
            0x7f0400fd, 0x7f0400fe, 0x7f0400ff, 0x7f040100,
            0x7f040101, 0x7f040102, 0x7f040179, 0x7f040211,
            0x7f040212, 0x7f040213, 0x7f040214, 0x7f040215,
            0x7f040216, 0x7f040217, 0x7f040218, 0x7f040219,
            0x7f04021a, 0x7f04021b, 0x7f040227, 0x7f04026b,
            0x7f0403c3, 0x7f040490, 0x7f040492, 0x7f0404fd,
            0x7f040508, 0x7f04050a, 0x7f0405ad, 0x7f0405af,
            0x7f0405b0, 0x7f0405b7, 0x7f0405b8, 0x7f0405bb,
            0x7f0405be
    };
    public static int[] STYLEABLE_K_1=new int[]{
            0x7f040323, 0x7f040324
    };
    public static int[] STYLEABLE_L_1=new int[]{
            0x7f04005a, 0x7f04043b, 0x7f040442
    };
    public static int[] STYLEABLE_M_1=new int[]{
            0x7f0400fc, 0x7f0401e5, 0x7f04021d, 0x7f04021e,
            0x7f0402b5, 0x7f0404c2, 0x7f0404c7
    };
    public static int[] STYLEABLE_N_1=new int[]{
            0x7f040072, 0x7f040073
    };
    /**
     * 17 entries. 0x0101000e at index 0 is the only 0x0101 value, which puts 0x7f04005a at index 1
     * and 0x7f0405ee at index 16.
     */
    public static int[] STYLEABLE_Q_1=new int[]{
            0x0101000e, 0x7f04005a, 0x7f04005b, 0x7f040082,
            0x7f0401e5, 0x7f0401f8, 0x7f04022f, 0x7f040230,
            0x7f0402b5, 0x7f0402c5, 0x7f0403c2, 0x7f04046e,
            0x7f040489, 0x7f0404a4, 0x7f0404af, 0x7f0404c2,
            0x7f0405ee
    };
    /**
     * One entry, so only index 0 is in range. STYLEABLE_N_1 also begins with 0x7f040072, but each
     * array initializer creates its own array object, so writing into one leaves the other
     * unchanged.
     */
    public static int[] STYLEABLE_R_1=new int[]{
            0x7f040072
    };
    public static int[] STYLEABLE_T_1=new int[]{
            0x7f04005a, 0x7f040380, 0x7f040382, 0x7f040383,
            0x7f040384
    };
    public static int[] STYLEABLE_U_1=new int[]{
            0x7f0402c0, 0x7f04036a
    };
    public static int[] STYLEABLE_V_1=new int[]{
            0x01010109, 0x01010200, 0x7f04026d
    };
    public static int[] STYLEABLE_Z_1=new int[]{
            0x7f040380, 0x7f040382, 0x7f040383, 0x7f040384,
            0x7f04043b, 0x7f04043d, 0x7f04043e, 0x7f040440,
            0x7f040442
    };
    public static int[] STYLEABLE_LOWER_A_2=new int[]{
            0x7f0402da, 0x7f0402e1, 0x7f0405db, 0x7f0405dd,
            0x7f0405de
    };
    public static int[] STYLEABLE_LOWER_G_2=new int[]{
            0x7f040158, 0x7f040159, 0x7f040168, 0x7f0402df,
            0x7f0402e3
    };
    public static int[] STYLEABLE_LOWER_H_2=new int[]{
            0x7f040053, 0x7f040054, 0x7f040055, 0x7f040056,
            0x7f04005a
    };
    /**
     * Six consecutive values, so index i holds 0x7f040385 + i, from 0x7f040385 at 0 to 0x7f04038a
     * at 5.
     */
    public static int[] STYLEABLE_LOWER_I_2=new int[]{
            0x7f040385, 0x7f040386, 0x7f040387, 0x7f040388,
            0x7f040389, 0x7f04038a
    };
    public static int[] STYLEABLE_LOWER_J_2=new int[]{
            0x01010220, 0x0101048c, 0x7f0401db, 0x7f0404ca,
            0x7f0404cb, 0x7f0404cc, 0x7f0404cd
    };
    /**
     * 24 entries. Seven 0x0101 values fill indexes 0 to 6, so 0x7f04005a lands at index 7 and
     * 0x7f0405bd closes the array at index 23.
     */
    public static int[] STYLEABLE_LOWER_R_2=new int[]{
            0x010100d4, 0x01010106, 0x010101b7, 0x010101b8,
            0x010101b9, 0x010101ba, 0x010101e5, 0x7f04005a,
            0x7f04005b, 0x7f040183, 0x7f0401e5, 0x7f0402c6,
            0x7f0402c8, 0x7f0402ca, 0x7f0402cb, 0x7f0402ce,
            0x7f0402cf, 0x7f040435, 0x7f040489, 0x7f0404a4,
            0x7f0404af, 0x7f0404ff, 0x7f040500, 0x7f0405bd
    };
    /**
     * Six entries. The first two, 0x0101000e and 0x01010113, and 0x7f0402e7 at index 3 match the
     * same positions in STYLEABLE_W_2, though the two arrays differ after that.
     */
    public static int[] STYLEABLE_P_2=new int[]{
            0x0101000e, 0x01010113, 0x7f0400a3, 0x7f0402e7,
            0x7f0404a4, 0x7f0404af
    };
    public static int[] STYLEABLE_W_2=new int[]{
            0x0101000e, 0x01010113, 0x7f0400c3, 0x7f0402e7,
            0x7f0404a1, 0x7f0404a4, 0x7f0404af, 0x7f0404d1
    };
    public static int[] STYLEABLE_LOWER_B_3=new int[]{
            0x0101020d, 0x7f04005a, 0x7f0401a0, 0x7f0401a1,
            0x7f0401a2, 0x7f0401a3, 0x7f04042a, 0x7f04047a,
            0x7f040618, 0x7f040619, 0x7f04061a
    };
    public static int[] STYLEABLE_LOWER_L_3=new int[]{
            0x010101b7, 0x010101b8, 0x010101b9, 0x010101ba,
            0x7f0402f0, 0x7f0402fe, 0x7f0402ff, 0x7f040306,
            0x7f040307, 0x7f04030c
    };
    public static int[] STYLEABLE_LOWER_W_3=new int[]{
            0x010101e5, 0x7f0400ab, 0x7f0400c5, 0x7f0400c7,
            0x7f0400c8, 0x7f0400c9, 0x7f0400ca, 0x7f040489,
            0x7f0404a4, 0x7f0404af, 0x7f0404f5, 0x7f0404ff,
            0x7f040500
    };
    public static int[] STYLEABLE_H_3=new int[]{
            0x01010107, 0x7f04009b, 0x7f04009d, 0x7f04009f,
            0x7f0400a0, 0x7f0400a6, 0x7f0400bb, 0x7f0400cc,
            0x7f0401fb, 0x7f040202, 0x7f0405f0
    };
    public static int[] STYLEABLE_S_3=new int[]{
            0x7f0404f6, 0x7f0404f7
    };
    public static int[] STYLEABLE_T_3=new int[]{
            0x7f0401b9, 0x7f0401bb, 0x7f0401bc, 0x7f0401be,
            0x7f04031b
    };
    public static int[] STYLEABLE_Y_3=new int[]{
            0x7f0400a6, 0x7f0405f0
    };
    /**
     * Two entries. The same pair 0x7f0404a4, 0x7f0404af appears side by side inside many longer
     * arrays, at indexes 22 and 23 in STYLEABLE_LOWER_K_0 for example.
     */
    public static int[] STYLEABLE_LOWER_B_4=new int[]{
            0x7f0404a4, 0x7f0404af
    };
    public static int[] STYLEABLE_LOWER_E_4=new int[]{
            0x7f04019e, 0x7f0404fe
    };
    public static int[] STYLEABLE_LOWER_H_4=new int[]{
            0x7f040594, 0x7f040595, 0x7f040596, 0x7f040597,
            0x7f0405d0, 0x7f0405d1, 0x7f0405d2
    };
    public static int[] STYLEABLE_LOWER_I_4=new int[]{
            0x010104b6, 0x01010570, 0x0101057f, 0x7f040269,
            0x7f040369
    };
    public static int[] STYLEABLE_LOWER_O_4=new int[]{
            0x01010034, 0x0101057f, 0x7f040369
    };
    public static int[] STYLEABLE_LOWER_S_4=new int[]{
            0x7f04005a, 0x7f0400ef, 0x7f040310
    };
    public static int[] STYLEABLE_LOWER_W_4=new int[]{
            0x7f04037d, 0x7f04037f, 0x7f040423, 0x7f040509,
            0x7f0405ae
    };
    /**
     * Twelve entries. It ends at index 11 with 0x7f0404a4 and has no 0x7f0404af after it, unlike
     * most arrays that contain 0x7f0404a4.
     */
    public static int[] STYLEABLE_C_4=new int[]{
            0x01010155, 0x01010159, 0x010101a5, 0x7f040207,
            0x7f040208, 0x7f040209, 0x7f04020a, 0x7f04020b,
            0x7f04020e, 0x7f04021c, 0x7f040381, 0x7f0404a4
    };
    public static int[] STYLEABLE_D_4=new int[]{
            0x7f040026, 0x7f04005a, 0x7f0401e5, 0x7f0402c1,
            0x7f0402c2, 0x7f0402c9, 0x7f0402ee, 0x7f0402ef,
            0x7f0402f1, 0x7f0402f4, 0x7f0402f6, 0x7f0402f7,
            0x7f0402fb, 0x7f0402fc, 0x7f0402fd, 0x7f040309,
            0x7f04030a, 0x7f04030b, 0x7f04030c, 0x7f040314,
            0x7f040315, 0x7f040318, 0x7f0403c7, 0x7f0403c9
    };
    public static int[] STYLEABLE_E_4=new int[]{
            0x7f0400fb, 0x7f040171, 0x7f040206, 0x7f04020d,
            0x7f04020f, 0x7f040210, 0x7f0402ad, 0x7f0402ae,
            0x7f0402f9, 0x7f040305, 0x7f0403cb, 0x7f04043b,
            0x7f040440, 0x7f040442, 0x7f040493, 0x7f0404a4,
            0x7f0404af, 0x7f040506
    };
    /**
     * 38 entries, indexes 0 to 37. Four 0x0101 values come first, so the 0x7f04 block starts with
     * 0x7f040085 at index 4.
     */
    public static int[] STYLEABLE_F_4=new int[]{
            0x010100b3, 0x010100d4, 0x010100dd, 0x0101011f,
            0x7f040085, 0x7f0401bb, 0x7f0401bc, 0x7f0401d9,
            0x7f0401e5, 0x7f0401f5, 0x7f0402ad, 0x7f0402ef,
            0x7f0402f2, 0x7f0402f5, 0x7f0402f6, 0x7f0402f7,
            0x7f0402f8, 0x7f0402fd, 0x7f0402fe, 0x7f0402ff,
            0x7f040300, 0x7f040301, 0x7f040302, 0x7f040303,
            0x7f040304, 0x7f040308, 0x7f04030a, 0x7f04030c,
            0x7f04030d, 0x7f0403c9, 0x7f0404a4, 0x7f0404af,
            0x7f0404f0, 0x7f040502, 0x7f040503, 0x7f040504,
            0x7f040505, 0x7f0405c6
    };
    public static int[] STYLEABLE_G_4=new int[]{
            0x7f0403a4
    };
    public static int[] STYLEABLE_I_4=new int[]{
            0x7f0403d0, 0x7f0405f2
    };
    public static int[] STYLEABLE_J_4=new int[]{
            0x7f0402e8
    };
    public static int[] STYLEABLE_K_4=new int[]{
            0x7f04007a
    };
    public static int[] STYLEABLE_M_4=new int[]{
            0x01010034, 0x0101011f, 0x0101014f, 0x01010150,
            0x7f04005a, 0x7f0401a5, 0x7f0401a7, 0x7f0401e5,
            0x7f04026c, 0x7f0402b6, 0x7f040365, 0x7f040366,
            0x7f040423, 0x7f0404ff, 0x7f040500, 0x7f040578,
            0x7f0405ac
    };
    /**
     * 29 entries. Seven 0x0101 values take indexes 0 to 6, and 0x7f0405fb is last at index 28.
     */
    public static int[] STYLEABLE_N_4=new int[]{
            0x01010034, 0x010100da, 0x0101011f, 0x0101014f,
            0x01010150, 0x01010220, 0x01010264, 0x7f04003c,
            0x7f04003d, 0x7f040049, 0x7f040050, 0x7f04005a,
            0x7f0400f1, 0x7f04014f, 0x7f0401a6, 0x7f04029e,
            0x7f0402ad, 0x7f0402b6, 0x7f0402d0, 0x7f04031c,
            0x7f040476, 0x7f040477, 0x7f040494, 0x7f040495,
            0x7f040496, 0x7f040507, 0x7f040511, 0x7f0405ef,
            0x7f0405fb
    };
    /**
     * Ten entries with one gap in the values: indexes 0 to 4 hold 0x7f04017e to 0x7f040182, and
     * index 5 holds 0x7f040184, not 0x7f040183.
     */
    public static int[] STYLEABLE_O_4=new int[]{
            0x7f04017e, 0x7f04017f, 0x7f040180, 0x7f040181,
            0x7f040182, 0x7f040184, 0x7f040185, 0x7f040186,
            0x7f040187, 0x7f040188
    };
    public static int[] STYLEABLE_Z_4=new int[]{
            0x7f040172, 0x7f040173, 0x7f040174, 0x7f040175,
            0x7f040176, 0x7f040177, 0x7f040178, 0x7f0404a4,
            0x7f0404af, 0x7f0404ff, 0x7f040500
    };
    public static int[] STYLEABLE_LOWER_A_5=new int[]{
            0x0101011f, 0x01010120, 0x01010440, 0x7f04005a,
            0x7f040074, 0x7f04017d, 0x7f0404a4, 0x7f0404af
    };
    /**
     * 41 entries, indexes 0 to 40. Six 0x0101 values come first, then 0x7f0400bc at index 6.
     */
    public static int[] STYLEABLE_LOWER_G_5=new int[]{
            0x0101000e, 0x01010024, 0x010100c4, 0x01010146,
            0x010102de, 0x010102df, 0x7f0400bc, 0x7f0402ab,
            0x7f0402ac, 0x7f040313, 0x7f040316, 0x7f0403d1,
            0x7f040591, 0x7f040592, 0x7f040593, 0x7f040598,
            0x7f040599, 0x7f04059a, 0x7f04059e, 0x7f04059f,
            0x7f0405a0, 0x7f0405a1, 0x7f0405a2, 0x7f0405a6,
            0x7f0405a7, 0x7f0405a8, 0x7f0405a9, 0x7f0405cb,
            0x7f0405cc, 0x7f0405cd, 0x7f0405cf, 0x7f0405d3,
            0x7f0405d4, 0x7f0405d5, 0x7f0405d6, 0x7f0405d7,
            0x7f0405d8, 0x7f0405d9, 0x7f0405da, 0x7f0405dc,
            0x7f0405de
    };
    public static int[] STYLEABLE_LOWER_H_5=new int[]{
            0x7f0404d4, 0x7f0404d5, 0x7f0404d6
    };
    public static int[] STYLEABLE_LOWER_I_5=new int[]{
            0x0101011f, 0x7f040024, 0x7f04003f, 0x7f040057,
            0x7f04005a, 0x7f04005b, 0x7f0401e5, 0x7f0403be,
            0x7f0404a4, 0x7f0404af
    };
    public static int[] STYLEABLE_LOWER_T_5=new int[]{
            0x7f040609
    };
    public static int[] STYLEABLE_LOWER_V_5=new int[]{
            0x7f0405f0
    };
    public static int[] STYLEABLE_LOWER_W_5=new int[]{
            0x01010002, 0x010100f2, 0x0101014f
    };
    /**
     * 27 entries. 0x7f04051d to 0x7f040532 fill indexes 0 to 21, 0x7f040534 and 0x7f040535 take 22
     * and 23, and 0x7f040537 to 0x7f040539 take 24 to 26. Gaps in the values leave no gaps in the
     * indexes.
     */
    public static int[] STYLEABLE_A_5=new int[]{
            0x7f04051d, 0x7f04051e, 0x7f04051f, 0x7f040520,
            0x7f040521, 0x7f040522, 0x7f040523, 0x7f040524,
            0x7f040525, 0x7f040526, 0x7f040527, 0x7f040528,
            0x7f040529, 0x7f04052a, 0x7f04052b, 0x7f04052c,
            0x7f04052d, 0x7f04052e, 0x7f04052f, 0x7f040530,
            0x7f040531, 0x7f040532, 0x7f040534, 0x7f040535,
            0x7f040537, 0x7f040538, 0x7f040539
    };
    public static int[] STYLEABLE_C_6=new int[]{
            0x7f040580
    };
    /**
     * The longest array, with 75 entries, so its last valid index is 74 (0x7f040510). That equals
     * the largest int field in the class. Seven 0x0101 values occupy indexes 0 to 6.
     */
    public static int[] STYLEABLE_E_6=new int[]{
            0x0101000e, 0x0101009a, 0x0101011f, 0x0101013f,
            0x01010150, 0x01010157, 0x0101015a, 0x7f04008a,
            0x7f04008b, 0x7f04008c, 0x7f04008d, 0x7f04008e,
            0x7f04008f, 0x7f040090, 0x7f040091, 0x7f040092,
            0x7f040093, 0x7f040094, 0x7f040189, 0x7f04018a,
            0x7f04018b, 0x7f04018c, 0x7f04018d, 0x7f04018e,
            0x7f040191, 0x7f040192, 0x7f0401ed, 0x7f0401ee,
            0x7f0401ef, 0x7f0401f0, 0x7f0401f1, 0x7f0401f2,
            0x7f0401f3, 0x7f0401f4, 0x7f0401fc, 0x7f0401fd,
            0x7f0401fe, 0x7f0401ff, 0x7f040200, 0x7f040201,
            0x7f040203, 0x7f040204, 0x7f04020c, 0x7f0402b0,
            0x7f0402b1, 0x7f0402b2, 0x7f0402b3, 0x7f0402b9,
            0x7f0402ba, 0x7f0402bb, 0x7f0402bc, 0x7f0402bd,
            0x7f040446, 0x7f040447, 0x7f040448, 0x7f040449,
            0x7f04044a, 0x7f040455, 0x7f040456, 0x7f040457,
            0x7f04046a, 0x7f04046b, 0x7f04046c, 0x7f0404a4,
            0x7f0404af, 0x7f0404e9, 0x7f0404ea, 0x7f0404eb,
            0x7f0404ec, 0x7f0404ed, 0x7f0404ee, 0x7f0404ef,
            0x7f04050e, 0x7f04050f, 0x7f040510
    };
    /**
     * Three entries. 0x01010034 at index 0 is also the first entry of STYLEABLE_L_0,
     * STYLEABLE_M_4, STYLEABLE_N_4, STYLEABLE_LOWER_O_4 and STYLEABLE_E_7.
     */
    public static int[] STYLEABLE_A_7=new int[]{
            0x01010034, 0x7f0401f6, 0x7f0401f7
    };
    /**
     * Nine entries. Seven 0x0101 values fill indexes 0 to 6, followed by 0x7f04005a at 7 and
     * 0x7f0404c1 at 8.
     */
    public static int[] STYLEABLE_E_7=new int[]{
            0x01010034, 0x01010098, 0x010100d5, 0x010100f6,
            0x0101013f, 0x01010140, 0x0101014f, 0x7f04005a,
            0x7f0404c1
    };
}
