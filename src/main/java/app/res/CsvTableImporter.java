/*
 * Holds static lookup data only: int arrays of attribute reference values, and int constants that
 * each give a position inside one of those arrays, with no methods and no instance state. The
 * class is abstract and every member is static, so it cannot be instantiated directly and is read
 * only through its fields. Each index constant is a compile-time constant set from a literal, so
 * code compiled against it keeps its own copy of the value and sees a change only after it is
 * recompiled, whereas array contents are read at run time. A position means something only for the
 * array it was counted in, and adding, removing or reordering array entries moves every later
 * entry away from the constants that named it.
 */
package app.res;

/**
 * Attribute reference arrays of the declared styleables and the indices of their attributes.
 */
public abstract class CsvTableImporter {

    /**
     * The plain uppercase names do not follow the alphabet from A: H and J are both 0, K is 1, L
     * is 3, the run climbs by one to Z = 17, and A to E then carry on as 18 to 22. Alphabetical
     * order of these names is therefore no guide to the position each one selects.
     */
    public static final int attrIndex_A = 18;
    /**
     * Zero selects the first entry of whichever array it is applied to. Many constants in this
     * class hold 0 or other small values, so two constants with equal values need not name the
     * same attribute, and neither can stand in for the other without checking the array each one
     * is counted against.
     */
    public static final int attrIndex_A0 = 0;
    public static final int attrIndex_A1 = 4;
    public static final int attrIndex_A2 = 2;
    /**
     * A3 holds 4, the same value as A1 and C2 among others. The suffix digit does not fix the
     * value, so each constant's literal has to be read as written rather than inferred from its
     * neighbours.
     */
    public static final int attrIndex_A3 = 4;
    /**
     * A4 through Z4 climb from 0 to 25 with no gap or repeat, one step per letter. Each such
     * name's value is therefore its letter's place in the alphabet counted from zero: M is the
     * thirteenth letter, so M4 holds 12. Z4 = 25 needs an array of at least 26 entries.
     */
    public static final int attrIndex_A4 = 0;
    /**
     * A position of 52 exists only in an array of at least 53 entries, and among the arrays
     * declared below only styleable_z4, with 75 entries, is that long. The same goes for every
     * index of 42 or more in this class, because the next longest array, styleable_I, has 42
     * entries and so accepts only 0 to 41.
     */
    public static final int attrIndex_A5 = 52;
    public static final int attrIndex_B = 19;
    public static final int attrIndex_B0 = 1;
    public static final int attrIndex_B1 = 5;
    public static final int attrIndex_B2 = 3;
    public static final int attrIndex_B4 = 1;
    public static final int attrIndex_B5 = 53;
    public static final int attrIndex_C = 20;
    public static final int attrIndex_C1 = 6;
    public static final int attrIndex_C2 = 4;
    public static final int attrIndex_C4 = 2;
    public static final int attrIndex_C5 = 54;
    public static final int attrIndex_D = 21;
    public static final int attrIndex_D0 = 0;
    public static final int attrIndex_D2 = 5;
    public static final int attrIndex_D4 = 3;
    public static final int attrIndex_D5 = 55;
    public static final int attrIndex_E = 22;
    public static final int attrIndex_E0 = 1;
    /**
     * From E1 = 0 the names ending in 1 climb one per letter to X1 = 19, while A1 to C1 hold 4 to
     * 6. As a result A1 and I1 share 4, B1 and J1 share 5, and C1 and K1 share 6.
     */
    public static final int attrIndex_E1 = 0;
    public static final int attrIndex_E2 = 6;
    public static final int attrIndex_E4 = 4;
    public static final int attrIndex_E5 = 56;
    /**
     * E = 22 is followed by F = 24, and no plain uppercase name holds 23. That skip is part of the
     * values, so lowering F to 23 to make the run look continuous would make it select a different
     * entry of any array it indexes.
     */
    public static final int attrIndex_F = 24;
    public static final int attrIndex_F0 = 2;
    public static final int attrIndex_F1 = 1;
    public static final int attrIndex_F2 = 7;
    public static final int attrIndex_F4 = 5;
    public static final int attrIndex_F5 = 57;
    public static final int attrIndex_G1 = 2;
    public static final int attrIndex_G2 = 8;
    /**
     * G3 and K3 stand alone at 0. O3 through X3 form the longest run among the names ending in 3,
     * climbing from 0 to 9, while the lowercase ones form short runs that each restart at 0.
     */
    public static final int attrIndex_G3 = 0;
    public static final int attrIndex_G4 = 6;
    public static final int attrIndex_G5 = 58;
    /**
     * One attribute reference can sit at different positions in different arrays. For example,
     * 2130969705 is entry 22 of styleableEighth, entry 0 of styleable_d3 and entry 63 of
     * styleable_z4, so a position worked out for one array cannot be reused for another.
     */
    public static final int attrIndex_H = 0;
    public static final int attrIndex_H1 = 3;
    public static final int attrIndex_H2 = 9;
    public static final int attrIndex_H4 = 7;
    public static final int attrIndex_H5 = 59;
    public static final int attrIndex_I1 = 4;
    public static final int attrIndex_I4 = 8;
    public static final int attrIndex_I5 = 60;
    public static final int attrIndex_J = 0;
    public static final int attrIndex_J1 = 5;
    public static final int attrIndex_J4 = 9;
    public static final int attrIndex_J5 = 61;
    /**
     * styleable_d1 has a single entry, so only index 0 is valid for it. Applying K = 1, or any
     * other nonzero constant, to that array throws ArrayIndexOutOfBoundsException.
     */
    public static final int attrIndex_K = 1;
    public static final int attrIndex_K1 = 6;
    public static final int attrIndex_K2 = 0;
    public static final int attrIndex_K3 = 0;
    public static final int attrIndex_K4 = 10;
    public static final int attrIndex_K5 = 62;
    /**
     * After K = 1 the next plain uppercase name is L = 3, and none holds 2. Shifting any value in
     * this run changes which entry every later name reaches only if the others are moved with it.
     */
    public static final int attrIndex_L = 3;
    public static final int attrIndex_L0 = 0;
    public static final int attrIndex_L1 = 7;
    public static final int attrIndex_L2 = 1;
    public static final int attrIndex_L4 = 11;
    /**
     * K5 = 62 is followed by L5 = 65, so no constant here holds 63 or 64. In styleable_z4 those
     * two positions hold 2130969705 and 2130969716. These are the same two values that make up the
     * whole of styleable_d3, and they also appear at varying positions in many other arrays.
     */
    public static final int attrIndex_L5 = 65;
    public static final int attrIndex_M = 4;
    public static final int attrIndex_M0 = 1;
    public static final int attrIndex_M1 = 8;
    public static final int attrIndex_M2 = 2;
    public static final int attrIndex_M4 = 12;
    public static final int attrIndex_M5 = 66;
    public static final int attrIndex_N = 5;
    public static final int attrIndex_N1 = 9;
    public static final int attrIndex_N2 = 3;
    public static final int attrIndex_N4 = 13;
    public static final int attrIndex_N5 = 67;
    public static final int attrIndex_O = 6;
    /**
     * Names ending in 0 restart at 0 several times: A0 and B0 cover 0 and 1, D0 to F0 cover 0 to
     * 2, L0 and M0 cover 0 and 1, and from here O0 climbs by one per letter through Z0 = 11.
     */
    public static final int attrIndex_O0 = 0;
    public static final int attrIndex_O1 = 10;
    public static final int attrIndex_O2 = 4;
    public static final int attrIndex_O3 = 0;
    public static final int attrIndex_O4 = 14;
    public static final int attrIndex_O5 = 68;
    public static final int attrIndex_P = 7;
    public static final int attrIndex_P0 = 1;
    public static final int attrIndex_P1 = 11;
    /**
     * O2 = 4 is followed by P2 = 6, and the run continues to T2 = 10. No name from K2 to T2 holds
     * 5, although h2 and s2 do.
     */
    public static final int attrIndex_P2 = 6;
    public static final int attrIndex_P3 = 1;
    public static final int attrIndex_P4 = 15;
    public static final int attrIndex_P5 = 69;
    public static final int attrIndex_Q = 8;
    public static final int attrIndex_Q0 = 2;
    public static final int attrIndex_Q1 = 12;
    public static final int attrIndex_Q2 = 7;
    public static final int attrIndex_Q3 = 2;
    public static final int attrIndex_Q4 = 16;
    public static final int attrIndex_Q5 = 70;
    public static final int attrIndex_R = 9;
    public static final int attrIndex_R0 = 3;
    public static final int attrIndex_R1 = 13;
    public static final int attrIndex_R2 = 8;
    public static final int attrIndex_R3 = 3;
    public static final int attrIndex_R4 = 17;
    public static final int attrIndex_R5 = 71;
    /**
     * From L to Z the plain uppercase names hold exactly the same values as their lowercase
     * counterparts, 3 through 17. Below L they differ: K is 1 where k is 2, and J is 0 where j is
     * 1.
     */
    public static final int attrIndex_S = 10;
    public static final int attrIndex_S0 = 4;
    public static final int attrIndex_S1 = 14;
    public static final int attrIndex_S2 = 9;
    public static final int attrIndex_S3 = 4;
    public static final int attrIndex_S4 = 18;
    public static final int attrIndex_S5 = 72;
    public static final int attrIndex_T = 11;
    public static final int attrIndex_T0 = 5;
    public static final int attrIndex_T1 = 15;
    public static final int attrIndex_T2 = 10;
    public static final int attrIndex_T3 = 5;
    public static final int attrIndex_T4 = 19;
    public static final int attrIndex_T5 = 73;
    public static final int attrIndex_U = 12;
    public static final int attrIndex_U0 = 6;
    public static final int attrIndex_U1 = 16;
    public static final int attrIndex_U3 = 6;
    public static final int attrIndex_U4 = 20;
    public static final int attrIndex_U5 = 74;
    public static final int attrIndex_V = 13;
    public static final int attrIndex_V0 = 7;
    public static final int attrIndex_V1 = 17;
    public static final int attrIndex_V3 = 7;
    public static final int attrIndex_V4 = 21;
    public static final int attrIndex_W = 14;
    public static final int attrIndex_W0 = 8;
    public static final int attrIndex_W1 = 18;
    public static final int attrIndex_W2 = 0;
    public static final int attrIndex_W3 = 8;
    public static final int attrIndex_W4 = 22;
    /**
     * W5, X5 and Y5 hold 0, 1 and 2, far below the 26 to 74 span of the other names ending in 5.
     * They therefore never select the same positions as those names.
     */
    public static final int attrIndex_W5 = 0;
    public static final int attrIndex_X = 15;
    public static final int attrIndex_X0 = 9;
    public static final int attrIndex_X1 = 19;
    public static final int attrIndex_X2 = 1;
    public static final int attrIndex_X3 = 9;
    public static final int attrIndex_X4 = 23;
    public static final int attrIndex_X5 = 1;
    public static final int attrIndex_Y = 16;
    public static final int attrIndex_Y0 = 10;
    /**
     * X1 = 19 is followed by Y1 = 21 and Z1 = 22, and no name ending in 1 holds 20.
     */
    public static final int attrIndex_Y1 = 21;
    public static final int attrIndex_Y2 = 2;
    public static final int attrIndex_Y4 = 24;
    public static final int attrIndex_Y5 = 2;
    public static final int attrIndex_Z = 17;
    public static final int attrIndex_Z0 = 11;
    public static final int attrIndex_Z1 = 22;
    public static final int attrIndex_Z2 = 3;
    public static final int attrIndex_Z4 = 25;
    /**
     * After Z0 = 11 the next value among the names ending in 0 is a0 = 18, and none of them holds
     * 12 to 17. From here the lowercase ones step up by one per letter.
     */
    public static final int attrIndex_a0 = 18;
    /**
     * a1 holds 12, the same as Q1, and b1 and c1 hold 15 and 16, the same as T1 and U1. A
     * lowercase and an uppercase name ending in 1 can therefore reach the same position of any
     * array they are both applied to.
     */
    public static final int attrIndex_a1 = 12;
    /**
     * a2 holds 23, well above the 0 to 10 of every other name ending in 2. It needs an array of at
     * least 24 entries.
     */
    public static final int attrIndex_a2 = 23;
    /**
     * The lowercase names ending in 4 start at a4 = 2 rather than 0 and rise to e4 = 6. i4 to r4
     * then restart at 0 and reach 9, and t4 and y4 are lone zeros.
     */
    public static final int attrIndex_a4 = 2;
    /**
     * From a5 = 26 the names ending in 5 step up by one through z5 = 51 and carry straight on into
     * A5 = 52, so lowercase letters come before uppercase in this sequence. For example, k is the
     * eleventh letter, so k5 holds 26 + 10 = 36.
     */
    public static final int attrIndex_a5 = 26;
    public static final int attrIndex_b0 = 19;
    public static final int attrIndex_b1 = 15;
    public static final int attrIndex_b3 = 0;
    public static final int attrIndex_b4 = 3;
    public static final int attrIndex_b5 = 27;
    public static final int attrIndex_c0 = 20;
    public static final int attrIndex_c1 = 16;
    public static final int attrIndex_c2 = 0;
    public static final int attrIndex_c3 = 1;
    public static final int attrIndex_c4 = 4;
    public static final int attrIndex_c5 = 28;
    public static final int attrIndex_d0 = 21;
    public static final int attrIndex_d2 = 1;
    public static final int attrIndex_d4 = 5;
    public static final int attrIndex_d5 = 29;
    public static final int attrIndex_e0 = 22;
    public static final int attrIndex_e1 = 0;
    public static final int attrIndex_e2 = 2;
    public static final int attrIndex_e3 = 0;
    public static final int attrIndex_e4 = 6;
    public static final int attrIndex_e5 = 30;
    public static final int attrIndex_f0 = 23;
    public static final int attrIndex_f2 = 3;
    public static final int attrIndex_f3 = 1;
    public static final int attrIndex_f5 = 31;
    public static final int attrIndex_g0 = 24;
    public static final int attrIndex_g2 = 4;
    public static final int attrIndex_g5 = 32;
    public static final int attrIndex_h0 = 25;
    public static final int attrIndex_h2 = 5;
    public static final int attrIndex_h3 = 0;
    public static final int attrIndex_h5 = 33;
    /**
     * The single lowercase names run without a gap from i = 0 to z = 17, one step per letter. Each
     * value therefore equals the letter's distance from i: q lies eight letters after i and holds
     * 8.
     */
    public static final int attrIndex_i = 0;
    public static final int attrIndex_i0 = 26;
    public static final int attrIndex_i1 = 0;
    public static final int attrIndex_i3 = 1;
    public static final int attrIndex_i4 = 0;
    public static final int attrIndex_i5 = 34;
    public static final int attrIndex_j = 1;
    public static final int attrIndex_j0 = 27;
    public static final int attrIndex_j1 = 1;
    /**
     * j2 = 0, k2 = 2, l2 = 4 and m2 = 7 step unevenly and skip 1, 3, 5 and 6 between them, unlike
     * the one-step runs c2 to h2 and o2 to s2.
     */
    public static final int attrIndex_j2 = 0;
    public static final int attrIndex_j4 = 1;
    public static final int attrIndex_j5 = 35;
    public static final int attrIndex_k = 2;
    public static final int attrIndex_k0 = 28;
    public static final int attrIndex_k1 = 2;
    public static final int attrIndex_k2 = 2;
    public static final int attrIndex_k4 = 2;
    public static final int attrIndex_k5 = 36;
    public static final int attrIndex_l = 3;
    public static final int attrIndex_l0 = 29;
    public static final int attrIndex_l2 = 4;
    public static final int attrIndex_l3 = 0;
    public static final int attrIndex_l4 = 3;
    public static final int attrIndex_l5 = 37;
    public static final int attrIndex_m = 4;
    public static final int attrIndex_m0 = 30;
    public static final int attrIndex_m2 = 7;
    public static final int attrIndex_m3 = 1;
    public static final int attrIndex_m4 = 4;
    public static final int attrIndex_m5 = 38;
    public static final int attrIndex_n = 5;
    public static final int attrIndex_n0 = 31;
    public static final int attrIndex_n3 = 2;
    public static final int attrIndex_n4 = 5;
    public static final int attrIndex_n5 = 39;
    public static final int attrIndex_o = 6;
    public static final int attrIndex_o0 = 32;
    public static final int attrIndex_o2 = 1;
    public static final int attrIndex_o3 = 3;
    public static final int attrIndex_o4 = 6;
    public static final int attrIndex_o5 = 40;
    public static final int attrIndex_p = 7;
    public static final int attrIndex_p0 = 33;
    /**
     * p1 through t1 restart at 0 and rise to 4. Like i1 to k1 and w1 to z1, they form a short run
     * beginning at 0 among the lowercase names ending in 1.
     */
    public static final int attrIndex_p1 = 0;
    public static final int attrIndex_p2 = 2;
    public static final int attrIndex_p3 = 4;
    public static final int attrIndex_p4 = 7;
    public static final int attrIndex_p5 = 41;
    public static final int attrIndex_q = 8;
    public static final int attrIndex_q0 = 34;
    public static final int attrIndex_q1 = 1;
    public static final int attrIndex_q2 = 3;
    public static final int attrIndex_q4 = 8;
    public static final int attrIndex_q5 = 42;
    public static final int attrIndex_r = 9;
    public static final int attrIndex_r0 = 35;
    public static final int attrIndex_r1 = 2;
    public static final int attrIndex_r2 = 4;
    public static final int attrIndex_r3 = 0;
    public static final int attrIndex_r4 = 9;
    public static final int attrIndex_r5 = 43;
    public static final int attrIndex_s = 10;
    public static final int attrIndex_s0 = 36;
    public static final int attrIndex_s1 = 3;
    public static final int attrIndex_s2 = 5;
    public static final int attrIndex_s3 = 1;
    public static final int attrIndex_s5 = 44;
    public static final int attrIndex_t = 11;
    public static final int attrIndex_t0 = 37;
    public static final int attrIndex_t1 = 4;
    /**
     * s2 = 5 is followed by t2 = 7, so in the o2 to w2 run, which starts at 1 and ends at 10, no
     * name holds 6.
     */
    public static final int attrIndex_t2 = 7;
    public static final int attrIndex_t3 = 2;
    public static final int attrIndex_t4 = 0;
    public static final int attrIndex_t5 = 45;
    public static final int attrIndex_u = 12;
    /**
     * t0 = 37 is followed by u0 = 39, so no name ending in 0 holds 38. v0 and w0 then continue as
     * 40 and 41.
     */
    public static final int attrIndex_u0 = 39;
    public static final int attrIndex_u2 = 8;
    public static final int attrIndex_u5 = 46;
    public static final int attrIndex_v = 13;
    public static final int attrIndex_v0 = 40;
    public static final int attrIndex_v2 = 9;
    public static final int attrIndex_v5 = 47;
    public static final int attrIndex_w = 14;
    public static final int attrIndex_w0 = 41;
    /**
     * w1 to z1 run 0 to 3, and so do w3 to z3 and W2 to Z2. Matching values across different
     * suffixes say nothing about whether the same attribute is reached.
     */
    public static final int attrIndex_w1 = 0;
    public static final int attrIndex_w2 = 10;
    public static final int attrIndex_w3 = 0;
    public static final int attrIndex_w5 = 48;
    public static final int attrIndex_x = 15;
    public static final int attrIndex_x1 = 1;
    public static final int attrIndex_x3 = 1;
    public static final int attrIndex_x5 = 49;
    public static final int attrIndex_y = 16;
    public static final int attrIndex_y1 = 2;
    public static final int attrIndex_y2 = 0;
    public static final int attrIndex_y3 = 2;
    public static final int attrIndex_y4 = 0;
    public static final int attrIndex_y5 = 50;
    public static final int attrIndex_z = 17;
    public static final int attrIndex_z1 = 3;
    public static final int attrIndex_z2 = 1;
    public static final int attrIndex_z3 = 3;
    /**
     * Inserting one entry at position 30 of a 75-entry array moves the old entries 30 to 74 up to
     * 31 to 75. A constant holding 30 would then select the new entry, and every constant holding
     * 31 or more would select the entry that used to sit just before its target. Constants under
     * 30 would be unaffected.
     */
    public static final int attrIndex_z5 = 51;

