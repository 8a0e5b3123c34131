/*
 * Holds constant integer tables for lookup by other code. Every array lists its values in strictly
 * ascending order with no repeats, and several arrays share values or are identical. Declaring an
 * array final fixes only the reference, so the elements can still be assigned, and all readers
 * share that one array.
 */
package com.almelio.saxophonesongmaster;

public final class StyleableIds {

    /**
     * The largest of the early tables; several of its values reappear in attrSet69.
     */
    public static final int[] attrSet01 = new int[] {
        2130968634, 2130968635, 2130968636, 2130968678, 2130968679, 2130968680, 2130968681,
        2130968682, 2130968683, 2130968686, 2130968699, 2130968700, 2130968721, 2130968750, 2130968751, 2130968752,
        2130968753, 2130968754, 2130968762, 2130968767, 2130968795, 2130968808, 2130968825, 2130968840, 2130968841,
        2130968888, 2130968891, 2130968926, 2130968935
    };

    /**
     * A single-value table; the same value starts attrSet26 and attrSet37.
     */
    public static final int[] attrSet02 = new int[] {
        16842931
    };

    public static final int[] attrSet03 = new int[] {
        16843071
    };

    /**
     * An empty table, so any lookup by index into it is out of range.
     */
    public static final int[] attrSet04 = new int[] {};

    /**
     * Shares its first two values with attrSet01.
     */
    public static final int[] attrSet05 = new int[] {
        2130968634, 2130968635, 2130968661, 2130968750, 2130968891, 2130968935
    };

    public static final int[] attrSet06 = new int[] {
        2130968726, 2130968763
    };

    public static final int[] attrSet07 = new int[] {
        2130968611, 2130968613
    };

    public static final int[] attrSet08 = new int[] {
        2130968625
    };

    public static final int[] attrSet09 = new int[] {
        16842994, 2130968648, 2130968649, 2130968784, 2130968785, 2130968805, 2130968868,
        2130968869
    };

    public static final int[] attrSet10 = new int[] {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };

    /**
     * Its second value is the only value of attrSet64 and the first of attrSet12.
     */
    public static final int[] attrSet11 = new int[] {
        16842960, 16843161
    };

    public static final int[] attrSet12 = new int[] {
        16843161, 16843849, 16843850, 16843851
    };

    public static final int[] attrSet13 = new int[] {
        16843033, 2130968882, 2130968924, 2130968925
    };

    public static final int[] attrSet14 = new int[] {
        16843074, 2130968921, 2130968922, 2130968923
    };

    public static final int[] attrSet15 = new int[] {
        16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
    };

    public static final int[] attrSet16 = new int[] {
        16842804, 2130968629, 2130968630, 2130968631, 2130968632, 2130968633, 2130968704,
        2130968705, 2130968706, 2130968707, 2130968709, 2130968710, 2130968711, 2130968712, 2130968734, 2130968736,
        2130968745, 2130968770, 2130968779, 2130968904, 2130968915
    };

    /**
     * The longest table; its values rise steadily with gaps where values are skipped.
     */
    public static final int[] attrSet17 = new int[] {
        16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582,
        2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592,
        2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601,
        2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968612, 2130968615,
        2130968616, 2130968617, 2130968618, 2130968628, 2130968640, 2130968641, 2130968642, 2130968643, 2130968644,
        2130968645, 2130968651, 2130968652, 2130968656, 2130968657, 2130968665, 2130968666, 2130968667, 2130968668,
        2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968675, 2130968684, 2130968690, 2130968695,
        2130968696, 2130968701, 2130968703, 2130968714, 2130968715, 2130968717, 2130968718, 2130968720, 2130968752,
        2130968761, 2130968780, 2130968781, 2130968782, 2130968783, 2130968786, 2130968787, 2130968788, 2130968789,
        2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968819, 2130968820, 2130968821, 2130968824,
        2130968826, 2130968845, 2130968846, 2130968847, 2130968848, 2130968853, 2130968858, 2130968860, 2130968861,
        2130968874, 2130968875, 2130968900, 2130968905, 2130968906, 2130968907, 2130968908, 2130968909, 2130968910,
        2130968911, 2130968912, 2130968913, 2130968914, 2130968936, 2130968937, 2130968938, 2130968939, 2130968947,
        2130968950, 2130968951, 2130968952, 2130968953, 2130968954, 2130968955, 2130968956, 2130968957, 2130968958,
        2130968959
    };

