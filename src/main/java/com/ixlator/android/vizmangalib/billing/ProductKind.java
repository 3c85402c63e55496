/*
 * Kinds of purchasable content; their ordinals go into purchase JSON as productType.
 */
package com.ixlator.android.vizmangalib.billing;

public enum ProductKind {
    MangaVolume,
    SubscriptionMangaVolume,
    SubscriptionMangaSeries
}