    // attr references
    public static final int[] styleableFirst = {
            16842964, 16843919, 16844096, 2130969054, 2130969083, 2130969396, 2130969397, 2130969398, 2130969795
    };

    // attr references
    public static final int[] styleableSecond = {
            2130969786, 2130969787, 2130969791, 2130969792
    };

    // attr references
    public static final int[] styleableThird = {
            2130969392, 2130969393, 2130969394
    };

    // attr references
    public static final int[] styleableFourth = {
            2130968646, 2130968658, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674,
            2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683,
            2130968684, 2130968685, 2130968686, 2130969233, 2130969234, 2130969316, 2130969494, 2130969498,
            2130969582, 2130969584, 2130970050, 2130970051
    };

    // attr references
    public static final int[] styleableFifth = {
            16843065, 2130969218, 2130969258, 2130969261, 2130969266, 2130969508, 2130969729, 2130969731,
            2130970001, 2130970004, 2130970021, 2130970066, 2130970072, 2130970074, 2130970075, 2130970076
    };

    // attr references
    public static final int[] styleableSixth = {
            2130968625, 2130968666, 2130969054, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121,
            2130969122, 2130969123, 2130969222, 2130969504, 2130969575, 2130969598, 2130969600, 2130969601,
            2130969674
    };

    // attr references
    public static final int[] styleableSeventh = {
            16843072, 2130968921, 2130969279, 2130969705, 2130969716
    };

