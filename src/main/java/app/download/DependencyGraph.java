/*
 * Keeps a directed graph as a map from each node to the list of nodes it depends on, or null when
 * it has none. It orders the nodes with a depth-first topological sort that puts dependencies
 * before the nodes that need them. Nodes must be added with addNode before addEdge can link them.
 * Edge lists are taken from a pool and are cleared and returned to it by clear. topologicalSort
 * reuses one result list and one set, so each call overwrites the previous result.
 */
package app.download;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class DependencyGraph<T> {
	public final ObjectPool<ArrayList<T>> pool = new SimpleObjectPool<>(10);
	public final IndexedMap<T, ArrayList<T>> edges = new IndexedMap();
	public final ArrayList<T> sorted = new ArrayList();
	public final HashSet<T> visited = new HashSet();

	public final void recycle(ArrayList<T> list) {
		list.clear();
		this.pool.release(list);
	}

	/**
	 * A node already in result is skipped, and a node still in visiting was reached again along
	 * its own path. For example, with A→B and B→A, visit(A) visits B, which reaches A while A is
	 * still in visiting and throws.
	 */
	public final void visit(T node, ArrayList<T> result, HashSet<T> visiting) {
		if (!result.contains(node)) {
			if (visiting.contains(node)) {
				throw new RuntimeException("This graph contains cyclic dependencies");
			} else {
				visiting.add(node);
				ArrayList<T> targets = this.edges.get(node);
				if (targets != null) {
					int index = 0;

					for (int size = targets.size(); index < size; ++index) {
						this.visit(targets.get(index), result, visiting);
					}
				}

				// The node joins result only after all its dependencies have joined, so
				// dependencies come first.
				visiting.remove(node);
				result.add(node);
			}
		}
	}

	public final ArrayList<T> obtainList() {
		ArrayList pooled = (ArrayList) this.pool.acquire();
		ArrayList list = pooled;
		if (pooled == null) {
			list = new ArrayList();
		}

		return list;
	}

	public boolean contains(T node) {
		return this.edges.containsKey(node);
	}

	/**
	 * Example: with A→[B], B→[C] and C without edges, visiting the keys in order A, B, C yields
	 * [C, B, A].
	 */
	public ArrayList<T> topologicalSort() {
		this.sorted.clear();
		this.visited.clear();
		int index = 0;

		for (int size = this.edges.size(); index < size; ++index) {
			this.visit(this.edges.keyAt(index), this.sorted, this.visited);
		}

		return this.sorted;
	}

	public boolean isDependency(T node) {
		int index = 0;

		for (int size = this.edges.size(); index < size; ++index) {
			ArrayList targets = (ArrayList) this.edges.valueAt(index);
			if (targets != null && targets.contains(node)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the graph's own edge list, so changing it changes the graph; the result is null for
	 * a node without edges.
	 */
	public List getDependencies(T node) {
		return (List) this.edges.get(node);
	}

	/**
	 * The result is null rather than an empty list when no node depends on the given one; the list
	 * is created on the first match.
	 */
	public List<T> getDependents(T node) {
		int index = 0;
		ArrayList<T> result = null;

		for (int size = this.edges.size(); index < size; ++index) {
			ArrayList<T> targets = (ArrayList) this.edges.valueAt(index);
			if (targets != null && targets.contains(node)) {
				ArrayList<T> dependents = result;
				if (result == null) {
					dependents = new ArrayList<T>();
				}

				dependents.add(this.edges.keyAt(index));
				result = dependents;
			}
		}

		return result;
	}

	public void addNode(T node) {
		if (!this.edges.containsKey(node)) {
			this.edges.put(node, null);
		}

	}

	/**
	 * Duplicates are not checked, so adding the same edge twice stores the dependency twice.
	 */
	public void addEdge(T node, T dependency) {
		if (this.edges.containsKey(node) && this.edges.containsKey(dependency)) {
			ArrayList existing = this.edges.get(node);
			ArrayList targets = existing;
			if (existing == null) {
				targets = this.obtainList();
				this.edges.put(node, targets);
			}

			targets.add(dependency);
		} else {
			throw new IllegalArgumentException("All nodes must be present in the graph before being added as an edge");
		}
	}

	/**
	 * Each edge list is cleared and handed back to the pool before the map is emptied, so later
	 * addEdge calls can reuse it.
	 */
	public void clear() {
		int index = 0;

		for (int size = this.edges.size(); index < size; ++index) {
			ArrayList targets = (ArrayList) this.edges.valueAt(index);
			if (targets != null) {
				this.recycle(targets);
			}
		}

		this.edges.clear();
	}
}
