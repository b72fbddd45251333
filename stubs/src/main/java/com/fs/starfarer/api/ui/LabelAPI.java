// Stand-in for Starsector's LabelAPI: a line of text in a tooltip or panel.
package com.fs.starfarer.api.ui;

public interface LabelAPI {
    String getText();
}