    // attr references
    public static final int[] styleableEighth = {
            16843039, 16843040, 16843840, 2130968666, 2130968693, 2130968694, 2130968695, 2130968696,
            2130968697, 2130968698, 2130968700, 2130968701, 2130968702, 2130968703, 2130969206, 2130969432,
            2130969433, 2130969434, 2130969598, 2130969600, 2130969601, 2130969605, 2130969705, 2130969716,
            2130969728
    };

    // attr references
    public static final int[] styleable_G = {
            2130968762, 2130968763, 2130968764, 2130968765, 2130968766, 2130968767, 2130968768, 2130968769,
            2130968770, 2130968771, 2130968772
    };

    // attr references
    public static final int[] styleable_I = {
            16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968782, 2130968783,
            2130968787, 2130968788, 2130968791, 2130968792, 2130968793, 2130968795, 2130968796, 2130968797,
            2130968798, 2130968799, 2130968800, 2130968801, 2130968806, 2130968807, 2130968808, 2130968810,
            2130968826, 2130968827, 2130968828, 2130968829, 2130968830, 2130968831, 2130968832, 2130969071,
            2130969219, 2130969237, 2130969242, 2130969676, 2130969705, 2130969716, 2130969734, 2130969919,
            2130969934
    };

    // attr references
    public static final int[] styleable_x0 = {
            2130968781, 2130968802, 2130968803, 2130968804, 2130969699, 2130969746, 2130969747
    };

