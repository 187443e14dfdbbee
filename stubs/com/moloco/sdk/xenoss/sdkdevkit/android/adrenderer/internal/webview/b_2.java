// Stand-in for the ad SDK's renderer (not rebuilt here): the composable that
// b$$ExternalSyntheticLambda9 recomposes. It takes the values in the lambda's order and draws nothing.
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview;

import android.webkit.WebView;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.y;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function11;

import kotlinx.coroutines.flow.Flow;

public final class b_2 {

    public static Unit a(WebView webView, int intValue, MutableState state, Function1 callback, Function0 firstAction, Function0 secondAction, Modifier modifier, long longValue, Function11 content, y value, float floatValue, boolean flag, Flow flow, int firstFlags, int secondFlags, int thirdFlags, Composer composer, int changed) {
        return Unit.INSTANCE;
    }
}
