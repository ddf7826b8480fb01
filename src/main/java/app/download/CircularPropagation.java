package app.download;

import android.graphics.Rect;
import android.view.ViewGroup;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;
import androidx.transition.VisibilityPropagation;

/**
 * Ajusta o atraso de animação com base na distância de uma cena que define um ponto de inicialização ou término da animação.
 * O atraso é baseado na distância na qual a distância até o canto mais distante da cena é usada para calcular o atraso.
 */
public class CircularPropagation extends VisibilityPropagation {
	// velocidade da propagação; quanto maior, mais curto o atraso
	public float speed = 3.0f;

	public static float distance(float x1, float y1, float x2, float y2) {
		float x = x2 - x1;
		float y = y2 - y1;
		return (float) Math.sqrt((x * x) + (y * y));
	}

	@Override
	public long getStartDelay(ViewGroup sceneRoot, Transition transition,
	                          TransitionValues startValues, TransitionValues endValues) {
		if (startValues == null && endValues == null) {
			return 0;
		}

		// A view that was visible at the start, or that has no end values, uses the start values
		// with a negative delay. An appearing view uses the end values with a positive delay.
		int directionMultiplier = -1;
		TransitionValues values = startValues;
		if (endValues != null && getViewVisibility(startValues) != 0) {
			values = endValues;
			directionMultiplier = 1;
		}

		int viewX = getViewX(values);
		int viewY = getViewY(values);

		Rect epicenter = transition.getEpicenter();
		int epicenterX;
		int epicenterY;
		if (epicenter != null) {
			epicenterX = epicenter.centerX();
			epicenterY = epicenter.centerY();
		} else {
			int[] loc = new int[2];
			sceneRoot.getLocationOnScreen(loc);
			// Without an epicenter, the centre of sceneRoot on screen is used, including its
			// translation. width/2 is integer division.
			epicenterX = Math.round(loc[0] + (sceneRoot.getWidth() / 2) + sceneRoot.getTranslationX());
			epicenterY = Math.round(loc[1] + (sceneRoot.getHeight() / 2) + sceneRoot.getTranslationY());
		}

		float distance = distance(viewX, viewY, epicenterX, epicenterY);
		// Normalised by the scene diagonal, so a fraction of 1 is roughly the farthest corner.
		float maxDistance = distance(0, 0, sceneRoot.getWidth(), sceneRoot.getHeight());

		float distanceFraction = distance / maxDistance;

		long duration = transition.getDuration();
		if (duration < 0) {
			// A negative duration means none was set; 300 ms is assumed.
			duration = 300;
		}
		// Example: duration 300, speed 3, fraction 0.5 gives 300 / 3 * 0.5 = 50 ms.
		return Math.round(((duration * directionMultiplier) / speed) * distanceFraction);
	}
}
