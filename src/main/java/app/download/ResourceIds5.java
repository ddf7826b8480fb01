/*
 * Publishes fixed data as static fields: scalar int constants, most holding small numbers, and int
 * arrays of larger values, with no methods at all. The JVM runs the static block once, when the
 * class is initialized. That block assigns the five scalar constants and every array left blank at
 * declaration; the dialogAttrs initializer after it runs next. Callers read the fields directly.
 * The one documented pair, dialogAttrs with dialogAttrsWidth, shows the pattern of an array read
 * together with a position into it.
 */
package app.download;

/**
 * Every member is static and there are no methods. Reading one of the blank-final fields from
 * another class makes this class initialize first, which runs the whole static block before the
 * value is returned.
 */
public final class ResourceIds5 {
  /**
   * Bimizing holds one value, the same value that opens LayoutParamsAttrs. The two are separate
   * arrays, so writing to an element of one leaves the other unchanged.
   */
  public static final int[] Bimizing;
  
  /**
   * The static block fills CustomAttribute slot by slot with 29 values, so its valid positions run
   * from 0 to 28. Five of the six values in ReducedCustomAttribute also appear here, at positions
   * 0, 1, 13, 26 and 28.
   */
  public static final int[] CustomAttribute;
  
  /**
   * A constant given a literal at its declaration is a compile-time constant. javac copies its
   * value into every class that reads it, so changing it here reaches those classes only when they
   * are recompiled as well.
   */
  public static final int ResourceId001 = 3;
  
  public static final int ResourceId002 = 4;
  
  /**
   * ResourceId003 is a blank final, set to 5 in the static block. It is not a compile-time
   * constant, so readers fetch it at run time, and the first such read initializes this class.
   */
  public static final int ResourceId003;
  
  /**
   * Values repeat across names. ResourceId004, ResourceId145 and ResourceId206 all hold 26, so
   * comparing two of these constants with == cannot tell them apart.
   */
  public static final int ResourceId004 = 26;
  
  /**
   * ResourceId005 through ResourceId008 are blank finals like ResourceId003 and receive 27, 28, 17
   * and 20 in the static block. Each must be assigned there exactly once, or the class does not
   * compile.
   */
  public static final int ResourceId005;
  
  public static final int ResourceId006;
  
  public static final int ResourceId007;
  
  public static final int ResourceId008;
  
  public static final int ResourceId009 = 14;
  
  public static final int ResourceId010 = 15;
  
  public static final int ResourceId011 = 25;
  
  public static final int ResourceId012 = 22;
  
  public static final int ResourceId013 = 3;
  
  public static final int ResourceId014 = 7;
  
  public static final int ResourceId015 = 2;
  
  public static final int ResourceId016 = 12;
  
  public static final int ResourceId017 = 13;
  
  public static final int ResourceId018 = 9;
  
  public static final int ResourceId019 = 10;
  
  /**
   * Many names share the value 0, for example ResourceId020, ResourceId025 and ResourceId028, so a
   * zero alone cannot show which constant it came from.
   */
  public static final int ResourceId020 = 0;
  
  public static final int ResourceId021 = 1;
  
  public static final int ResourceId022 = 3;
  
  public static final int ResourceId023 = 1;
  
  public static final int ResourceId024 = 2;
  
  public static final int ResourceId025 = 0;
  
  public static final int ResourceId026 = 1;
  
  public static final int ResourceId027 = 5;
  
  public static final int ResourceId028 = 0;
  
  public static final int ResourceId029 = 0;
  
  public static final int ResourceId030 = 2;
  
  public static final int ResourceId031 = 4;
  
  public static final int ResourceId032 = 0;
  
  public static final int ResourceId033 = 0;
  
  public static final int ResourceId034 = 1;
  
  public static final int ResourceId035 = 2;
  
  public static final int ResourceId036 = 0;
  
  public static final int ResourceId037 = 0;
  
  public static final int ResourceId038 = 3;
  
  public static final int ResourceId039 = 3;
  
  public static final int ResourceId040 = 1;
  
  public static final int ResourceId041 = 2;
  
  public static final int ResourceId042 = 6;
  
  public static final int ResourceId043 = 7;
  
  public static final int ResourceId044 = 1;
  
