package app.download;

/**
 * A step of a suspended computation: when resumed it runs its own body and hands the outcome on
 * to the continuation it completes.
 */
public abstract class ContinuationBase implements Resumable<Object> {
    public final Resumable<Object> completion;

    public ContinuationBase(Resumable<Object> completion) {
        this.completion = completion;
    }

    public final Resumable<Object> getCompletion() {
        return completion;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public void resumeWith(Object result) {
        Object outcome = invokeSuspend(result);
        if (completion != null) {
            completion.resumeWith(outcome);
        }
    }

    @Override
    public String toString() {
        return "Continuation at " + getClass().getName();
    }
}