    // attr references
    public static final int[] styleable_y0 = {
            2130969257, 2130969260, 2130969262, 2130969264, 2130969265
    };

    // attr references
    public static final int[] styleable_z0 = {
            2130968822, 2130968825
    };

    // attr references
    public static final int[] styleable_C0 = {
            2130968823, 2130969466, 2130969700
    };

    // attr references
    public static final int[] styleable_G0 = {
            2130968839, 2130968840, 2130968841, 2130968842, 2130968843, 2130968844, 2130968961, 2130969094,
            2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102,
            2130969103, 2130969104, 2130969116, 2130969199, 2130969497, 2130969686, 2130969688, 2130969796,
            2130969809, 2130969811, 2130969969, 2130969971, 2130969972, 2130969979, 2130969981, 2130969984,
            2130969987
    };

    // attr references
    public static final int[] styleable_H0 = {
            2130969330, 2130969331
    };

    // attr references
    public static final int[] styleable_I0 = {
            2130968666, 2130969598, 2130969605
    };

    // attr references
    public static final int[] styleable_J0 = {
            2130968838, 2130969054, 2130969106, 2130969107, 2130969219, 2130969734, 2130969738
    };

    // attr references
    public static final int[] styleable_K0 = {
            2130968691, 2130968692
    };

    // attr references
    public static final int[] styleable_N0 = {
            16842766, 2130968666, 2130968667, 2130968708, 2130969054, 2130969071, 2130969124, 2130969125,
            2130969219, 2130969235, 2130969496, 2130969639, 2130969676, 2130969705, 2130969716, 2130969734,
            2130970045
    };

