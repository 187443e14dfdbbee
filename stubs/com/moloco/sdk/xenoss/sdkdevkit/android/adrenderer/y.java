// Stand-in for the ad SDK's renderer (not rebuilt here): the type of a value that
// b$$ExternalSyntheticLambda9 captures and hands on. Nothing is called on it.
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer;

public class y {
}
