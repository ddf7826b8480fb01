/*
 * Holds one site's settings record and packs most of its settings into four longs. A setting is
 * either a tri-state flag or a 4-bit field. For a flag, a bit in availableFlags says the site has
 * its own value and the same bit in allowedFlags says on or off. A field is gated by an
 * availability bit and stored in fieldLow or fieldHigh at a given offset. Every flag and field
 * accessor, numbered or named, passes a mask (and for fields an offset) to getFlagState,
 * getFieldState, setFlagState or setFieldState, and many setters return this for chaining. Two
 * free-text strings each get a LinkedHashSet cache split from them on demand, and the record
 * travels as a Parcel and, through its @SerializedName keys, as JSON.
 */
package com.aspsine.multithreaddownload;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import app.download.DbUtils2;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class WebsiteSettingsInfo implements Parcelable {
   /**
    * Only setOrigin, setDomain and the Parcel constructor write this, so resetState and
    * resetToDefaults leave a reset record still naming its site.
    */
   @SerializedName("a")
   @Expose
   private String origin;
   /**
    * Packed 4-bit values for fields whose offset is 32 or more, each stored at bit offset minus
    * 32; with the offsets used here (32 and 36) only bits 0 to 7 are in use.
    */
   @SerializedName("h")
   @Expose
   private long fieldHigh;
   @SerializedName("e")
   @Expose
   private String label;
   public LinkedHashSet<String> secondaryValues;
   @SerializedName("d")
   @Expose
   private long fieldLow;
   @SerializedName("f")
   @Expose
   private String primaryValue;
   @SerializedName("g")
   @Expose
   private String secondaryValue;
   /**
    * Bit n set means setting n has a value of its own; for a clear bit getFlagState and
    * getFieldState return -1 whatever allowedFlags or the packed fields hold.
    */
   @SerializedName("b")
   @Expose
   private long availableFlags;
   /**
    * Cache split from primaryValue, built and dropped the same way as secondaryValues.
    */
   public LinkedHashSet<String> primaryValues;
   @SerializedName("id")
   @Expose
   private long id;
   /**
    * Not exposed to JSON but carried through the Parcel; written by setActive and by ۦۛۖ.
    */
   public boolean active;
   /**
    * Defaults to -1; read through getDefaultState and O, and parcelled as an int.
    */
   public int defaultState;
   @SerializedName("c")
   @Expose
   private long allowedFlags;
   /**
    * True on construction and after resetState; resetToDefaults does not touch it.
    */
   public boolean enabled;
   /**
    * Rebuilds records through the Parcel constructor, which has to read fields in the order
    * writeToParcel wrote them.
    */
   public static final Creator<WebsiteSettingsInfo> CREATOR = new Creator<WebsiteSettingsInfo>() {
      public WebsiteSettingsInfo createFromParcel(Parcel in) {
         return new WebsiteSettingsInfo(in);
      }

      public WebsiteSettingsInfo[] newArray(int size) {
         return new WebsiteSettingsInfo[size];
      }
   };

   /**
    * Starts with no setting of its own: availableFlags, id and the strings keep Java's zero or
    * null defaults, so every flag and field accessor reads -1 and both sets stay null.
    */
   public WebsiteSettingsInfo() {
      this.enabled = true;
      this.allowedFlags = 0L;
      this.fieldLow = 0L;
      this.fieldHigh = 0L;
      this.active = false;
      this.defaultState = -1;
   }

   // -1 when the flag is not set, otherwise 1 if it is allowed and 0 if not.
   public final int getFlagState(long flagMask) {
      // Every bit of the mask must be present, so a multi-bit mask reads as unset unless all its
      // bits are available, and as 1 only if all are allowed. Example: availableFlags 6,
      // allowedFlags 2, mask 4 is available but not allowed, giving 0; mask 8 gives -1.
      return (this.availableFlags & flagMask) != flagMask ? -1 : ((this.allowedFlags & flagMask) == flagMask ? 1 : 0);
   }

   // 4-bit value at the given offset; offsets of 32 and above are read from fieldHigh.
   public final int getFieldState(long flagMask, int valueOffset) {
      // The 4-bit value comes from an arithmetic shift then a mask of 15, so the sign of the
      // stored long does not leak into the result. Example: gate 32768 available, offset 8,
      // fieldLow 0x300: (0x300 >> 8) & 15 = 3. For offset 36 the shift on fieldHigh is 4.
      return (this.availableFlags & flagMask) == flagMask ? (int)(15L & (valueOffset >= 32 ? this.fieldHigh >> valueOffset - 32 : this.fieldLow >> valueOffset)) : -1;
   }

   /**
    * A negative value marks the flag unset, zero turns it off and any positive value turns it on,
    * so 2 stores the same bit as 1. Returns this for chaining.
    */
   public final WebsiteSettingsInfo setFlagState(long flagMask, int value) {
      long allowed;
      if (value < 0) {
         allowed = ~flagMask;
         // Only the availability bit is cleared; the old allowed bit stays and shows again if
         // availability is later restored without writing allowed, as setAvailableFlags or
         // setFeatures can do.
         this.availableFlags &= allowed;
      } else {
         this.availableFlags |= flagMask;
         allowed = this.allowedFlags;
         // Example: allowedFlags 6, mask 4, value 0 gives ~4 & 6 = 2; value 1 with mask 8 gives 8
         // | 6 = 14.
         this.allowedFlags = value == 0 ? ~flagMask & allowed : flagMask | allowed;
      }

      return this;
   }

   /**
    * Same tri-state as setFlagState, but a non-negative value is written into the 4-bit slot at
    * valueOffset; getFieldState gives back only the low four bits, so values from 0 to 15 read
    * back unchanged.
    */
   public final WebsiteSettingsInfo setFieldState(long flagMask, int value, int valueOffset) {
      if (value < 0) {
         // The nibble itself is left as it was; the cleared gate alone makes getFieldState return
         // -1, and the next non-negative write overwrites the nibble.
         this.availableFlags &= ~flagMask;
      } else {
         this.availableFlags |= flagMask;
         // int shift: for offsets of 32 and above the shift wraps to the low nibble positions used in fieldHigh
         long allValueBits = 15 << valueOffset;
         if (valueOffset >= 32) {
            // Example: offset 36, value 5: the mask is 15 << 4 = 240, bits 4 to 7 of fieldHigh are
            // cleared and 5 << 4 = 80 is ORed in, which getFieldState reads back as (fieldHigh >>
            // 4) & 15 = 5.
            this.fieldHigh = ~allValueBits & this.fieldHigh | value << valueOffset - 32;
         } else {
            // Example: offset 4, value 2: the mask is 240, bits 4 to 7 of fieldLow are cleared and
            // 32 is ORed in, so getField8 reads 2.
            this.fieldLow = ~allValueBits & this.fieldLow | value << valueOffset;
         }
      }

      return this;
   }

   public long getId() {
      return this.id;
   }

   public WebsiteSettingsInfo setId(long id) {
      this.id = id;
      return this;
   }

   public String getOrigin() {
      return this.origin;
   }

   public WebsiteSettingsInfo setOrigin(String origin) {
      this.origin = origin;
      return this;
   }

   public long getFieldHigh() {
      return this.fieldHigh;
   }

   public void setFieldHigh(long fieldHigh) {
      this.fieldHigh = fieldHigh;
   }

   public long getFieldLow() {
      return this.fieldLow;
   }

   public void setFieldLow(long fieldLow) {
      this.fieldLow = fieldLow;
   }

   public long getAvailableFlags() {
      return this.availableFlags;
   }

   public void setAvailableFlags(long availableFlags) {
      this.availableFlags = availableFlags;
   }

   /**
    * Tests the sign of the whole long, so for the bits the accessors here use (0 to 53) it is true
    * exactly when at least one setting is available.
    */
   public boolean hasFlags() {
      return this.availableFlags > 0L;
   }

   public long getAllowedFlags() {
      return this.allowedFlags;
   }

   public void setAllowedFlags(long allowedFlags) {
      this.allowedFlags = allowedFlags;
   }

   /**
    * Only 1 counts as true, so unset (-1) and off (0) both read false.
    */
   public boolean isFlag0() {
      return this.getFlagState(1L) == 1;
   }

   public int getFlag1() {
      return this.getFlagState(2L);
   }

   public int getFlag2() {
      return this.getFlagState(4L);
   }

   public int getFlag3() {
      return this.getFlagState(8L);
   }

   public int getFlag4() {
      return this.getFlagState(16L);
   }

   public int getFlag5() {
      return this.getFlagState(32L);
   }

   /**
    * Availability is gated by bit 6 while the value lives in bits 0 to 3 of fieldLow; gate bits
    * and value offsets are separate numberings.
    */
   public int getField6() {
      return this.getFieldState(64L, 0);
   }

   public int getFlag7() {
      return this.getFlagState(128L);
   }

   public int getField8() {
      return this.getFieldState(256L, 4);
   }

   public int getFlag9() {
      return this.getFlagState(512L);
   }

   public int getFlag10() {
      return this.getFlagState(1024L);
   }

   public int getFlag11() {
      return this.getFlagState(2048L);
   }

   public int getFlag12() {
      return this.getFlagState(4096L);
   }

   public int getFlag13() {
      return this.getFlagState(8192L);
   }

   public int getFlag14() {
      return this.getFlagState(16384L);
   }

   public int getField15() {
      return this.getFieldState(32768L, 8);
   }

   public int getFlag16() {
      return this.getFlagState(65536L);
   }

   public int getFlag17() {
      return this.getFlagState(131072L);
   }

   public int getFlag18() {
      return this.getFlagState(262144L);
   }

   public int getFlag19() {
      return this.getFlagState(524288L);
   }

   public int getFlag20() {
      return this.getFlagState(1048576L);
   }

   public int getFlag21() {
      return this.getFlagState(2097152L);
   }

   public int getFlag22() {
      return this.getFlagState(4194304L);
   }

   public int getFlag23() {
      return this.getFlagState(8388608L);
   }

   public int getFlag24() {
      return this.getFlagState(16777216L);
   }

   public int getFlag25() {
      return this.getFlagState(33554432L);
   }

   public int getFlag26() {
      return this.getFlagState(67108864L);
   }

   public int getField27() {
      return this.getFieldState(134217728L, 12);
   }

   public int getFlag30() {
      return this.getFlagState(1073741824L);
   }

   public int getFlag31() {
      return this.getFlagState(2147483648L);
   }

   public int getFlag32() {
      return this.getFlagState(4294967296L);
   }

   public int getFlag33() {
      return this.getFlagState(8589934592L);
   }

   public int getFlag34() {
      return this.getFlagState(17179869184L);
   }

   public int getFlag35() {
      return this.getFlagState(34359738368L);
   }

   public int getFlag36() {
      return this.getFlagState(68719476736L);
   }

   public int getFlag37() {
      return this.getFlagState(137438953472L);
   }

   public int getFlag38() {
      return this.getFlagState(274877906944L);
   }

   public int getFlag39() {
      return this.getFlagState(549755813888L);
   }

   public int getFlag40() {
      return this.getFlagState(1099511627776L);
   }

   public int getFlag41() {
      return this.getFlagState(2199023255552L);
   }

   public int getFlag42() {
      return this.getFlagState(4398046511104L);
   }

   public int getFlag49() {
      return this.getFlagState(562949953421312L);
   }

   public int getFlag50() {
      return this.getFlagState(1125899906842624L);
   }

   /**
    * Unlike its neighbours this folds -1 into 1, so only an explicit off gives 0;
    * getSkipDownloadEditorImage reads the same bit without folding.
    */
   public int getFlag51() {
      return this.getFlagState(2251799813685248L) == 0 ? 0 : 1;
   }

   public int getFlag52() {
      return this.getFlagState(4503599627370496L);
   }

   /**
    * The two choices use different gates and slots: true reads gate 46 at offset 16, false gate 43
    * at offset 20, the same pairs as getLocationAccess.
    */
   public int getGroupA(boolean pass) {
      return pass ? this.getFieldState(70368744177664L, 16) : this.getFieldState(8796093022208L, 20);
   }

   /**
    * Offsets 32 and 36 fall into fieldHigh, bits 0 to 3 and 4 to 7; the same pairs back
    * getMicrophoneAccess.
    */
   public int getGroupB(boolean download) {
      return download ? this.getFieldState(281474976710656L, 32) : this.getFieldState(35184372088832L, 36);
   }

   /**
    * Gate 47 at offset 24 or gate 44 at offset 28, as in getCameraAccess.
    */
   public int getGroupC(boolean cors) {
      return cors ? this.getFieldState(140737488355328L, 24) : this.getFieldState(17592186044416L, 28);
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public String getLabel() {
      return this.label;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public String getPrimaryValue() {
      return this.primaryValue;
   }

   public void setPrimaryValue(String primaryValue) {
      this.primaryValue = primaryValue;
      // The set is created on first use; an existing set is passed to DbUtils2.splitInto as is
      // rather than replaced, so what becomes of its earlier entries is up to splitInto.
      if (this.primaryValues == null) {
         this.primaryValues = new LinkedHashSet<>();
      }

      DbUtils2.splitInto(this.primaryValues, primaryValue);
   }

   public LinkedHashSet<String> getPrimaryValues() {
      // Built lazily from primaryValue only when no set exists yet and the string is non-empty;
      // with neither, null is returned, which buildDescription checks before use.
      if (this.primaryValues == null && !TextUtils.isEmpty(this.primaryValue)) {
         this.primaryValues = new LinkedHashSet<>();
         DbUtils2.splitInto(this.primaryValues, this.primaryValue);
      }

      return this.primaryValues;
   }

   public String getSecondaryValue() {
      return this.secondaryValue;
   }

   public void setSecondaryValue(String secondaryValue) {
      this.secondaryValue = secondaryValue;
      // Same handling as setPrimaryValue, for the secondary string and its set.
      if (this.secondaryValues == null) {
         this.secondaryValues = new LinkedHashSet<>();
      }

      DbUtils2.splitInto(this.secondaryValues, secondaryValue);
   }

   public LinkedHashSet<String> getSecondaryValues() {
      // Same lazy build as getPrimaryValues; null when no set exists and secondaryValue is null or
      // empty.
      if (this.secondaryValues == null && !TextUtils.isEmpty(this.secondaryValue)) {
         this.secondaryValues = new LinkedHashSet<>();
         DbUtils2.splitInto(this.secondaryValues, this.secondaryValue);
      }

      return this.secondaryValues;
   }

   public boolean isActive() {
      return this.active;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public int getDefaultState() {
      return this.defaultState;
   }

   public void setDefaultState(int defaultState) {
      this.defaultState = defaultState;
   }

   /**
    * Clears every setting, both strings and both caches, and turns enabled back on; id, origin,
    * active, defaultState, position and selected are kept.
    */
   public void resetState() {
      this.availableFlags = 0L;
      this.allowedFlags = 0L;
      this.fieldLow = 0L;
      this.fieldHigh = 0L;
      this.enabled = true;
      this.label = null;
      this.primaryValue = null;
      this.secondaryValue = null;
      this.secondaryValues = null;
      this.primaryValues = null;
   }

   public void setFlag0(boolean value) {
      // The boolean maps to 1 or 0, never -1, so flag 0 cannot be made unset through this setter.
      this.setFlagState(1L, value ? 1 : 0);
   }

   public void setFlag1(int value) {
      this.setFlagState(2L, value);
   }

   public void setFlag2(int value) {
      this.setFlagState(4L, value);
   }

   public void setFlag3(int value) {
      this.setFlagState(8L, value);
   }

   public void setFlag4(int value) {
      this.setFlagState(16L, value);
   }

   public void setFlag5(int value) {
      this.setFlagState(32L, value);
   }

   public void setField6(int value) {
      // Writes bits 0 to 3 of fieldLow under gate bit 6, the same slot as setUserAgent.
      this.setFieldState(64L, value, 0);
   }

   public void setFlag7(int value) {
      this.setFlagState(128L, value);
   }

   public void setField8(int value) {
      this.setFieldState(256L, value, 4);
   }

   public void setFlag9(int value) {
      this.setFlagState(512L, value);
   }

   public void setFlag10(int value) {
      this.setFlagState(1024L, value);
   }

   public void setFlag11(int value) {
      this.setFlagState(2048L, value);
   }

   public void setFlag12(int value) {
      this.setFlagState(4096L, value);
   }

   public void setFlag13(int value) {
      this.setFlagState(8192L, value);
   }

   public void setFlag14(int value) {
      this.setFlagState(16384L, value);
   }

   public void setField15(int value) {
      this.setFieldState(32768L, value, 8);
   }

   public void setFlag16(int value) {
      this.setFlagState(65536L, value);
   }

   public void setFlag17(int value) {
      this.setFlagState(131072L, value);
   }

   public void setFlag18(int value) {
      this.setFlagState(262144L, value);
   }

   public void setFlag19(int value) {
      this.setFlagState(524288L, value);
   }

   public void setFlag20(int value) {
      this.setFlagState(1048576L, value);
   }

   public void setFlag21(int value) {
      this.setFlagState(2097152L, value);
   }

   public void setFlag22(int value) {
      this.setFlagState(4194304L, value);
   }

   public void setFlag23(int value) {
      this.setFlagState(8388608L, value);
   }

   public void setFlag24(int value) {
      this.setFlagState(16777216L, value);
   }

   public void setFlag25(int value) {
      this.setFlagState(33554432L, value);
   }

   public void setFlag26(int value) {
      this.setFlagState(67108864L, value);
   }

   public void setField27(int value) {
      this.setFieldState(134217728L, value, 12);
   }

   public void setFlag30(int value) {
      this.setFlagState(1073741824L, value);
   }

   public void setFlag31(int value) {
      this.setFlagState(2147483648L, value);
   }

   public void setFlag32(int value) {
      this.setFlagState(4294967296L, value);
   }

   public void setFlag33(int value) {
      this.setFlagState(8589934592L, value);
   }

   public void setFlag34(int value) {
      this.setFlagState(17179869184L, value);
   }

   public void setFlag35(int value) {
      this.setFlagState(34359738368L, value);
   }

   public void setFlag36(int value) {
      this.setFlagState(68719476736L, value);
   }

   public void setFlag37(int value) {
      this.setFlagState(137438953472L, value);
   }

   public void setFlag38(int value) {
      this.setFlagState(274877906944L, value);
   }

   public void setFlag39(int value) {
      this.setFlagState(549755813888L, value);
   }

   public void setFlag40(int value) {
      this.setFlagState(1099511627776L, value);
   }

   public void setFlag41(int value) {
      this.setFlagState(2199023255552L, value);
   }

   public void setFlag42(int value) {
      this.setFlagState(4398046511104L, value);
   }

   public void setFlag49(int value) {
      this.setFlagState(562949953421312L, value);
   }

   public void setFlag50(int value) {
      this.setFlagState(1125899906842624L, value);
   }

   public void setFlag51(int value) {
      // Writes the plain tri-state, while getFlag51 reads an unset flag back as 1.
      this.setFlagState(2251799813685248L, value);
   }

   public void setFlag52(int value) {
      this.setFlagState(4503599627370496L, value);
   }

   public void setGroupA(boolean pass, int value) {
      // Picks the gate and offset pair as getGroupA does, so a value written with one choice reads
      // back only with the same choice.
      if (pass) {
         this.setFieldState(70368744177664L, value, 16);
      } else {
         this.setFieldState(8796093022208L, value, 20);
      }

   }

   public void setGroupB(boolean download, int value) {
      // Offsets 32 and 36 land in fieldHigh through the shift wrap setFieldState relies on.
      if (download) {
         this.setFieldState(281474976710656L, value, 32);
      } else {
         this.setFieldState(35184372088832L, value, 36);
      }

   }

   public void setGroupC(boolean cors, int value) {
      if (cors) {
         this.setFieldState(140737488355328L, value, 24);
      } else {
         this.setFieldState(17592186044416L, value, 28);
      }

   }

   public int describeContents() {
      // Reports no special contents such as file descriptors; only primitives and strings are
      // written.
      return 0;
   }

   public void writeToParcel(Parcel dest, int flags) {
      // The order here is the Parcel format: the Parcel constructor reads the same twelve values
      // in the same order, so a new field must be added at the same place in both.
      dest.writeLong(this.id);
      dest.writeString(this.origin);
      dest.writeLong(this.availableFlags);
      dest.writeLong(this.allowedFlags);
      dest.writeLong(this.fieldLow);
      dest.writeLong(this.fieldHigh);
      dest.writeString(this.label);
      // Only the strings are written; the sets are rebuilt lazily after unparcelling, and position
      // and selected are not written, so they come back as 0 and false.
      dest.writeString(this.primaryValue);
      dest.writeString(this.secondaryValue);
      // Booleans travel as one byte each; the reader treats any non-zero byte as true.
      dest.writeByte((byte)(this.active ? 1 : 0));
      dest.writeInt(this.defaultState);
      dest.writeByte((byte)(this.enabled ? 1 : 0));
   }

   public WebsiteSettingsInfo(Parcel in) {
      // These defaults are all overwritten by the reads below; the reads must follow
      // writeToParcel's order exactly or values land in the wrong fields.
      this.enabled = true;
      this.allowedFlags = 0L;
      this.fieldLow = 0L;
      this.fieldHigh = 0L;
      this.active = false;
      this.defaultState = -1;
      this.id = in.readLong();
      this.origin = in.readString();
      this.availableFlags = in.readLong();
      this.allowedFlags = in.readLong();
      this.fieldLow = in.readLong();
      this.fieldHigh = in.readLong();
      this.label = in.readString();
      this.primaryValue = in.readString();
      this.secondaryValue = in.readString();
      this.active = in.readByte() != 0;
      this.defaultState = in.readInt();
      this.enabled = in.readByte() != 0;
   }

   // Entries starting with "!" are listed under forbiddenList, the others under allowedTitle.
   public CharSequence buildDescription(String prefix, String secondaryPrefix, String forbiddenList, String allowedTitle) {
      // This reads primaryValues and secondaryValues through their getters, so sets not yet built,
      // as on an instance built from a Parcel, are rebuilt from the strings first.
      SpannableStringBuilder stringBuilder = new SpannableStringBuilder(prefix);
      stringBuilder.append(": ");
      // Built once and appended wherever a list is missing.
      CharSequence notAvailable = DbUtils2.styleText("N/A");
      StringBuilder allowed;
      StringBuilder forbidden;
      // The getter call builds the cache if needed, so the direct field reads after it see a set;
      // a null or empty set prints the N/A text.
      if (this.getPrimaryValues() != null && this.primaryValues.size() > 0) {
         allowed = new StringBuilder();
         forbidden = new StringBuilder();
         Iterator<String> iterator = this.primaryValues.iterator();

         // The outer loop runs once: the inner loop drains the iterator and the break follows.
         while(true) {
            while(iterator.hasNext()) {
               String val = iterator.next();
               // Entries with a leading ! go to the forbidden list with the mark removed, others
               // to the allowed list, each list joined with a comma and space in set order.
               if (val.startsWith("!")) {
                  if (forbidden.length() > 0) {
                     forbidden.append(", ");
                  }

                  forbidden.append(val.substring(1));
               } else {
                  if (allowed.length() > 0) {
                     allowed.append(", ");
                  }

                  allowed.append(val);
               }
            }

            // With nothing forbidden the allowed list goes inline after the prefix. Example: the
            // set {mp4, webm} gives prefix: mp4, webm.
            if (forbidden.length() == 0) {
               stringBuilder.append(DbUtils2.styleText(allowed));
            } else {
               // Otherwise each list gets its own indented line. Example: {mp4, !exe} gives
               // forbiddenList: exe and then allowedTitle: mp4; {!exe} alone shows N/A on the
               // allowed line.
               stringBuilder.append("\n    ").append(forbiddenList).append(": ").append(forbidden.length() > 0 ? DbUtils2.styleText(forbidden) : notAvailable);
               stringBuilder.append("\n    ").append(allowedTitle).append(": ").append(allowed.length() > 0 ? DbUtils2.styleText(allowed) : notAvailable);
            }
            break;
         }
      } else {
         stringBuilder.append(notAvailable);
      }

      // The secondary part always starts on a new line with its own prefix, whatever the primary
      // part printed.
      stringBuilder.append("\n").append(secondaryPrefix).append(": ");
      // Same split and layout as for the primary values, with the same two list labels.
      if (this.getSecondaryValues() != null && this.secondaryValues.size() > 0) {
         allowed = new StringBuilder();
         forbidden = new StringBuilder();
         Iterator<String> iterator = this.secondaryValues.iterator();

         while(true) {
            while(iterator.hasNext()) {
               String val = iterator.next();
               if (val.startsWith("!")) {
                  if (forbidden.length() > 0) {
                     forbidden.append(", ");
                  }

                  forbidden.append(val.substring(1));
               } else {
                  if (allowed.length() > 0) {
                     allowed.append(", ");
                  }

                  allowed.append(val);
               }
            }

            if (forbidden.length() == 0) {
               stringBuilder.append(DbUtils2.styleText(allowed));
            } else {
               stringBuilder.append("\n    ").append(forbiddenList).append(": ").append(forbidden.length() > 0 ? DbUtils2.styleText(forbidden) : notAvailable);
               stringBuilder.append("\n    ").append(allowedTitle).append(": ").append(allowed.length() > 0 ? DbUtils2.styleText(allowed) : notAvailable);
            }
            break;
         }
      } else {
         stringBuilder.append(notAvailable);
      }

      // The builder itself is returned, so spans carried by the appended styled text are kept in
      // the result.
      return stringBuilder;
   }

   // The site_settings row (DownloadDao): domain is the origin, features the available flags,
   // one_bit_store the allowed flags, four_bit_store and four_bit_store1 the low and high fields,
   // useragent the label, additional_extensions and additional_contenttypes the primary and
   // secondary values (the JSON keys a to h keep the same order).

   public WebsiteSettingsInfo setDomain(String value) {
      this.origin = value;
      return this;
   }

   public WebsiteSettingsInfo setFeatures(long value) {
      // Replaces the whole availability mask at once, dropping availability bits not in value and
      // leaving allowedFlags untouched.
      this.availableFlags = value;
      return this;
   }

   public WebsiteSettingsInfo setOneBitStore(long value) {
      this.allowedFlags = value;
      return this;
   }

   public WebsiteSettingsInfo setFourBitStore(long value) {
      this.fieldLow = value;
      return this;
   }

   public WebsiteSettingsInfo setFourBitStore1(long value) {
      this.fieldHigh = value;
      return this;
   }

   public WebsiteSettingsInfo setUseragent(String value) {
      this.label = value;
      return this;
   }

   public WebsiteSettingsInfo setAdditionalExtensions(String value) {
      // Only the string changes; unlike setSnifferExtension this leaves primaryValues as it is, so
      // a set already built keeps being returned by getPrimaryValues.
      this.primaryValue = value;
      return this;
   }

   public WebsiteSettingsInfo setAdditionalContenttypes(String value) {
      // Likewise keeps secondaryValues as it is.
      this.secondaryValue = value;
      return this;
   }

   /** The site's own on/off choice: 0 off, 1 on, anything else follows its parent domain. */
   public int O() {
      return this.defaultState;
   }

   public WebsiteSettingsInfo ۦۛۖ(boolean active) {
      // Same effect as setActive, but returns this for chaining.
      this.active = active;
      return this;
   }

   // The settings the site settings screen shows, each kept as a flag (bit n of the available and
   // allowed flags, n being the row's id there: -1 unset, 0 off, 1 on) or a 4-bit field.
   public int position;
   public boolean selected;

   public int getBlockAds() {
      // Bit 1, the same bit as getFlag1 and setFlag1; getAdblockMode, getStatus and ۦۗۚ read it
      // too.
      return getFlagState(1L << 1);
   }

   public WebsiteSettingsInfo setBlockAds(int value) {
      return setFlagState(1L << 1, value);
   }

   public int getJava() {
      return getFlagState(1L << 2);
   }

   public WebsiteSettingsInfo setJava(int value) {
      return setFlagState(1L << 2, value);
   }

   public int getWindow() {
      return getFlagState(1L << 3);
   }

   public WebsiteSettingsInfo setWindow(int value) {
      return setFlagState(1L << 3, value);
   }

   public int getAskNewTabs() {
      return getFlagState(1L << 4);
   }

   public WebsiteSettingsInfo setAskNewTabs(int value) {
      return setFlagState(1L << 4, value);
   }

   public int getOpenNewTabsBackground() {
      return getFlagState(1L << 5);
   }

   public WebsiteSettingsInfo setOpenNewTabsBackground(int value) {
      return setFlagState(1L << 5, value);
   }

   public int getRequestDesktopSite() {
      // Bit 7, also behind getFlag7; bit 6 is the gate of the user agent field, so the flags skip
      // it.
      return getFlagState(1L << 7);
   }

   public WebsiteSettingsInfo setRequestDesktopSite(int value) {
      return setFlagState(1L << 7, value);
   }

   public int getWebviewDarkMode() {
      return getFlagState(1L << 9);
   }

   public WebsiteSettingsInfo setWebviewDarkMode(int value) {
      return setFlagState(1L << 9, value);
   }

   public int getBlock() {
      return getFlagState(1L << 10);
   }

   public WebsiteSettingsInfo setBlock(int value) {
      return setFlagState(1L << 10, value);
   }

   public int getIgnoreSslErrors() {
      return getFlagState(1L << 11);
   }

   public WebsiteSettingsInfo setIgnoreSslErrors(int value) {
      return setFlagState(1L << 11, value);
   }

   public int getSaveData() {
      return getFlagState(1L << 12);
   }

   public WebsiteSettingsInfo setSaveData(int value) {
      return setFlagState(1L << 12, value);
   }

   public int getRemoveIdentifyingHeaders() {
      return getFlagState(1L << 13);
   }

   public WebsiteSettingsInfo setRemoveIdentifyingHeaders(int value) {
      return setFlagState(1L << 13, value);
   }

   public int getDoNotTrack() {
      return getFlagState(1L << 14);
   }

   public WebsiteSettingsInfo setDoNotTrack(int value) {
      return setFlagState(1L << 14, value);
   }

   public int getPlayVideoLandscape() {
      return getFlagState(1L << 16);
   }

   public WebsiteSettingsInfo setPlayVideoLandscape(int value) {
      return setFlagState(1L << 16, value);
   }

   public int getForceZoom() {
      return getFlagState(1L << 17);
   }

   public WebsiteSettingsInfo setForceZoom(int value) {
      return setFlagState(1L << 17, value);
   }

   public int getForceTextSelection() {
      return getFlagState(1L << 18);
   }

   public WebsiteSettingsInfo setForceTextSelection(int value) {
      return setFlagState(1L << 18, value);
   }

   public int getForceContextMenu() {
      return getFlagState(1L << 19);
   }

   public WebsiteSettingsInfo setForceContextMenu(int value) {
      return setFlagState(1L << 19, value);
   }

   public int getCaptureAudioVideo() {
      return getFlagState(1L << 20);
   }

   public WebsiteSettingsInfo setCaptureAudioVideo(int value) {
      return setFlagState(1L << 20, value);
   }

   public int getDisablePullRefresh() {
      return getFlagState(1L << 21);
   }

   public WebsiteSettingsInfo setDisablePullRefresh(int value) {
      return setFlagState(1L << 21, value);
   }

   public int getSkipEditorRowClicked() {
      return getFlagState(1L << 22);
   }

   public WebsiteSettingsInfo setSkipEditorRowClicked(int value) {
      return setFlagState(1L << 22, value);
   }

   public int getSkipEditorDownloadClicked() {
      return getFlagState(1L << 23);
   }

   public WebsiteSettingsInfo setSkipEditorDownloadClicked(int value) {
      return setFlagState(1L << 23, value);
   }

   public int getCapturePageTitle() {
      return getFlagState(1L << 24);
   }

   public WebsiteSettingsInfo setCapturePageTitle(int value) {
      return setFlagState(1L << 24, value);
   }

   public int getShowFloatingDownloadButton() {
      return getFlagState(1L << 25);
   }

   public WebsiteSettingsInfo setShowFloatingDownloadButton(int value) {
      return setFlagState(1L << 25, value);
   }

   public int getShowFloatingSwitchButton() {
      return getFlagState(1L << 26);
   }

   public WebsiteSettingsInfo setShowFloatingSwitchButton(int value) {
      return setFlagState(1L << 26, value);
   }

   public int getOpenExternalApp() {
      // Bits 28 and 29 have no numbered accessor; bit 27 is the gate of the sniffer field.
      return getFlagState(1L << 28);
   }

   public WebsiteSettingsInfo setOpenExternalApp(int value) {
      return setFlagState(1L << 28, value);
   }

   public int getDisableAutoSubtitleCapture() {
      return getFlagState(1L << 29);
   }

   public WebsiteSettingsInfo setDisableAutoSubtitleCapture(int value) {
      return setFlagState(1L << 29, value);
   }

   public int getDisableDownloadLinkExtraction() {
      return getFlagState(1L << 30);
   }

   public WebsiteSettingsInfo setDisableDownloadLinkExtraction(int value) {
      return setFlagState(1L << 30, value);
   }

   public int getEnableCosmeticFilters() {
      return getFlagState(1L << 31);
   }

   public WebsiteSettingsInfo setEnableCosmeticFilters(int value) {
      return setFlagState(1L << 31, value);
   }

   public int getEnableCacheIframeUrls() {
      // From bit 32 on the 1L literal matters: an int 1 << 32 would be 1 and hit bit 0 instead.
      return getFlagState(1L << 32);
   }

   public WebsiteSettingsInfo setEnableCacheIframeUrls(int value) {
      return setFlagState(1L << 32, value);
   }

   public int getEnableGenericCosmeticFilters() {
      return getFlagState(1L << 33);
   }

   public WebsiteSettingsInfo setEnableGenericCosmeticFilters(int value) {
      return setFlagState(1L << 33, value);
   }

   public int getWideViewPort() {
      return getFlagState(1L << 34);
   }

   public WebsiteSettingsInfo setWideViewPort(int value) {
      return setFlagState(1L << 34, value);
   }

   public int getOverViewMode() {
      return getFlagState(1L << 35);
   }

   public WebsiteSettingsInfo setOverViewMode(int value) {
      return setFlagState(1L << 35, value);
   }

   public int getDisableDarkModePreview() {
      return getFlagState(1L << 36);
   }

   public WebsiteSettingsInfo setDisableDarkModePreview(int value) {
      return setFlagState(1L << 36, value);
   }

   public int getShowWebpageTitleCaptureFileList() {
      return getFlagState(1L << 37);
   }

   public WebsiteSettingsInfo setShowWebpageTitleCaptureFileList(int value) {
      return setFlagState(1L << 37, value);
   }

   public int getOpenPreviewDialog() {
      return getFlagState(1L << 38);
   }

   public WebsiteSettingsInfo setOpenPreviewDialog(int value) {
      return setFlagState(1L << 38, value);
   }

   public int getThirdParty() {
      return getFlagState(1L << 39);
   }

   public WebsiteSettingsInfo setThirdParty(int value) {
      return setFlagState(1L << 39, value);
   }

   public int getSkipEditorOnDownloadByWebsite() {
      return getFlagState(1L << 40);
   }

   public WebsiteSettingsInfo setSkipEditorOnDownloadByWebsite(int value) {
      return setFlagState(1L << 40, value);
   }

   public int getEnableSocialMediaDownload() {
      // Bits 43 to 48 are gates of the access fields, so the flags resume at 49.
      return getFlagState(1L << 49);
   }

   public WebsiteSettingsInfo setEnableSocialMediaDownload(int value) {
      return setFlagState(1L << 49, value);
   }

   public int getBlockWebsite() {
      return getFlagState(1L << 50);
   }

   public WebsiteSettingsInfo setBlockWebsite(int value) {
      return setFlagState(1L << 50, value);
   }

   public int getSkipDownloadEditorImage() {
      // Same bit as getFlag51, but an unset flag comes back as -1 here.
      return getFlagState(1L << 51);
   }

   public WebsiteSettingsInfo setSkipDownloadEditorImage(int value) {
      return setFlagState(1L << 51, value);
   }

   public int getUseServerFilename() {
      return getFlagState(1L << 52);
   }

   public WebsiteSettingsInfo setUseServerFilename(int value) {
      return setFlagState(1L << 52, value);
   }

   public int getUserAgent() {
      // Field accessors pass the gate bit first and the nibble offset second; this is the same
      // slot as getField6.
      return getFieldState(1L << 6, 0);
   }

   public WebsiteSettingsInfo setUserAgent(int value) {
      return setFieldState(1L << 6, value, 0);
   }

   public int getPopupHandling() {
      return getFieldState(1L << 8, 4);
   }

   public WebsiteSettingsInfo setPopupHandling(int value) {
      return setFieldState(1L << 8, value, 4);
   }

   public int getDrmHandling() {
      return getFieldState(1L << 15, 8);
   }

   public WebsiteSettingsInfo setDrmHandling(int value) {
      return setFieldState(1L << 15, value, 8);
   }

   public int getCaptureAdditionalSniffer() {
      return getFieldState(1L << 27, 12);
   }

   public WebsiteSettingsInfo setCaptureAdditionalSniffer(int value) {
      return setFieldState(1L << 27, value, 12);
   }

   public int getLocationAccess(boolean secondary) {
      // secondary picks gate 46 at offset 16, otherwise gate 43 at offset 20; reads and writes
      // must use the same choice.
      return secondary ? getFieldState(1L << 46, 16) : getFieldState(1L << 43, 20);
   }

   public WebsiteSettingsInfo setLocationAccess(boolean secondary, int value) {
      return secondary ? setFieldState(1L << 46, value, 16) : setFieldState(1L << 43, value, 20);
   }

   public int getMicrophoneAccess(boolean secondary) {
      // Both slots of this pair are in fieldHigh, at offsets 32 and 36.
      return secondary ? getFieldState(1L << 48, 32) : getFieldState(1L << 45, 36);
   }

   public WebsiteSettingsInfo setMicrophoneAccess(boolean secondary, int value) {
      return secondary ? setFieldState(1L << 48, value, 32) : setFieldState(1L << 45, value, 36);
   }

   public int getCameraAccess(boolean secondary) {
      // Gate 47 at offset 24 or gate 44 at offset 28, both in fieldLow.
      return secondary ? getFieldState(1L << 47, 24) : getFieldState(1L << 44, 28);
   }

   public WebsiteSettingsInfo setCameraAccess(boolean secondary, int value) {
      return secondary ? setFieldState(1L << 47, value, 24) : setFieldState(1L << 44, value, 28);
   }

   public int getAdblockMode() {
      // Alias of getBlockAds.
      return getBlockAds();
   }

   public String getDomain() {
      return this.origin;
   }

   public int getPosition() {
      return position;
   }

   public WebsiteSettingsInfo setPosition(int position) {
      this.position = position;
      return this;
   }

   /** The site's place on the ad-block whitelist, which is its "block ads" choice: 0 listed (off). */
   public int getStatus() {
      return getBlockAds();
   }

   public WebsiteSettingsInfo setStatus(int status) {
      return setBlockAds(status);
   }

   public boolean isSelected() {
      return selected;
   }

   public WebsiteSettingsInfo setSelected(boolean selected) {
      this.selected = selected;
      return this;
   }

   /** Whether the settings hold for the site's subdomains too ("Use subdomains as well"), kept as flag 53 of the record. */
   public boolean isUseForSubDomain() {
      // Only 1 counts: -1 and 0 both read false.
      return getFlagState(1L << 53) == 1;
   }

   public WebsiteSettingsInfo setUseForSubDomain(boolean useForSubDomain) {
      // false stores -1, clearing the availability bit, rather than 0, so switching it off also
      // stops it counting for hasFlags and isCustomized. Example: a record whose only setting is
      // this flag is customized after true and not after false.
      return setFlagState(1L << 53, useForSubDomain ? 1 : -1);
   }

   /** Whether the site has any setting of its own. */
   public boolean isCustomized() {
      // A site whose availability bits are all clear, as after resetToDefaults, reads as not
      // customized.
      return hasFlags();
   }

   /** Drops every setting of the site, so the browser's own apply. */
   public WebsiteSettingsInfo resetToDefaults() {
      // Unlike resetState this keeps enabled as it is; id, origin, active, defaultState, position
      // and selected also stay.
      this.availableFlags = 0L;
      this.allowedFlags = 0L;
      this.fieldLow = 0L;
      this.fieldHigh = 0L;
      this.label = null;
      this.primaryValue = null;
      this.secondaryValue = null;
      this.primaryValues = null;
      this.secondaryValues = null;
      return this;
   }

   public String getCustomUserAgent() {
      // The same label field that getLabel, setLabel and setUseragent use.
      return this.label;
   }

   public WebsiteSettingsInfo setCustomUserAgent(String userAgent) {
      this.label = userAgent;
      return this;
   }

   public String getSnifferExtension() {
      return this.primaryValue;
   }

   public WebsiteSettingsInfo setSnifferExtension(String extensions) {
      this.primaryValue = extensions;
      // Dropping the cache makes the next getPrimaryValues rebuild it from the new string; a null
      // or empty string leaves that getter returning null.
      this.primaryValues = null;
      return this;
   }

   public String getSnifferContentType() {
      return this.secondaryValue;
   }

   public WebsiteSettingsInfo setSnifferContentType(String contentTypes) {
      this.secondaryValue = contentTypes;
      // Same for the content types and secondaryValues.
      this.secondaryValues = null;
      return this;
   }

   /** The custom sniffer as the row shows it: its extensions and content types, each or the ignore label. */
   public String getSnifferSummary(String extensionLabel, String contentTypeLabel, String ignoreLabel, String captureLabel) {
      // Works on the raw strings, not the sets; null or empty shows ignoreLabel. Example: primary
      // null and secondary video/mp4 give captureLabel, then extensionLabel: ignoreLabel, then
      // contentTypeLabel: video/mp4 on three lines.
      String ext = this.primaryValue == null || this.primaryValue.isEmpty() ? ignoreLabel : this.primaryValue;
      String types = this.secondaryValue == null || this.secondaryValue.isEmpty() ? ignoreLabel : this.secondaryValue;
      return captureLabel + "\n" + extensionLabel + ": " + ext + "\n" + contentTypeLabel + ": " + types;
   }

   // The names BrowserSettings reads the same settings under.
   public int ۦۖۘ() { return getBlockWebsite(); }
   public int ۦۖۚ() { return getThirdParty(); }
   public int ۦۖۛ() { return getWindow(); }
   /**
    * The cast keeps the low 32 bits of allowedFlags, so allowed bits 32 and up are dropped and bit
    * 31 makes the result negative; availability is not consulted.
    */
   public int ۦۖۜ() { return (int) this.allowedFlags; }
   public int ۦۖ۟(boolean secondary) { return getMicrophoneAccess(secondary); }
   public LinkedHashSet<String> ۦۖۢ() { return getPrimaryValues(); }
   public int ۦۖۧ() { return getCaptureAdditionalSniffer(); }
   public LinkedHashSet<String> ۦۖ۬() { return getSecondaryValues(); }
   public int ۦۗۚ() { return getBlockAds(); }
   public int ۦۗۡ() { return getBlock(); }
   /**
    * Flag 0 as the raw tri-state, where isFlag0 gives only a boolean.
    */
   public int ۦۗۥ() { return getFlagState(1L); }
   public int ۦۗۧ() { return getJava(); }
   public int ۦۗۨ() { return getDrmHandling(); }
   public int ۦۗ۫() { return getThirdParty(); }
   public int ۦۗ۬() { return getJava(); }
   public int ۦۘۖ() { return getDoNotTrack(); }
   public int ۦۘۗ() { return getIgnoreSslErrors(); }
   public int ۦۘۙ() { return getForceContextMenu(); }
   /**
    * Fixed to the secondary slot, gate 46 at offset 16; ۦۙ۫ reads the other one.
    */
   public int ۦۘۚ() { return getLocationAccess(true); }
   public int ۦۘ۟() { return getPlayVideoLandscape(); }
   public int ۦۘۤ(boolean secondary) { return getLocationAccess(secondary); }
   public int ۦۘۥ(boolean secondary) { return getCameraAccess(secondary); }
   public int ۦۘۧ() { return getSaveData(); }
   public int ۦۘ۫() { return getJava(); }
   public int ۦۙۥ() { return getRequestDesktopSite(); }
   public int ۦۙۨ() { return getCaptureAudioVideo(); }
   public int ۦۙ۫() { return getLocationAccess(false); }
   public int ۦۙ۬() { return getIgnoreSslErrors(); }
}
