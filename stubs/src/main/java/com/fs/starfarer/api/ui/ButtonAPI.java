// Stand-in for Starsector's ButtonAPI: a button or checkbox.
package com.fs.starfarer.api.ui;

public interface ButtonAPI extends UIComponentAPI {
    void setChecked(boolean checked);
    boolean isChecked();
}
