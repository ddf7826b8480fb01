/*
 * Keys that carry a name and a label; every instance, of either subclass, adds itself to the
 * shared static REGISTRY set when it is constructed.
 */
package app.download;

import java.util.HashSet;
import java.util.Set;

public abstract class NamedKey {
	public static final Set<NamedKey> REGISTRY = new HashSet<>();
	public final String name;
	public final String label;
	public NamedKey(final String name, final String label) {
		this.name = name;
		this.label = label;
		// No class here overrides equals, so two keys with the same name and label are both kept
		// in REGISTRY.
		REGISTRY.add(this);
	}
	public static class Standard extends NamedKey {
		public Standard(final String name, final String label) {
			super(name, label);
		}
	}
	public static class Extended extends NamedKey {
		public Extended(final String name, final String label) {
			super(name, label);
		}
	}
}
