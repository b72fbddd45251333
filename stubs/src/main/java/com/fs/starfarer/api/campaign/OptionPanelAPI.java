// Stand-in for Starsector's OptionPanelAPI: the dialog's options.
package com.fs.starfarer.api.campaign;

public interface OptionPanelAPI {
    void clearOptions();
    void addOption(String text, Object data);
    void setEnabled(Object data, boolean enabled);
    boolean hasOption(Object data);
}