  public static final int ResourceId045 = 2;
  
  public static final int ResourceId046 = 5;
  
  public static final int ResourceId047 = 4;
  
  public static final int ResourceId048 = 9;
  
  public static final int ResourceId049 = 12;
  
  public static final int ResourceId050 = 13;
  
  public static final int ResourceId051 = 10;
  
  public static final int ResourceId052 = 11;
  
  public static final int ResourceId053 = 3;
  
  public static final int ResourceId054 = 4;
  
  public static final int ResourceId055 = 7;
  
  public static final int ResourceId056 = 8;
  
  public static final int ResourceId057 = 5;
  
  public static final int ResourceId058 = 6;
  
  public static final int ResourceId059 = 5;
  
  public static final int ResourceId060 = 6;
  
  public static final int ResourceId061 = 1;
  
  public static final int ResourceId062 = 2;
  
  public static final int ResourceId063 = 3;
  
  public static final int ResourceId064 = 4;
  
  /**
   * ResourceId065 to ResourceId075, apart from ResourceId072 at 86, hold values from 116 to 125.
   * All of them are below 127, the number of values in WindowAttrs.
   */
  public static final int ResourceId065 = 120;
  
  public static final int ResourceId066 = 121;
  
  public static final int ResourceId067 = 124;
  
  public static final int ResourceId068 = 125;
  
  public static final int ResourceId069 = 122;
  
  public static final int ResourceId070 = 123;
  
  public static final int ResourceId071 = 116;
  
  public static final int ResourceId072 = 86;
  
  public static final int ResourceId073 = 118;
  
  public static final int ResourceId074 = 119;
  
  public static final int ResourceId075 = 117;
  
  public static final int ResourceId076 = 19;
  
  public static final int ResourceId077 = 15;
  
  public static final int ResourceId078 = 18;
  
  public static final int ResourceId079 = 1;
  
  public static final int ResourceId080 = 0;
  
  public static final int ResourceId081 = 14;
  
  public static final int ResourceId082 = 2;
  
  public static final int ResourceId083 = 3;
  
  public static final int ResourceId084 = 2;
  
  public static final int ResourceId085 = 3;
  
  public static final int ResourceId086 = 0;
  
  public static final int ResourceId087 = 1;
  
  public static final int ResourceId088 = 2;
  
  public static final int ResourceId089 = 3;
  
  public static final int ResourceId090 = 0;
  
  public static final int ResourceId091 = 1;
  
  public static final int ResourceId092 = 0;
  
  /**
   * ResourceId093 holds 126, the last valid position in WindowAttrs, whose 127 values occupy
   * positions 0 to 126.
   */
  public static final int ResourceId093 = 126;
  
  public static final int ResourceId094 = 0;
  
  public static final int ResourceId095 = 1;
  
  public static final int ResourceId096 = 7;
  
  public static final int ResourceId097 = 8;
  
  public static final int ResourceId098 = 0;
  
  public static final int ResourceId099 = 0;
  
  public static final int ResourceId100 = 3;
  
  public static final int ResourceId101 = 1;
  
  public static final int ResourceId102 = 2;
  
  public static final int ResourceId103 = 6;
  
  public static final int ResourceId104 = 4;
  
  public static final int ResourceId105 = 5;
  
  public static final int ResourceId106 = 6;
  
  public static final int ResourceId107 = 7;
  
  public static final int ResourceId108 = 5;
  
  public static final int ResourceId109 = 0;
  
  public static final int ResourceId110 = 3;
  
  public static final int ResourceId111 = 1;
  
  public static final int ResourceId112 = 2;
  
  public static final int ResourceId113 = 15;
  
  public static final int ResourceId114 = 16;
  
  public static final int ResourceId115 = 13;
  
  public static final int ResourceId116 = 14;
  
  public static final int ResourceId117 = 17;
  
  public static final int ResourceId118 = 18;
  
  public static final int ResourceId119 = 7;
  
  public static final int ResourceId120 = 8;
  
  public static final int ResourceId121 = 6;
  
  public static final int ResourceId122 = 11;
  
  public static final int ResourceId123 = 12;
  
  public static final int ResourceId124 = 9;
  
  public static final int ResourceId125 = 10;
  
