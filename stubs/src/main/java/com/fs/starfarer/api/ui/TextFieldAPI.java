// Stand-in for Starsector's TextFieldAPI: a field the player types into.
package com.fs.starfarer.api.ui;

public interface TextFieldAPI extends UIComponentAPI {
    String getText();
    void setText(String text);
}