    // attr references
    public static final int[] styleable_d1 = {
            2130968691
    };

    // attr references
    public static final int[] styleable_f1 = {
            2130968666, 2130969430, 2130969432, 2130969433, 2130969434
    };

    // attr references
    public static final int[] styleable_g1 = {
            2130969230, 2130969402
    };

    // attr references
    public static final int[] styleable_h1 = {
            16843017, 16843264, 2130969201
    };

    // attr references
    public static final int[] styleable_l1 = {
            2130969430, 2130969432, 2130969433, 2130969434, 2130969598, 2130969600, 2130969601, 2130969603,
            2130969605
    };

    // attr references
    public static final int[] styleable_m1 = {
            2130969256, 2130969263, 2130970017, 2130970019, 2130970020
    };

    // attr references
    public static final int[] styleable_n1 = {
            2130968928, 2130968929, 2130968944, 2130969261, 2130969265
    };

    // attr references
    public static final int[] styleable_o1 = {
            2130968659, 2130968660, 2130968661, 2130968662, 2130968666
    };

    // attr references
    public static final int[] styleable_u1 = {
            2130969435, 2130969436, 2130969437, 2130969438, 2130969439, 2130969440
    };

    // attr references
    public static final int[] styleable_v1 = {
            16843296, 16843916, 2130969046, 2130969741, 2130969742, 2130969743, 2130969744
    };