    public static final int[] attrSet18 = new int[] {
        16843534, 2130968860
    };

    public static final int[] attrSet19 = new int[] {
        2130968802, 2130968803
    };

    public static final int[] attrSet20 = new int[] {
        2130968622
    };

    public static final int[] attrSet21 = new int[] {
        2130968844, 2130968862
    };

    public static final int[] attrSet22 = new int[] {
        16843247, 16843248, 16843249, 2130968698, 2130968894, 2130968895
    };

    public static final int[] attrSet23 = new int[] {
        16843173, 16843551, 2130968623
    };

    public static final int[] attrSet24 = new int[] {
        16843015, 2130968646, 2130968653, 2130968654
    };

    public static final int[] attrSet25 = new int[] {
        2130968769, 2130968885
    };

    public static final int[] attrSet26 = new int[] {
        16842931, 2130968773, 2130968774, 2130968775, 2130968776, 2130968777, 2130968778
    };

    public static final int[] attrSet27 = new int[] {
        16843250, 16843251, 16843252, 16843253, 16843254, 16843255, 2130968691, 2130968692,
        2130968693, 2130968697, 2130968809, 2130968827
    };

    public static final int[] attrSet28 = new int[] {
        2130968626, 2130968627, 2130968639, 2130968664, 2130968708, 2130968748, 2130968873,
        2130968917
    };

    /**
     * A single value that also ends attrSet39.
     */
    public static final int[] attrSet29 = new int[] {
        2130968946
    };

    public static final int[] attrSet30 = new int[] {
        2130968737, 2130968738, 2130968739, 2130968740, 2130968741, 2130968742, 2130968743
    };

    public static final int[] attrSet31 = new int[] {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130968735, 2130968744, 2130968745,
        2130968746, 2130968944
    };

    /**
     * attrSet33 holds the same values without the middle one.
     */
    public static final int[] attrSet32 = new int[] {
        16842755, 16842960, 16842961
    };

    public static final int[] attrSet33 = new int[] {
        16842755, 16842961
    };

    public static final int[] attrSet34 = new int[] {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
        16844048, 16844049, 16844050, 16844051
    };

    /**
     * Its first value also starts attrSet23.
     */
    public static final int[] attrSet35 = new int[] {
        16843173, 16844052
    };

    public static final int[] attrSet36 = new int[] {
        16842927, 16842948, 16843046, 16843047, 16843048, 2130968700, 2130968702, 2130968800,
        2130968865
    };

    public static final int[] attrSet37 = new int[] {
        16842931, 16842996, 16842997, 16843137
    };

    public static final int[] attrSet38 = new int[] {
        16843436, 16843437
    };

    /**
     * attrSet44 holds the first four of these values.
     */
    public static final int[] attrSet39 = new int[] {
        16842930, 16843256, 2130968724, 2130968725, 2130968946
    };

    public static final int[] attrSet40 = new int[] {
        2130968658, 2130968759, 2130968760
    };

    public static final int[] attrSet41 = new int[] {
        16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };

    public static final int[] attrSet42 = new int[] {
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233,
        16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968609, 2130968610, 2130968624,
        2130968677, 2130968756, 2130968757, 2130968811, 2130968864, 2130968940
    };

    public static final int[] attrSet43 = new int[] {
        16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130968838,
        2130968886
    };

    public static final int[] attrSet44 = new int[] {
        16842930, 16843256, 2130968724, 2130968725
    };

    public static final int[] attrSet45 = new int[] {
        16843126, 16843465, 2130968814
    };

    public static final int[] attrSet46 = new int[] {
        2130968884
    };

    public static final int[] attrSet47 = new int[] {
        16842754, 16842765, 16842766, 16842994, 16843233, 16843238, 16843240, 16843241,
        16843242, 16843243, 16843244, 16843245, 16843246, 16843491, 16844124, 16844129, 2130968619, 2130968621,
        2130968688, 2130968689, 2130968722, 2130968723, 2130968747, 2130968754, 2130968755, 2130968766, 2130968768,
        2130968771, 2130968812, 2130968822, 2130968859, 2130968863, 2130968870, 2130968893, 2130968926, 2130968949
    };

