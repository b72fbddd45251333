// Stand-in for Starsector's CargoTransferHandlerAPI: the screen that moves cargo between two holds.
package com.fs.starfarer.api.campaign;

public interface CargoTransferHandlerAPI {
}