    // attr references
    public static final int[] styleable_D1 = {
            16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968666, 2130968667,
            2130968971, 2130969054, 2130969236, 2130969238, 2130969240, 2130969241, 2130969243, 2130969244,
            2130969594, 2130969676, 2130969705, 2130969716, 2130969799, 2130969800, 2130969986
    };

    // attr references
    public static final int[] styleable_b2 = {
            16842766, 16843027, 2130968741, 2130969268, 2130969705, 2130969716
    };

    // attr references
    public static final int[] styleable_i2 = {
            16842766, 16843027, 2130968780, 2130969268, 2130969699, 2130969705, 2130969716, 2130969747
    };

    // attr references
    public static final int[] styleable_n2 = {
            16843277, 2130968666, 2130968999, 2130969000, 2130969001, 2130969002, 2130969581, 2130969661,
            2130970088, 2130970089, 2130970090
    };

    // attr references
    public static final int[] styleable_x2 = {
            16843191, 16843192, 16843193, 16843194, 2130969276, 2130969290, 2130969291, 2130969298,
            2130969299, 2130969304
    };

    // attr references
    public static final int[] styleable_I2 = {
            16843237, 2130968757, 2130968782, 2130968784, 2130968785, 2130968786, 2130968787, 2130969676,
            2130969705, 2130969716, 2130969788, 2130969799, 2130969800
    };

