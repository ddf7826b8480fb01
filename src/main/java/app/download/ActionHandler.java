/*
 * Declares a click-style action contract: perform receives a view and an ActionState subtype,
 * which can carry a Bundle of extras.
 */
package app.download;

import android.os.Bundle;
import android.view.View;

public interface ActionHandler {
    final class ActionKindB extends ActionState {
    }

    final class ActionKindC extends ActionState {
    }

    final class ActionKindD extends ActionState {
    }

    final class ActionKindE extends ActionState {
    }

    final class ActionKindF extends ActionState {
    }

    final class ActionKindG extends ActionState {
    }

    final class ActionKindH extends ActionState {
    }

    /**
     * Base for every action kind; its only state is the public bundle that setBundle replaces.
     */
    abstract class ActionState {
        public Bundle bundle;

        public void setBundle(Bundle bundle) {
            this.bundle = bundle;
        }
    }

    /**
     * Handles the given action state for the view and returns a boolean result.
     */
    boolean perform(View v, ActionState actionState);
}
