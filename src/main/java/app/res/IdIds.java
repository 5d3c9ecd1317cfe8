/*
 * Supplies identifiers as public static int fields: fifty-six literals, id0 to id55, plus two
 * copied from Material's R class. Callers read the fields directly. Since none is final, each read
 * returns the current value, and an assignment anywhere is seen by every later reader. The
 * literals are fixed in this class. The two Snackbar fields take whatever Material's R class holds
 * when IdIds is first initialized.
 */
package app.res;

public abstract class IdIds {
    /**
     * id0 to id25 ascend, and id26 then drops far below them.
     */
    public static int id0 = 0x7f090199;
    public static int id1 = 0x7f09019a;
    public static int id2 = 0x7f0901a7;
    public static int id3 = 0x7f0901a9;
    public static int id4 = 0x7f0901aa;
    public static int id5 = 0x7f0901ab;
    public static int id6 = 0x7f0901ac;
    public static int id7 = 0x7f0901b1;
    public static int id8 = 0x7f0901b2;
    public static int id9 = 0x7f0901b3;
    public static int id10 = 0x7f0901b4;
    public static int id11 = 0x7f0901b5;
    public static int id12 = 0x7f0901b8;
    public static int id13 = 0x7f0901b9;
    public static int id14 = 0x7f0901bf;
    public static int id15 = 0x7f0901c1;
    public static int id16 = 0x7f0901c5;
    public static int id17 = 0x7f09026f;
    public static int id18 = 0x7f09027b;
    public static int id19 = 0x7f09027c;
    public static int id20 = 0x7f0902c8;
    public static int id21 = 0x7f0902c9;
    public static int id22 = 0x7f0902cb;
    public static int id23 = 0x7f0902cc;
    public static int id24 = 0x7f0902cd;
    public static int id25 = 0x7f0902ce;
    /**
     * From id26 to id33 the fields alternate between two ascending runs, low values on even
     * numbers and high values on odd. Field number therefore gives no single value order.
     */
    public static int id26 = 0x7f090088;
    public static int id27 = 0x7f0902cf;
    public static int id28 = 0x7f090095;
    public static int id29 = 0x7f0902d0;
    public static int id30 = 0x7f090097;
    public static int id31 = 0x7f0902de;
    public static int id32 = 0x7f0900a9;
    public static int id33 = 0x7f0902f5;
    /**
     * From id34 the values ascend again through id55, which sits one below id0.
     */
    public static int id34 = 0x7f0900b2;
    public static int id35 = 0x7f0900c8;
    public static int id36 = 0x7f0900ca;
    public static int id37 = 0x7f0900cb;
    public static int id38 = 0x7f090117;
    public static int id39 = 0x7f09012c;
    public static int id40 = 0x7f09014b;
    public static int id41 = 0x7f090189;
    public static int id42 = 0x7f09018a;
    public static int id43 = 0x7f09018b;
    public static int id44 = 0x7f09018c;
    public static int id45 = 0x7f09018d;
    public static int id46 = 0x7f09018e;
    public static int id47 = 0x7f09018f;
    public static int id48 = 0x7f090190;
    public static int id49 = 0x7f090191;
    public static int id50 = 0x7f090192;
    public static int id51 = 0x7f090193;
    public static int id52 = 0x7f090194;
    public static int id53 = 0x7f090195;
    public static int id54 = 0x7f090197;
    public static int id55 = 0x7f090198;

    // The text and action views inside Material's Snackbar layout.
    public static int snackbarText = com.google.android.material.R.id.snackbar_text;
    /**
     * Like snackbarText, this copies the library's int once at class initialization. Reassigning
     * it here leaves Material's own R field unchanged.
     */
    public static int snackbarAction = com.google.android.material.R.id.snackbar_action;
}
