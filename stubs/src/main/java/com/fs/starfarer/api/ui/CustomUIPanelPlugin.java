// Stand-in for Starsector's CustomUIPanelPlugin: what draws and handles input for a custom panel.
package com.fs.starfarer.api.ui;

public interface CustomUIPanelPlugin {
}