  public static final int ResourceId126 = 3;
  
  public static final int ResourceId127 = 4;
  
  public static final int ResourceId128 = 1;
  
  public static final int ResourceId129 = 2;
  
  public static final int ResourceId130 = 0;
  
  public static final int ResourceId131 = 0;
  
  public static final int ResourceId132 = 1;
  
  public static final int ResourceId133 = 2;
  
  public static final int ResourceId134 = 1;
  
  public static final int ResourceId135 = 7;
  
  public static final int ResourceId136 = 8;
  
  public static final int ResourceId137 = 2;
  
  public static final int ResourceId138 = 0;
  
  public static final int ResourceId139 = 5;
  
  public static final int ResourceId140 = 1;
  
  public static final int ResourceId141 = 19;
  
  public static final int ResourceId142 = 22;
  
  public static final int ResourceId143 = 20;
  
  public static final int ResourceId144 = 21;
  
  public static final int ResourceId145 = 26;
  
  public static final int ResourceId146 = 2;
  
  public static final int ResourceId147 = 3;
  
  public static final int ResourceId148 = 0;
  
  public static final int ResourceId149 = 1;
  
  public static final int ResourceId150 = 20;
  
  public static final int ResourceId151 = 18;
  
  public static final int ResourceId152 = 19;
  
  public static final int ResourceId153 = 23;
  
  public static final int ResourceId154 = 24;
  
  public static final int ResourceId155 = 16;
  
  public static final int ResourceId156 = 17;
  
  public static final int ResourceId157 = 5;
  
  public static final int ResourceId158 = 6;
  
  public static final int ResourceId159 = 12;
  
  public static final int ResourceId160 = 13;
  
  public static final int ResourceId161 = 10;
  
  public static final int ResourceId162 = 11;
  
  public static final int ResourceId163 = 6;
  
  public static final int ResourceId164 = 5;
  
  public static final int ResourceId165 = 8;
  
  public static final int ResourceId166 = 9;
  
  public static final int ResourceId167 = 7;
  
  public static final int ResourceId168 = 1;
  
  public static final int ResourceId169 = 2;
  
  public static final int ResourceId170 = 0;
  
  public static final int ResourceId171 = 4;
  
  public static final int ResourceId172 = 3;
  
  public static final int ResourceId173 = 4;
  
  public static final int ResourceId174 = 12;
  
  public static final int ResourceId175 = 13;
  
  public static final int ResourceId176 = 10;
  
  public static final int ResourceId177 = 11;
  
  public static final int ResourceId178 = 0;
  
  public static final int ResourceId179 = 1;
  
  public static final int ResourceId180 = 6;
  
  public static final int ResourceId181 = 4;
  
  public static final int ResourceId182 = 5;
  
  public static final int ResourceId183 = 9;
  
  public static final int ResourceId184 = 7;
  
  public static final int ResourceId185 = 8;
  
  public static final int ResourceId186 = 0;
  
  public static final int ResourceId187 = 5;
  
  public static final int ResourceId188 = 15;
  
  public static final int ResourceId189 = 3;
  
  public static final int ResourceId190 = 2;
  
  public static final int ResourceId191 = 21;
  
  public static final int ResourceId192 = 14;
  
  public static final int ResourceId193 = 1;
  
  public static final int ResourceId194 = 10;
  
  public static final int ResourceId195 = 4;
  
  public static final int ResourceId196 = 11;
  
  public static final int ResourceId197 = 2;
  
  public static final int ResourceId198 = 3;
  
  public static final int ResourceId199 = 12;
  
  public static final int ResourceId200 = 13;
  
  public static final int ResourceId201 = 24;
  
  public static final int ResourceId202 = 25;
  
  public static final int ResourceId203 = 22;
  
  public static final int ResourceId204 = 23;
  
  public static final int ResourceId205 = 28;
  
  public static final int ResourceId206 = 26;
  
  public static final int ResourceId207 = 27;
  
  public static final int ResourceId208 = 18;
  
  public static final int ResourceId209 = 19;
  
  public static final int ResourceId210 = 20;
  
  public static final int ResourceId211 = 21;
  
  public static final int ResourceId212 = 16;
  
  public static final int ResourceId213 = 17;
  
  public static final int ResourceId214 = 12;
  
