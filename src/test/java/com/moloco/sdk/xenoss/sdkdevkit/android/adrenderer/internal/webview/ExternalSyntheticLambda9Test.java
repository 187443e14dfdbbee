/*
 * Checks that b$$ExternalSyntheticLambda9 forwards its sixteen captured values, in constructor
 * order, plus the composer and the changed argument, to the static b_2.a. Inside each try block,
 * mockStatic replaces b_2's static methods so calls are recorded instead of run, and closing the
 * block restores them.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview;

import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;

import android.webkit.WebView;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.y;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function11;

import kotlinx.coroutines.flow.Flow;

import org.junit.Test;
import org.mockito.MockedStatic;

/** The Compose runtime recomposes the ad view through this lambda. */
public class ExternalSyntheticLambda9Test {

    private final WebView webView = mock(WebView.class);
    private final MutableState state = mock(MutableState.class);
    private final Function1 callback = mock(Function1.class);
    private final Function0 firstAction = mock(Function0.class);
    private final Function0 secondAction = mock(Function0.class);
    private final Modifier modifier = mock(Modifier.class);
    private final Function11 content = mock(Function11.class);
    private final y value = new y();
    private final Flow flow = mock(Flow.class);
    private final Composer composer = mock(Composer.class);

    /**
     * Each primitive differs (7, 8L, 0.5f, 1, 2, 3 and the 9 passed later), so a swapped position
     * fails the eq matchers; objects are matched by identity with same.
     */
    private final b$$ExternalSyntheticLambda9 lambda = new b$$ExternalSyntheticLambda9(webView, 7, state, callback,
            firstAction, secondAction, modifier, 8L, content, value, 0.5f, true, flow, 1, 2, 3);

    @Test
    public void invokeHandsCapturedValuesComposerAndChangedToRenderer() {
        try (MockedStatic<b_2> renderer = mockStatic(b_2.class)) {
            // The 9 autoboxes to Integer, the type the changed argument must have.
            lambda.invoke(composer, 9);

            renderer.verify(() -> b_2.a(same(webView), eq(7), same(state), same(callback), same(firstAction),
                    same(secondAction), same(modifier), eq(8L), same(content), same(value), eq(0.5f), eq(true),
                    same(flow), eq(1), eq(2), eq(3), same(composer), eq(9)));
        }
    }

    @Test
    public void changedThatIsNotAnIntegerThrowsBeforeRendererRuns() {
        try (MockedStatic<b_2> renderer = mockStatic(b_2.class)) {
            // The 9L autoboxes to Long, so the cast to Integer fails; verifyNoInteractions then
            // shows that the cast happens before b_2.a is called.
            assertThrows(ClassCastException.class, () -> lambda.invoke(composer, 9L));

            renderer.verifyNoInteractions();
        }
    }
}