    // attr references
    public static final int[] styleable_J2 = {
            16843015, 2130968733, 2130968735, 2130968737, 2130968738, 2130968744, 2130968773, 2130968789,
            2130969072, 2130969079, 2130970047
    };

    // attr references
    public static final int[] styleable_U2 = {
            2130969789, 2130969790
    };

    // attr references
    public static final int[] styleable_V2 = {
            2130969017, 2130969019, 2130969020, 2130969022, 2130969318
    };

    // attr references
    public static final int[] styleable_a3 = {
            2130968744, 2130970047
    };

    // attr references
    public static final int[] styleable_d3 = {
            2130969705, 2130969716
    };

    // attr references
    public static final int[] styleable_g3 = {
            2130968998, 2130969798
    };

    // attr references
    public static final int[] styleable_j3 = {
            2130969944, 2130969945, 2130969946, 2130969947, 2130970006, 2130970007, 2130970008
    };

    // attr references
    public static final int[] styleable_k3 = {
            16843958, 16844144, 16844159, 2130969191, 2130969400
    };

    // attr references
    public static final int[] styleable_q3 = {
            16842804, 16844159, 2130969400
    };

    // attr references
    public static final int[] styleable_u3 = {
            2130968666, 2130968824, 2130969307
    };

    // attr references
    public static final int[] styleable_v3 = {
            2130969423, 2130969425, 2130969575, 2130969810, 2130969970
    };

    // attr references
    public static final int[] styleable_B3 = {
            16843093, 16843097, 16843173, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088,
            2130969091, 2130969105, 2130969431, 2130969705
    };

    // attr references
    public static final int[] styleable_C3 = {
            2130968623, 2130968666, 2130969054, 2130969231, 2130969232, 2130969239, 2130969274, 2130969275,
            2130969277, 2130969280, 2130969282, 2130969283, 2130969287, 2130969288, 2130969289, 2130969301,
            2130969302, 2130969303, 2130969304, 2130969311, 2130969312, 2130969315, 2130969501, 2130969503
    };

    // attr references
    public static final int[] styleable_D3 = {
            2130968837, 2130968953, 2130969083, 2130969090, 2130969092, 2130969093, 2130969211, 2130969212,
            2130969285, 2130969297, 2130969505, 2130969598, 2130969603, 2130969605, 2130969689, 2130969705,
            2130969716, 2130969807
    };

    // attr references
    public static final int[] styleable_E3 = {
            16842931, 16842964, 16842973, 16843039, 2130968711, 2130969019, 2130969020, 2130969044,
            2130969054, 2130969068, 2130969211, 2130969275, 2130969278, 2130969281, 2130969282, 2130969283,
            2130969284, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295,
            2130969296, 2130969300, 2130969302, 2130969304, 2130969305, 2130969503, 2130969705, 2130969716,
            2130969784, 2130969803, 2130969804, 2130969805, 2130969806, 2130969995
    };

