package app;

/**
 * Int identifiers grouped by letter. Every field is public, static and not final, so an assignment
 * anywhere changes the value every later reader sees. Changing a number here does not change any
 * resource, only which id later lookups pass.
 */
public abstract class StringIds {
    /**
     * Each name is a separate static field, not an array slot. Code must look them up by name, and
     * adding a letter or suffix needs a new field.
     */
    public static int A = 2131886248;
    public static int A0 = 2131886462;
    public static int A1 = 2131886847;
    public static int B = 2131886249;
    public static int B0 = 2131886531;
    public static int B1 = 2131886848;
    public static int C = 2131886270;
    public static int C0 = 2131886532;
    public static int C1 = 2131886849;
    public static int D = 2131886271;
    public static int D0 = 2131886533;
    public static int D1 = 2131886853;
    public static int E = 2131886272;
    public static int E0 = 2131886540;
    public static int E1 = 2131886854;
    public static int F = 2131886274;
    public static int F0 = 2131886542;
    public static int F1 = 2131886855;
    public static int G = 2131886277;
    public static int G0 = 2131886543;
    public static int G1 = 2131886856;
    public static int H = 2131886278;
    public static int H0 = 2131886545;
    public static int H1 = 2131886859;
    public static int I = 2131886285;
    public static int I0 = 2131886546;
    public static int I1 = 2131886864;
    public static int J = 2131886287;
    public static int J0 = 2131886556;
    public static int J1 = 2131886867;
    public static int K = 2131886288;
    public static int K0 = 2131886558;
    public static int K1 = 2131886868;
    public static int L = 2131886289;
    public static int L0 = 2131886559;
    public static int L1 = 2131886874;
    public static int M = 2131886292;
    public static int M0 = 2131886570;
    public static int M1 = 2131886876;
    public static int N = 2131886293;
    public static int N0 = 2131886572;
    public static int N1 = 2131886878;
    public static int O = 2131886294;
    public static int O0 = 2131886573;
    public static int O1 = 2131886879;
    public static int P = 2131886295;
    public static int P0 = 2131886574;
    public static int P1 = 2131886881;
    public static int Q = 2131886296;
    public static int Q0 = 2131886585;
    public static int Q1 = 2131886883;
    public static int R = 2131886299;
    /**
     * BaseActivity.onCreate reads this as a string resource and parses it as an int, falling back
     * to 0. It is used only as the default when the "las_biblias" preference is absent. A
     * resulting 1 allows the background refresh when connected and past the next refresh time.
     */
    public static int R0 = 2131886586;
    public static int R1 = 2131886884;
    public static int S = 2131886302;
    public static int S0 = 2131886587;
    public static int S1 = 2131886886;
    public static int T = 2131886303;
    public static int T0 = 2131886588;
    public static int T1 = 2131886889;
    public static int U = 2131886304;
    public static int U0 = 2131886589;
    public static int U1 = 2131886890;
    public static int V = 2131886305;
    public static int V0 = 2131886597;
    public static int V1 = 2131886891;
    public static int W = 2131886308;
    public static int W0 = 2131886599;
    public static int W1 = 2131886893;
    public static int X = 2131886309;
    public static int X0 = 2131886601;
    public static int X1 = 2131886894;
    public static int Y = 2131886310;
    public static int Y0 = 2131886602;
    public static int Y1 = 2131886898;
    public static int Z = 2131886319;
    public static int Z0 = 2131886606;
    public static int Z1 = 2131886899;
    /**
     * Lower-case names also run to a 2 suffix for a and b only; other letters stop at 1.
     */
    public static int a = 2131886081;
    public static int a0 = 2131886321;
    public static int a1 = 2131886610;
    public static int a2 = 2131886901;
    public static int b = 2131886082;
    public static int b0 = 2131886325;
    public static int b1 = 2131886617;
    public static int b2 = 2131886902;
    public static int c = 2131886111;
    public static int c0 = 2131886326;
    public static int c1 = 2131886618;
    public static int d = 2131886112;
    public static int d0 = 2131886330;
    public static int d1 = 2131886619;
    public static int e = 2131886115;
    public static int e0 = 2131886331;
    public static int e1 = 2131886621;
    public static int f = 2131886120;
    public static int f0 = 2131886334;
    public static int f1 = 2131886628;
    public static int g = 2131886122;
    public static int g0 = 2131886336;
    public static int g1 = 2131886629;
    public static int h = 2131886129;
    public static int h0 = 2131886338;
    public static int h1 = 2131886632;
    public static int i = 2131886130;
    public static int i0 = 2131886339;
    public static int i1 = 2131886633;
    public static int j = 2131886137;
    public static int j0 = 2131886341;
    public static int j1 = 2131886634;
    public static int k = 2131886138;
    public static int k0 = 2131886342;
    public static int k1 = 2131886635;
    public static int l = 2131886147;
    public static int l0 = 2131886346;
    public static int l1 = 2131886644;
    public static int m = 2131886203;
    public static int m0 = 2131886347;
    public static int m1 = 2131886646;
    public static int n = 2131886206;
    public static int n0 = 2131886348;
    public static int n1 = 2131886651;
    public static int o = 2131886207;
    public static int o0 = 2131886350;
    public static int o1 = 2131886654;
    public static int p = 2131886212;
    public static int p0 = 2131886351;
    public static int p1 = 2131886657;
    public static int q = 2131886213;
    public static int q0 = 2131886352;
    public static int q1 = 2131886658;
    public static int r = 2131886214;
    public static int r0 = 2131886353;
    public static int r1 = 2131886660;
    public static int s = 2131886223;
    public static int s0 = 2131886430;
    public static int s1 = 2131886667;
    public static int t = 2131886225;
    public static int t0 = 2131886453;
    public static int t1 = 2131886669;
    public static int u = 2131886228;
    public static int u0 = 2131886454;
    public static int u1 = 2131886670;
    public static int v = 2131886233;
    public static int v0 = 2131886455;
    public static int v1 = 2131886672;
    public static int w = 2131886234;
    public static int w0 = 2131886456;
    public static int w1 = 2131886674;
    public static int x = 2131886244;
    public static int x0 = 2131886458;
    public static int x1 = 2131886677;
    public static int y = 2131886246;
    public static int y0 = 2131886460;
    public static int y1 = 2131886681;
    public static int z = 2131886247;
    public static int z0 = 2131886461;
    public static int z1 = 2131886846;
}
