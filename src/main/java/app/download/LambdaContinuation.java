package app.download;

public abstract class LambdaContinuation extends ContinuationBase implements ArityFunction<Object> {
    public final int arity;

    public LambdaContinuation(int arity, Resumable<Object> completion) {
        super(completion);
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return this.arity;
    }

    @Override
    public String toString() {
        String text;
        // Only a lambda with no completion is rendered through LambdaRenderer. Otherwise the
        // superclass text is used.
        if (this.getCompletion() == null) {
            text = LambdaRenderer.renderLambdaToString(this);
            Checks.checkNotNullExpressionValue(text, "renderLambdaToString(this)");
        } else {
            text = super.toString();
        }
        return text;
    }
}
