/*
 * Groups thirteen int constants under numbered names that do not follow declaration order. Being
 * static final literals, they are inlined into calling code at compile time, so a changed value
 * only takes effect after callers are recompiled.
 */
package app.download;

public final class DialogLayoutIds {
    public static final int dialogLayout11 = 2131493249;
    public static final int dialogLayout12 = 2131493170;
    public static final int dialogLayout13 = 2131493177;
    public static final int dialogLayout4 = 2131493048;
    public static final int dialogLayout6 = 2131493055;
    public static final int dialogLayout5 = 2131493037;
    public static final int dialogLayout7 = 2131493059;
    public static final int dialogLayout8 = 2131493060;
    public static final int dialogLayout9 = 2131493057;
    public static final int dialogLayout10 = 2131493058;
    public static final int dialogLayout1 = 2131492935;
    public static final int dialogLayout2 = 2131492931;
    public static final int dialogLayout3 = 2131492952;
}
