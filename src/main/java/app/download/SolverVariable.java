/*
 * A mutable variable record for a constraint solver, holding its id, value, type, strength vectors
 * and the ArrayRow equations that reference it. Client rows live in a growable array with a
 * separate count. setFinalValue and updateClientEquations notify those rows and then empty the
 * list, and reset returns the instance to its unassigned state for reuse.
 */
package app.download;

import java.util.Arrays;
import java.util.HashSet;

public class SolverVariable implements Comparable<SolverVariable> {
    /**
     * Because it is static, one counter is shared by every instance.
     */
    public static int sCounter = 1;
    public boolean added = false;
    public ArrayRow[] clientEquations = new ArrayRow[16];
    public boolean computed = false;
    public int definitionId = -1;
    public float error = 0.0f;
    public float[] goalStrengthVector = new float[9];
    public int id = -1;
    public boolean inGoal;
    public int lastIndex = -1;
    public String name;
    public int numClientEquations = 0;
    public HashSet<ArrayRow> parents = null;
    public int pivotCount = 0;
    public float[] strengthVector = new float[9];
    public Type2 type;
    public int usageCount = 0;
    public float value;

    public SolverVariable(Type2 type, String prefix) {
        this.type = type;
    }

    public static void incrementCounter() {
        sCounter++;
    }

    @Override
    public int compareTo(SolverVariable variable) {
        // Orders by id ascending, so id 3 against id 7 returns -4.
        return this.id - variable.id;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        // Falls back to the numeric id when no name is set, for example "-1" after reset.
        sb.append(this.name != null ? this.name : Integer.valueOf(this.id));
        return sb.toString();
    }

    public void reset() {
        this.name = null;
        this.type = Type2.UNKNOWN;
        this.usageCount = 0;
        this.id = -1;
        this.definitionId = -1;
        this.value = 0.0f;
        this.computed = false;
        this.added = false;
        this.lastIndex = -1;
        this.error = 0.0f;
        // Only the used slots are nulled, and the array keeps its current capacity.
        int count = this.numClientEquations;
        for (int i = 0; i < count; i++) {
            this.clientEquations[i] = null;
        }
        this.numClientEquations = 0;
        this.pivotCount = 0;
        this.inGoal = false;
        Arrays.fill(this.goalStrengthVector, 0.0f);
    }

    public final void updateClientEquations(ConstraintWidget2 system, ArrayRow definition) {
        int count = this.numClientEquations;
        for (int i = 0; i < count; i++) {
            // Each current client row is called once with system and the new definition, and then
            // the list is emptied.
            this.clientEquations[i].O(system, definition, false);
        }
        this.numClientEquations = 0;
    }

    public final void addClientEquation(ArrayRow equation) {
        // Rows are matched by identity, so adding a row that is already present does nothing.
        for (int i = 0; i < this.numClientEquations; i++) {
            if (this.clientEquations[i] == equation) {
                return;
            }
        }
        ArrayRow[] arrayRowArr = this.clientEquations;
        int i2 = this.numClientEquations;
        // Double the capacity when the array is full
        if (i2 >= arrayRowArr.length) {
            // Starting from 16 slots, adding a seventeenth row grows the array to 32 and copies
            // the existing entries.
            this.clientEquations = Arrays.copyOf(arrayRowArr, arrayRowArr.length * 2);
        }
        ArrayRow[] arrayRowArr2 = this.clientEquations;
        int i3 = this.numClientEquations;
        arrayRowArr2[i3] = equation;
        this.numClientEquations = i3 + 1;
    }

    public final void removeClientEquation(ArrayRow equation) {
        int count = this.numClientEquations;
        for (int i = 0; i < count; i++) {
            if (this.clientEquations[i] == equation) {
                int j = i;
                // Later entries shift left by one to keep the list contiguous. Only the first
                // match is removed, and a row that is not present leaves the list unchanged.
                while (j < count - 1) {
                    ArrayRow[] arrayRowArr = this.clientEquations;
                    int i2 = j + 1;
                    arrayRowArr[j] = arrayRowArr[i2];
                    j = i2;
                }
                this.numClientEquations--;
                return;
            }
        }
    }

    public void setFinalValue(ConstraintWidget2 system, float value) {
        this.value = value;
        this.computed = true;
        this.added = false;
        this.lastIndex = -1;
        this.error = 0.0f;
        int count = this.numClientEquations;
        this.definitionId = -1;
        // The value and the computed flag are set before the client rows are called, so those rows
        // see this variable already solved.
        for (int i = 0; i < count; i++) {
            this.clientEquations[i].ۦۗۥ(system, this, false);
        }
        this.numClientEquations = 0;
    }

    public void setType(Type2 type, String name) {
        this.type = type;
    }

    public enum Type2 {
        UNRESTRICTED,
        CONSTANT,
        SLACK,
        ERROR,
        UNKNOWN
    }
}
