/*
 * Holds one constant that caps how many marquee passes are allowed.
 */
package ad.elo.androidsdk.internal.ui

internal object MarqueePassBudget {
    /** Number of marquee passes allowed. */
    internal const val PASS_LIMIT = 3
}
