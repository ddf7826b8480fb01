/*
 * Compiles pattern strings into four sets of int hashes (include or exclude, exact or wildcard)
 * and tests a host's parts against them. fromPatterns parses the text form. write and fromStream
 * store and load a flag byte followed by the arrays that are present, and getSerializedSize
 * predicts the bytes write produces. matches(String, String) splits a host into hashed parts and
 * passes them to matches(int[], int[]), where an exclusion hit wins over any inclusion. A null
 * array means that set is empty.
 */
package app.download;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PatternFilter {
	/**
	 * Each set holds ByteUtils.stringToInt values, in ascending order when built by fromPatterns,
	 * or is null when it has no entries.
	 */
	public int[] includeWildcards;
	public int[] includeExact;
	public int[] excludeWildcards;
	public int[] excludeExact;

	public PatternFilter(int[] includeWildcards, int[] includeExact, int[] excludeWildcards, int[] excludeExact) {
		this.includeWildcards = includeWildcards;
		this.includeExact = includeExact;
		this.excludeWildcards = excludeWildcards;
		this.excludeExact = excludeExact;
	}

	public static PatternFilter fromPatterns(String[] patterns) {
		// Null or empty input gives no filter, while input whose patterns are all skipped gives a
		// filter with four null sets, which matches everything.
		if (patterns == null || patterns.length == 0) {
			return null;
		}
		List<Integer> includeWildcards = new ArrayList<Integer>();
		List<Integer> excludeWildcards = new ArrayList<Integer>();
		List<Integer> includeExact = new ArrayList<Integer>();
		List<Integer> excludeExact = new ArrayList<Integer>();
		boolean negation;
		boolean wildcard;
		for (String pattern : patterns) {
			// Patterns shorter than three characters, such as "ab" or "~a", are dropped.
			if (pattern.length() < 3) {
				// too short
				continue;
			}
			// A leading '~' marks an exclusion and a trailing ".*" a wildcard, and both are
			// stripped before hashing: "~example.*" has length 10, is cut to 8, and substring(1,
			// 8) leaves "example".
			negation = pattern.charAt(0) == '~';
			wildcard = pattern.charAt(pattern.length() - 1) == '*' && pattern.charAt(pattern.length() - 2) == '.';
			int length = pattern.length();
			if (wildcard) {
				length -= 2;
			}
			if (negation || wildcard) {
				pattern = pattern.substring(negation ? 1 : 0, length);
			}
			int hash = ByteUtils.stringToInt(pattern);
			if (negation) {
				if (wildcard) {
					excludeWildcards.add(hash);
				} else {
					excludeExact.add(hash);
				}
			} else {
				if (wildcard) {
					includeWildcards.add(hash);
				} else {
					includeExact.add(hash);
				}
			}
		}
		if (includeWildcards.size() > 1) {
			Collections.sort(includeWildcards);
		}
		if (excludeWildcards.size() > 1) {
			Collections.sort(excludeWildcards);
		}
		if (includeExact.size() > 1) {
			Collections.sort(includeExact);
		}
		if (excludeExact.size() > 1) {
			Collections.sort(excludeExact);
		}
		// Empty lists become null arrays, which write, getSerializedSize, computeHash and matches
		// all treat as an absent set.
		return new PatternFilter(
			includeWildcards.size() > 0 ? includeWildcards.stream().mapToInt(Integer::intValue).toArray() : null,
			includeExact.size() > 0 ? includeExact.stream().mapToInt(Integer::intValue).toArray() : null,
			excludeWildcards.size() > 0 ? excludeWildcards.stream().mapToInt(Integer::intValue).toArray() : null,
			excludeExact.size() > 0 ? excludeExact.stream().mapToInt(Integer::intValue).toArray() : null);
	}

	/**
	 * Reads the layout write produces: one flag byte, then an int array for each set bit, in the
	 * order 0x1 include wildcards, 0x2 include exact, 0x4 exclude wildcards, 0x8 exclude exact. A
	 * clear bit leaves that set null.
	 */
	public static PatternFilter fromStream(ByteStream stream) {
		int flags = stream.readByte();
		int[] includeWildcards = null;
		int[] includeExact = null;
		int[] excludeWildcards = null;
		int[] excludeExact = null;
		if ((flags & 0x1) == 0x1) {
			includeWildcards = stream.readIntArray();
		} 
		if ((flags & 0x2) == 0x2) {
			includeExact = stream.readIntArray();
		} 
		if ((flags & 0x4) == 0x4) {
			excludeWildcards = stream.readIntArray();
		}
		if ((flags & 0x8) == 0x8) {
			excludeExact = stream.readIntArray();
		}
		return new PatternFilter(includeWildcards, includeExact, excludeWildcards, excludeExact);
	}

	public int[] getExcludeExact() {
		return this.excludeExact;
	}

	/**
	 * One byte for the flags plus ByteUtils.sizeOfIntArray for each non-null set; the sets are
	 * summed in a different order from write, which leaves the total unchanged.
	 */
	public int getSerializedSize() {
		int totalSize = 0;
		totalSize++; // flags;
		if (this.includeWildcards != null) {
			totalSize += ByteUtils.sizeOfIntArray(this.includeWildcards);
		}
		if (this.includeExact != null) {
			totalSize += ByteUtils.sizeOfIntArray(this.includeExact);
		}
		if (this.excludeExact != null) {
			totalSize += ByteUtils.sizeOfIntArray(this.excludeExact);
		}
		if (this.excludeWildcards != null) {
			totalSize += ByteUtils.sizeOfIntArray(this.excludeWildcards);
		}
		return totalSize;
	}

	public int[] getExcludeWildcards() {
		return this.excludeWildcards;
	}

	/**
	 * A zero placeholder is written first because the flags are known only after the arrays are
	 * written; putByte then stores the real value at the saved position.
	 */
	public void write(ByteStream stream) {
		int flagPosition = stream.getPosition();
		stream.writeByte((byte) 0);
		byte flags = 0;
		if (this.includeWildcards != null) {
			flags |= 0x1;
			stream.writeIntArray(this.includeWildcards);
		}
		if (this.includeExact != null) {
			flags |= 0x2;
			stream.writeIntArray(this.includeExact);
		}
		if (this.excludeWildcards != null) {
			flags |= 0x4;
			stream.writeIntArray(this.excludeWildcards);
		}
		if (this.excludeExact != null) {
			flags |= 0x8;
			stream.writeIntArray(this.excludeExact);
		}
		stream.putByte(flagPosition, flags);
	}

	/**
	 * Folds every element into the seed as (31 * hash) ^ element, since * binds tighter than ^, in
	 * the order include exact, include wildcards, exclude exact, exclude wildcards. With seed 0
	 * and include exact {5, 7}: 0 ^ 5 = 5, then 155 ^ 7 = 156.
	 */
	public int computeHash(int hash) {
		if (this.includeExact != null) {
			for (int aWord : this.includeExact) {
				hash = 31 * hash ^ aWord;
			}
		}
		if (this.includeWildcards != null) {
			for (int aWord : this.includeWildcards) {
				hash = 31 * hash ^ aWord;
			}
		}
		if (this.excludeExact != null) {
			for (int aWord : this.excludeExact) {
				hash = 31 * hash ^ aWord;
			}
		}
		if (this.excludeWildcards != null) {
			for (int aWord : this.excludeWildcards) {
				hash = 31 * hash ^ aWord;
			}
		}
		return hash;
	}

	/**
	 * Exclusions are checked first, so a part found in an exclude set rejects even if it also sits
	 * in an include set. With no include sets, anything not excluded passes; otherwise an exact
	 * part must be in includeExact or a wildcard part in includeWildcards.
	 */
	public boolean matches(int[] exactParts, int[] wildcardParts) {
		if (this.excludeExact != null) {
			for (int part : exactParts) {
				if (ByteUtils.containsInt(this.excludeExact, part)) {
					return false;
				}
			}
		}
		if (this.excludeWildcards != null) {
			for (int part : wildcardParts) {
				if (ByteUtils.containsInt(this.excludeWildcards, part)) {
					return false;
				}
			}
		}
		if (this.includeExact == null && this.includeWildcards == null) {
			return true;
		}
		if (this.includeExact != null) {
			for (int part : exactParts) {
				if (ByteUtils.containsInt(this.includeExact, part)) {
					return true;
				}
			}
		}
		if (this.includeWildcards != null) {
			for (int part : wildcardParts) {
				if (ByteUtils.containsInt(this.includeWildcards, part)) {
					return true;
				}
			}
		}
		return false;
	}

	public int[] getIncludeWildcards() {
		return this.includeWildcards;
	}

	public int[] getIncludeExact() {
		return includeExact;
	}

	/**
	 * Matches a host name: its exact parts are the host and each parent domain of it, its
	 * wildcard parts the same with the last label (the top-level domain) cut off, as "example.*"
	 * is stored as "example". The second argument is the host's other spelling and is used only
	 * when the first is empty.
	 */
	public boolean matches(String hostname, String other) {
		// A null or empty hostname falls back to other, and a null result becomes the empty
		// string, which yields no parts.
		String host = hostname == null || hostname.length() == 0 ? other : hostname;
		if (host == null) host = "";
		List<Integer> exact = new ArrayList<>();
		List<Integer> wildcard = new ArrayList<>();
		String h = host.toLowerCase();
		// Drops one leading label per pass: "a.b.com" gives exact parts "a.b.com", "b.com", "com"
		// and wildcard parts "a.b", "b", since "com" has no dot left to cut.
		while (h.length() > 0) {
			exact.add(ByteUtils.stringToInt(h));
			int last = h.lastIndexOf('.');
			if (last > 0) wildcard.add(ByteUtils.stringToInt(h.substring(0, last)));
			int dot = h.indexOf('.');
			h = dot == -1 ? "" : h.substring(dot + 1);
		}
		return matches(exact.stream().mapToInt(Integer::intValue).toArray(),
				wildcard.stream().mapToInt(Integer::intValue).toArray());
	}

	// The names CosmeticRule calls these members by.
	public static PatternFilter parse(String[] patterns) {
		return fromPatterns(patterns);
	}

	public static PatternFilter read(ByteStream stream) {
		return fromStream(stream);
	}

	/**
	 * These two return only the exact include and exclude sets; the wildcard sets are left out.
	 */
	public int[] getIncludedIds() {
		return includeExact;
	}

	public int[] getExcludedIds() {
		return excludeExact;
	}

	public int hashWith(int hash) {
		return computeHash(hash);
	}

	public int getSize() {
		return getSerializedSize();
	}
}
