// Stand-in for Starsector's VariantSource: where a variant comes from.
package com.fs.starfarer.api.loading;

public enum VariantSource { STOCK, REFIT, HULL }