  public static final int ResourceId215 = 13;
  
  public static final int ResourceId216 = 10;
  
  public static final int ResourceId217 = 11;
  
  public static final int ResourceId218 = 15;
  
  public static final int ResourceId219 = 14;
  
  public static final int ResourceId220 = 1;
  
  public static final int ResourceId221 = 0;
  
  public static final int ResourceId222 = 2;
  
  public static final int ResourceId223 = 1;
  
  public static final int ResourceId224 = 2;
  
  public static final int ResourceId225 = 0;
  
  public static final int ResourceId226 = 4;
  
  public static final int ResourceId227 = 29;
  
  public static final int ResourceId228 = 0;
  
  /**
   * TintImageView holds a single value assigned in the static block. As with every array field
   * here, final fixes the reference but not the elements, so an element written through it is seen
   * by every reader.
   */
  public static final int[] TintImageView;
  
  /**
   * View is a zero-length array. EmptyAttrs is a separate zero-length array, so the two match in
   * content but are different objects under ==.
   */
  public static final int[] View;
  
  public static final int[] ReducedCustomAttribute;
  
  public static final int[] CustomAttributePair;
  
  public static final int[] LayoutAttrs;
  
  public static final int[] EmptyAttrs;
  
  public static final int[] SrcAttrs;
  
  public static final int[] ThumbAttrs;
  
  public static final int[] TextDrawableAttrs;
  
  public static final int[] TextAppearanceAttrs;
  
  public static final int[] WindowAttrs;
  
  public static final int[] SingleCustomAttribute;
  
  public static final int[] CheckMarkAttrs;
  
  public static final int[] ButtonAttrs;
  
  public static final int[] CustomAttributeGroup;
  
  public static final int[] GravityOrientationAttrs;
  
  public static final int[] LayoutParamsAttrs;
  
  public static final int[] DropDownOffsetAttrs;
  
  /**
   * EnabledAttrs shares five of its six values with IconAttrs; only 16843232 is missing there.
   */
  public static final int[] EnabledAttrs;
  
  public static final int[] IconAttrs;
  
  public static final int[] AnimationStyleAttrs;
  
  public static final int[] PopupBackgroundAttrs;
  
  public static final int[] SecondSingleCustomAttribute;
  
  public static final int[] SecondCustomAttributePair;
  
  public static final int[] TextFocusAttrs;
  
  public static final int[] EntriesAttrs;
  
  public static final int[] TextOnOffAttrs;
  
  /**
   * TextSizeAttrs ends with four values that also close TextAppearanceAttrs, in the same order.
   */
  public static final int[] TextSizeAttrs;
  
  public static final int[] GravityMinHeightAttrs;
  
  public static final int[] ThemeAttrs;
  
  public static final int[] BackgroundAttrs;
  
  public static final int[] IdLayoutAttrs;
  
