/*
 * Implements Function2, holding sixteen values given at construction. When it is called with a
 * composer and an Integer, it passes those sixteen values in constructor order, followed by the
 * two arguments, to b_2.a and returns that result.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview;

import android.webkit.WebView;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.y;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function11;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.flow.Flow;

/** Forwards the captured arguments together with the composer to b_2.a. */
public final class b$$ExternalSyntheticLambda9 implements Function2 {

    public final WebView webView;

    public final int intValue;

    public final MutableState state;

    public final Function1 callback;

    public final Function0 firstAction;

    public final Function0 secondAction;

    public final Modifier modifier;

    public final long longValue;

    public final Function11 content;

    public final y value;

    public final float floatValue;

    public final boolean flag;

    public final Flow flow;

    public final int firstFlags;

    public final int secondFlags;

    public final int thirdFlags;

    /**
     * Only stores the arguments; their order is the order in which invoke forwards them.
     */
    public b$$ExternalSyntheticLambda9(WebView webView, int intValue, MutableState state, Function1 callback, Function0 firstAction, Function0 secondAction, Modifier modifier, long longValue, Function11 content, y value, float floatValue, boolean flag, Flow flow, int firstFlags, int secondFlags, int thirdFlags) {
        this.webView = webView;
        this.intValue = intValue;
        this.state = state;
        this.callback = callback;
        this.firstAction = firstAction;
        this.secondAction = secondAction;
        this.modifier = modifier;
        this.longValue = longValue;
        this.content = content;
        this.value = value;
        this.floatValue = floatValue;
        this.flag = flag;
        this.flow = flow;
        this.firstFlags = firstFlags;
        this.secondFlags = secondFlags;
        this.thirdFlags = thirdFlags;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // The first argument is cast to Composer, and the second is cast to Integer and unboxed,
        // so a non-Integer throws ClassCastException and null throws NullPointerException before
        // b_2.a runs.
        return b_2.a(this.webView, this.intValue, this.state, this.callback, this.firstAction, this.secondAction, this.modifier, this.longValue, this.content, this.value, this.floatValue, this.flag, this.flow, this.firstFlags, this.secondFlags, this.thirdFlags, (Composer) composer, ((Integer) changed).intValue());
    }
}
