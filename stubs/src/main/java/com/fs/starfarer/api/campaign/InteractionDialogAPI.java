// Stand-in for Starsector's InteractionDialogAPI: a dialog with a text panel, options and pickers.
package com.fs.starfarer.api.campaign;

public interface InteractionDialogAPI {
    TextPanelAPI getTextPanel();
    OptionPanelAPI getOptionPanel();
    SectorEntityToken getInteractionTarget();
    void dismiss();
    void showCargoPickerDialog(String title, String okText, String cancelText, boolean small, float textPanelWidth, CargoAPI cargo,
                               CargoPickerListener listener);
}