  static {
    // The scalar blank finals are assigned first. No array below reads them, so this order has no
    // effect on what the arrays contain.
    ResourceId003 = 5;
    ResourceId005 = 27;
    ResourceId006 = 28;
    ResourceId007 = 17;
    ResourceId008 = 20;
    // The array is built in a local and assigned to the field once at the end, which satisfies the
    // single-assignment rule for a blank final. new int[29] starts as 29 zeros, so any slot left
    // unassigned would read as 0.
    int[] arrayOfInt23 = new int[29];
    arrayOfInt23[0] = 2130968655;
    arrayOfInt23[1] = 2130968662;
    arrayOfInt23[2] = 2130968663;
    arrayOfInt23[3] = 2130968913;
    arrayOfInt23[4] = 2130968914;
    arrayOfInt23[5] = 2130968915;
    arrayOfInt23[6] = 2130968916;
    arrayOfInt23[7] = 2130968917;
    arrayOfInt23[8] = 2130968918;
    arrayOfInt23[9] = 2130968973;
    arrayOfInt23[10] = 2130968994;
    arrayOfInt23[11] = 2130968995;
    arrayOfInt23[12] = 2130969038;
    arrayOfInt23[13] = 2130969196;
    arrayOfInt23[14] = 2130969208;
    arrayOfInt23[15] = 2130969215;
    arrayOfInt23[16] = 2130969216;
    arrayOfInt23[17] = 2130969221;
    arrayOfInt23[18] = 2130969240;
    arrayOfInt23[19] = 2130969263;
    arrayOfInt23[20] = 2130969400;
    arrayOfInt23[21] = 2130969621;
    arrayOfInt23[22] = 2130969683;
    arrayOfInt23[23] = 2130969693;
    arrayOfInt23[24] = 2130969694;
    arrayOfInt23[25] = 2130969834;
    arrayOfInt23[26] = 2130969838;
    arrayOfInt23[27] = 2130969971;
    arrayOfInt23[28] = 2130969985;
    // Only now does CustomAttribute become visible, already holding all 29 assigned values.
    CustomAttribute = arrayOfInt23;
    int[] arrayOfInt22 = new int[1];
    arrayOfInt22[0] = 16842931;
    Bimizing = arrayOfInt22;
    int[] arrayOfInt21 = new int[1];
    arrayOfInt21[0] = 16843071;
    TintImageView = arrayOfInt21;
    // A fresh zero-length array. A loop over it runs no iterations, and reading View[0] throws
    // ArrayIndexOutOfBoundsException.
    int[] arrayOfInt20 = new int[0];
    View = arrayOfInt20;
    // From here on, arrays use initializer expressions, which size each array from the values
    // listed. This one gets length 6.
    ReducedCustomAttribute = new int[] { 2130968655, 2130968662, 2130968846, 2130969196, 2130969838, 2130969985 };
    CustomAttributePair = new int[] { 2130969073, 2130969246 };
    // Every array in this block lists its values in ascending numeric order. Inserting a value
    // shifts the position of every value after it, which changes what any fixed position into that
    // array refers to.
    LayoutAttrs = new int[] { 16842994, 2130968755, 2130968758, 2130969389, 2130969390, 2130969616, 2130969775, 2130969783 };
    EmptyAttrs = new int[0];
    SrcAttrs = new int[] { 16843033, 2130969802, 2130969968, 2130969969 };
    // ThumbAttrs has four values, at positions 0 to 3. Its first value also appears at position 2
    // of TextOnOffAttrs.
    ThumbAttrs = new int[] { 16843074, 2130969964, 2130969965, 2130969966 };
    TextDrawableAttrs = new int[] { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
    TextAppearanceAttrs = new int[] {
      16842804, 2130968647, 2130968648, 2130968649, 2130968650, 2130968651, 2130969013, 2130969014,
      2130969015, 2130969016, 2130969018, 2130969019, 2130969020, 2130969021, 2130969044, 2130969130,
      2130969170, 2130969179, 2130969291, 2130969381, 2130969883, 2130969938 };
    // WindowAttrs is the largest table, with 127 values at positions 0 to 126. It includes
    // 2130969215, which is also at position 15 of CustomAttribute.
    WindowAttrs = new int[] {
      16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584,
      2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593,
      2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601,
      2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609,
      2130968610, 2130968611, 2130968615, 2130968619, 2130968620, 2130968621, 2130968622, 2130968643,
      2130968696, 2130968747, 2130968748, 2130968749, 2130968750, 2130968751, 2130968760, 2130968761,
      2130968792, 2130968803, 2130968859, 2130968860, 2130968861, 2130968863, 2130968864, 2130968865,
      2130968866, 2130968885, 2130968887, 2130968898, 2130968928, 2130968990, 2130968991, 2130968992,
      2130969000, 2130969005, 2130969026, 2130969027, 2130969033, 2130969034, 2130969035, 2130969215,
      2130969234, 2130969385, 2130969386, 2130969387, 2130969388, 2130969391, 2130969392, 2130969393,
      2130969394, 2130969395, 2130969396, 2130969397, 2130969398, 2130969399, 2130969654, 2130969655,
      2130969656, 2130969681, 2130969684, 2130969705, 2130969707, 2130969708, 2130969709, 2130969738,
      2130969739, 2130969741, 2130969742, 2130969794, 2130969795, 2130969848, 2130969906, 2130969908,
      2130969909, 2130969910, 2130969912, 2130969913, 2130969914, 2130969915, 2130969926, 2130969927,
      2130969988, 2130969990, 2130969992, 2130969993, 2130970033, 2130970047, 2130970048, 2130970049,
      2130970050, 2130970051, 2130970052, 2130970053, 2130970054, 2130970055, 2130970056 };
    // A one-element array; its only valid position is 0, and reading position 1 throws.
    SingleCustomAttribute = new int[] { 2130968626 };
    CheckMarkAttrs = new int[] { 16843016, 2130968789, 2130968790, 2130968791 };
    ButtonAttrs = new int[] { 16843015, 2130968752, 2130968762, 2130968763 };
    CustomAttributeGroup = new int[] { 2130968639, 2130968640, 2130968672, 2130968858, 2130969017, 2130969187, 2130969793, 2130969949 };
    GravityOrientationAttrs = new int[] { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968995, 2130969003, 2130969494, 2130969771 };
    // LayoutParamsAttrs has four values at positions 0 to 3. Its first value equals the sole value
    // of Bimizing.
    LayoutParamsAttrs = new int[] { 16842931, 16842996, 16842997, 16843137 };
    DropDownOffsetAttrs = new int[] { 16843436, 16843437 };
    EnabledAttrs = new int[] { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
    // IconAttrs holds 23 values: thirteen small ones followed by ten large ones, keeping the
    // ascending order used throughout the block.
    IconAttrs = new int[] {
      16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
      16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968628, 2130968912,
      2130969227, 2130969228, 2130969630, 2130969766, 2130969995 };
    AnimationStyleAttrs = new int[] { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969688, 2130969828 };
    PopupBackgroundAttrs = new int[] { 16843126, 16843465, 2130969641 };
    SecondSingleCustomAttribute = new int[] { 2130969813 };
    SecondCustomAttributePair = new int[] { 2130969646, 2130969652 };
    TextFocusAttrs = new int[] {
      16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968631, 2130968632,
      2130968646, 2130968838, 2130968901, 2130968983, 2130969190, 2130969195, 2130969207, 2130969229,
      2130969293, 2130969702, 2130969703, 2130969734, 2130969735, 2130969737, 2130969833, 2130969842,
      2130970027, 2130970039 };
    // EntriesAttrs ends with 2130969683. That value is also at position 22 of CustomAttribute and
    // appears in GravityMinHeightAttrs.
    EntriesAttrs = new int[] { 16842930, 16843126, 16843131, 16843362, 2130969683 };
    TextOnOffAttrs = new int[] {
      16843044, 16843045, 16843074, 2130969774, 2130969796, 2130969846, 2130969847, 2130969849,
      2130969958, 2130969959, 2130969960, 2130970001, 2130970011, 2130970012 };
    TextSizeAttrs = new int[] {
      16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
      16843108, 16843692, 16844165, 2130969170, 2130969179, 2130969883, 2130969938 };
    // GravityMinHeightAttrs holds 30 values. Ten of them also appear in CustomAttribute, including
    // the run 2130968913 to 2130968918 found at positions 3 to 8 there.
    GravityMinHeightAttrs = new int[] {
      16842927, 16843072, 2130968753, 2130968847, 2130968848, 2130968913, 2130968914, 2130968915,
      2130968916, 2130968917, 2130968918, 2130969400, 2130969402, 2130969456, 2130969495, 2130969618,
      2130969619, 2130969683, 2130969834, 2130969836, 2130969837, 2130969971, 2130969975, 2130969976,
      2130969977, 2130969978, 2130969979, 2130969980, 2130969982, 2130969983 };
    // ThemeAttrs has five values. Its second value, 16842970, is also at position 1 of
    // TextFocusAttrs.
    ThemeAttrs = new int[] { 16842752, 16842970, 2130969648, 2130969651, 2130969948 };
    BackgroundAttrs = new int[] { 16842964, 2130968664, 2130968665 };
    // The last array the block assigns. Static field initializers and static blocks run in textual
    // order, so the dialogAttrs initializer below runs only after this line.
    IdLayoutAttrs = new int[] { 16842960, 16842994, 16842995 };
  }

  /** The one attribute ScreenMetrics reads from the dialog style: its width. */
  public static final int[] dialogAttrs = new int[] { android.R.attr.layout_width };

  /** Position of the width in dialogAttrs. */
  public static final int dialogAttrsWidth = 0;
}