    // attr references
    public static final int[] styleable_F3 = {
            2130969466
    };

    // attr references
    public static final int[] styleable_H3 = {
            2130969509, 2130970049
    };

    // attr references
    public static final int[] styleable_I3 = {
            2130969269
    };

    // attr references
    public static final int[] styleable_J3 = {
            2130968699
    };

    // attr references
    public static final int[] styleable_L3 = {
            16842804, 16843039, 16843087, 16843088, 2130968666, 2130969004, 2130969006, 2130969054,
            2130969200, 2130969220, 2130969396, 2130969397, 2130969575, 2130969799, 2130969800, 2130969916,
            2130969968
    };

    // attr references
    public static final int[] styleable_M3 = {
            16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968636, 2130968637,
            2130968649, 2130968656, 2130968666, 2130968826, 2130968920, 2130969005, 2130969208, 2130969211,
            2130969220, 2130969246, 2130969323, 2130969656, 2130969657, 2130969690, 2130969691, 2130969692,
            2130969808, 2130969818, 2130970046, 2130970058
    };

    // attr references
    public static final int[] styleable_N3 = {
            2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968972, 2130968973, 2130968974,
            2130968975, 2130968976
    };

    // attr references
    public static final int[] styleable_Y3 = {
            2130968954, 2130968955, 2130968956, 2130968957, 2130968958, 2130968959, 2130968960, 2130969705,
            2130969716, 2130969799, 2130969800
    };

    // attr references
    public static final int[] styleable_Z3 = {
            16843039, 16843040, 16843840, 2130968666, 2130968693, 2130968965, 2130969705, 2130969716
    };

    // attr references
    public static final int[] styleable_f4 = {
            16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968774, 2130969209, 2130969210,
            2130969310, 2130969313, 2130969510, 2130969941, 2130969942, 2130969943, 2130969948, 2130969949,
            2130969950, 2130969954, 2130969955, 2130969956, 2130969957, 2130969958, 2130969962, 2130969963,
            2130969964, 2130969965, 2130970001, 2130970002, 2130970003, 2130970005, 2130970009, 2130970010,
            2130970011, 2130970012, 2130970013, 2130970014, 2130970015, 2130970016, 2130970018, 2130970020
    };

    // attr references
    public static final int[] styleable_g4 = {
            2130969750, 2130969751, 2130969752
    };

    // attr references
    public static final int[] styleable_h4 = {
            16843039, 2130968621, 2130968639, 2130968663, 2130968666, 2130968667, 2130969054, 2130969492,
            2130969705, 2130969716
    };

    // attr references
    public static final int[] styleable_s4 = {
            2130970077
    };

    // attr references
    public static final int[] styleable_u4 = {
            2130970047
    };

    // attr references
    public static final int[] styleable_v4 = {
            16842754, 16842994, 16843087
    };

    // attr references
    public static final int[] styleable_w4 = {
            2130969824, 2130969825, 2130969826, 2130969827, 2130969828, 2130969829, 2130969830, 2130969831,
            2130969832, 2130969833, 2130969834, 2130969835, 2130969836, 2130969837, 2130969838, 2130969839,
            2130969840, 2130969841, 2130969842, 2130969843, 2130969844, 2130969845, 2130969847, 2130969848,
            2130969850, 2130969851, 2130969852
    };

    // attr references
    public static final int[] styleable_x4 = {
            2130969924
    };

    // attr references
    public static final int[] styleable_z4 = {
            16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968716, 2130968717,
            2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725,
            2130968726, 2130968977, 2130968978, 2130968979, 2130968980, 2130968981, 2130968982, 2130968985,
            2130968986, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066,
            2130969067, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969080,
            2130969081, 2130969089, 2130969214, 2130969215, 2130969216, 2130969217, 2130969223, 2130969224,
            2130969225, 2130969226, 2130969227, 2130969612, 2130969613, 2130969614, 2130969615, 2130969616,
            2130969625, 2130969626, 2130969627, 2130969635, 2130969636, 2130969637, 2130969705, 2130969716,
            2130969777, 2130969778, 2130969779, 2130969780, 2130969781, 2130969782, 2130969783, 2130969815,
            2130969816, 2130969817
    };

    // attr references
    public static final int[] styleable_V5 = {
            16842804, 2130969069, 2130969070
    };

    // attr references
    public static final int[] styleable_Z5 = {
            16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968666, 2130969733
    };
}
