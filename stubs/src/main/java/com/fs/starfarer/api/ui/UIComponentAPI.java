// Stand-in for Starsector's UIComponentAPI: anything placed on a panel.
package com.fs.starfarer.api.ui;

public interface UIComponentAPI {
}
