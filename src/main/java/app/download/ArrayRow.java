package app.download;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One equation of the solver: variable = constant + sum(coefficient * term). Terms are replaced
 * as their variables become known; when none is left the row fixes its variable.
 */
public class ArrayRow {
    public SolverVariable variable;
    public float constant;
    public final LinkedHashMap<SolverVariable, Float> terms = new LinkedHashMap<>();

    public ArrayRow(SolverVariable variable, float constant) {
        this.variable = variable;
        this.constant = constant;
    }

    public ArrayRow addTerm(SolverVariable term, float coefficient) {
        if (term.computed) {
            constant += coefficient * term.value;
            return this;
        }
        Float old = terms.get(term);
        terms.put(term, old == null ? coefficient : old + coefficient);
        term.addClientEquation(this);
        return this;
    }

    /** Replaces the definition's variable in this row by the definition's own expression. */
    public void O(ConstraintWidget2 system, ArrayRow definition, boolean removeFromDefinition) {
        Float coefficient = terms.remove(definition.variable);
        if (coefficient == null) {
            return;
        }
        constant += coefficient * definition.constant;
        for (Map.Entry<SolverVariable, Float> e : new ArrayList<>(definition.terms.entrySet())) {
            addTerm(e.getKey(), coefficient * e.getValue());
        }
        if (removeFromDefinition) {
            definition.variable.removeClientEquation(this);
        }
        settle(system);
    }

    /** Replaces a variable whose final value is known by that value. */
    public void ۦۗۥ(ConstraintWidget2 system, SolverVariable known, boolean removeFromDefinition) {
        Float coefficient = terms.remove(known);
        if (coefficient == null) {
            return;
        }
        constant += coefficient * known.value;
        if (removeFromDefinition) {
            known.removeClientEquation(this);
        }
        settle(system);
    }

    /** With no unknown term left, the row's variable takes the constant. */
    public void settle(ConstraintWidget2 system) {
        if (terms.isEmpty() && variable != null && !variable.computed) {
            variable.setFinalValue(system, constant);
        }
    }
}
