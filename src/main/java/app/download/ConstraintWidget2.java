/*
 * Holds the variables, equality rows and deferred lower bounds of one layout solve. Anchors get
 * variables through createObjectVariable, and equalities go to addConstraint at once, while
 * addGreaterThan only records a bound. minimize must run before getAnchorValue reads results, and
 * reset empties every list so the next solve starts fresh.
 */
package app.download;

import java.util.ArrayList;

/**
 * The linear system the widgets put their constraints in: equalities fix a variable from others,
 * greater-than bounds are applied once the equalities are solved.
 */
public class ConstraintWidget2 {
    public final ArrayList<SolverVariable> variables = new ArrayList<>();
    public final ArrayList<ArrayRow> rows = new ArrayList<>();
    /**
     * Each entry is {a, b, margin} for a >= b + margin, kept untouched until minimize.
     */
    public final ArrayList<Object[]> lowerBounds = new ArrayList<>();

    /** The variable of an anchor, made on first use. */
    public SolverVariable createObjectVariable(Object anchor) {
        if (anchor == null) {
            return null;
        }
        ConstraintAnchor constraintAnchor = (ConstraintAnchor) anchor;
        SolverVariable variable = constraintAnchor.solverVariable;
        if (variable == null) {
            variable = new SolverVariable(SolverVariable.Type2.UNRESTRICTED, null);
            constraintAnchor.solverVariable = variable;
        }
        // A variable stays on its anchor across reset, so it is reset and given the next id the
        // first time it joins this system; a later call for the same anchor returns it unchanged.
        if (!variables.contains(variable)) {
            variable.reset();
            variable.id = variables.size();
            variables.add(variable);
        }
        return variable;
    }

    /** a = value */
    public void addEquality(SolverVariable a, int value) {
        addConstraint(new ArrayRow(a, value));
    }

    /** a = b + margin */
    public void addEquality(SolverVariable a, SolverVariable b, int margin, int strength) {
        addConstraint(new ArrayRow(a, margin).addTerm(b, 1.0f));
    }

    /** a >= b + margin */
    public void addGreaterThan(SolverVariable a, SolverVariable b, int margin, int strength) {
        lowerBounds.add(new Object[]{a, b, margin});
    }

    public void addConstraint(ArrayRow row) {
        // A row whose variable is already computed is dropped rather than stored or settled.
        if (row.variable.computed) {
            return;
        }
        rows.add(row);
        row.settle(this);
    }

    /** variableA = percent * variableC */
    public static ArrayRow createRow(ConstraintWidget2 system, SolverVariable variableA, SolverVariable variableC, float percent) {
        return new ArrayRow(variableA, 0).addTerm(variableC, percent);
    }

    /** Applies the bounds to what the equalities left open, then fixes the rest at 0. */
    public void minimize() {
        boolean changed = true;
        // Whole passes repeat because fixing one side of a bound can settle a bound earlier in the
        // list; the loop ends after a pass that fixes nothing.
        while (changed) {
            changed = false;
            for (Object[] bound : lowerBounds) {
                SolverVariable a = (SolverVariable) bound[0];
                SolverVariable b = (SolverVariable) bound[1];
                int margin = (Integer) bound[2];
                // A bound with exactly one known side fixes the other side at equality: with b =
                // 10 and margin 8, a becomes 18; with a = 18 known instead, b becomes 10.
                if (!a.computed && b.computed) {
                    a.setFinalValue(this, b.value + margin);
                    changed = true;
                } else if (a.computed && !b.computed) {
                    b.setFinalValue(this, a.value - margin);
                    changed = true;
                }
            }
        }
        for (SolverVariable variable : variables) {
            if (!variable.computed) {
                variable.setFinalValue(this, 0);
            }
        }
    }

    public int getAnchorValue(Object anchor) {
        SolverVariable variable = ((ConstraintAnchor) anchor).solverVariable;
        // Rounds by adding 0.5 and truncating, so 12.6 gives 13 and 12.4 gives 12; an anchor
        // without a variable reads as 0.
        return variable == null ? 0 : (int) (variable.value + 0.5f);
    }

    public void reset() {
        for (SolverVariable variable : variables) {
            variable.reset();
        }
        variables.clear();
        rows.clear();
        lowerBounds.clear();
    }
}