    /**
     * Identical in content to attrSet49.
     */
    public static final int[] attrSet48 = new int[] {
        16842994, 16843049, 16843050, 2130968620
    };

    public static final int[] attrSet49 = new int[] {
        16842994, 16843049, 16843050, 2130968620
    };

    public static final int[] attrSet50 = new int[] {
        16843239, 2130968764, 2130968813
    };

    public static final int[] attrSet51 = new int[] {
        16843039, 16843040, 2130968798, 2130968799
    };

    public static final int[] attrSet52 = new int[] {
        2130968655, 2130968694, 2130968716, 2130968719, 2130968828, 2130968829, 2130968830,
        2130968831, 2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 2130968837, 2130968857, 2130968898,
        2130968899
    };

    /**
     * The only table here with a descriptive name; its three values also rise in order.
     */
    public static final int[] rangeSeekBarAttrs = new int[] {
        2130968576, 2130968577, 2130968871
    };

    public static final int[] attrSet54 = new int[] {
        2130968815, 2130968818
    };

    public static final int[] attrSet55 = new int[] {
        16842948, 16842993, 2130968727, 2130968728, 2130968729, 2130968730, 2130968731,
        2130968772, 2130968849, 2130968872, 2130968883
    };

    public static final int[] attrSet56 = new int[] {
        16842970, 16843039, 16843296, 16843364, 2130968660, 2130968676, 2130968687,
        2130968749, 2130968758, 2130968771, 2130968842, 2130968843, 2130968851, 2130968852, 2130968887, 2130968892,
        2130968948
    };

    public static final int[] attrSet57 = new int[] {
        16842994, 16843062, 2130968614, 2130968804, 2130968856, 2130968866, 2130968945
    };

    public static final int[] attrSet58 = new int[] {
        2130968650, 2130968674, 2130968850
    };

    public static final int[] attrSet59 = new int[] {
        16842930, 16843126, 16843131, 16843362, 2130968825
    };

    public static final int[] attrSet60 = new int[] {
        2130968839, 2130968854, 2130968855
    };

    /**
     * Its last four values also end attrSet62.
     */
    public static final int[] attrSet61 = new int[] {
        2130968659, 2130968732, 2130968733, 2130968876, 2130968877, 2130968878, 2130968879
    };

    public static final int[] attrSet62 = new int[] {
        2130968823, 2130968876, 2130968877, 2130968878, 2130968879
    };

    public static final int[] attrSet63 = new int[] {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };

    public static final int[] attrSet64 = new int[] {
        16843161
    };

    public static final int[] attrSet65 = new int[] {
        16843044, 16843045, 16843074, 2130968867, 2130968880, 2130968896, 2130968897,
        2130968901, 2130968918, 2130968919, 2130968920, 2130968941, 2130968942, 2130968943
    };

    /**
     * Identical in content to attrSet67.
     */
    public static final int[] attrSet66 = new int[] {
        16843247, 16843248, 16843249, 16843627, 16843628, 2130968698, 2130968894,
        2130968895, 2130968902, 2130968903
    };

    public static final int[] attrSet67 = new int[] {
        16843247, 16843248, 16843249, 16843627, 16843628, 2130968698, 2130968894,
        2130968895, 2130968902, 2130968903
    };

    public static final int[] attrSet68 = new int[] {
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
        16843107, 16843108, 16843692, 16844165, 2130968736, 2130968745, 2130968904, 2130968915
    };

    public static final int[] attrSet69 = new int[] {
        16842927, 16843072, 2130968647, 2130968662, 2130968663, 2130968678, 2130968679,
        2130968680, 2130968681, 2130968682, 2130968683, 2130968795, 2130968796, 2130968797, 2130968801, 2130968806,
        2130968807, 2130968825, 2130968888, 2130968889, 2130968890, 2130968926, 2130968927, 2130968928, 2130968929,
        2130968930, 2130968931, 2130968932, 2130968933, 2130968934
    };

    public static final int[] attrSet70 = new int[] {
        16842752, 16842970, 2130968816, 2130968817, 2130968916
    };

    public static final int[] attrSet71 = new int[] {
        16842964, 2130968637, 2130968638
    };

    public static final int[] attrSet72 = new int[] {
        16842960, 16842994, 16842995
    };

    public static final int[] attrSet73 = new int[] {
        2130968881
    };
}
