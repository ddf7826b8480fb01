/*
 * Abstract serializable ArityFunction base that keeps the arity fixed at construction and renders
 * itself through LambdaRenderer, with Checks rejecting a null rendering.
 */
package app.download;

import java.io.Serializable;

public abstract class LambdaBase<R> implements ArityFunction<R>, Serializable {
    public final int arity;

    public LambdaBase(final int arity) {
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return this.arity;
    }

    @Override
    public String toString() {
        final String renderLambdaToString = LambdaRenderer.renderLambdaToString(this);
        Checks.checkNotNull(renderLambdaToString, "renderLambdaToString(this)");
        return renderLambdaToString;
    }
}
